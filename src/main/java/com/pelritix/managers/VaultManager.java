/*
 * Runs vault reset, delete and undo against the vault list held by ScanManager, and drives an
 * optional repeating auto-reset. resetVaults staggers one task per vault 8 ticks apart; each plays
 * a crack animation and then clears the vault's rewarded players through a console data merge,
 * with a summary and a verification pass scheduled afterwards. deleteVaults turns the blocks to
 * air at once and hands the removed entries to UndoManager and ScanManager. undoLastOperation pops
 * that snapshot, places the blocks back and re-adds them to the scan list. Interval state lives in
 * the plugin config under interval.enabled and interval.minutes, and every delayed step runs as a
 * BukkitRunnable on the plugin's scheduler.
 */
package com.pelritix.managers;

import com.pelritix.PelritixPlugin;
import com.pelritix.data.VaultEntry;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Vault;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Resets, deletes and restores vault blocks, and runs the optional
 * auto-reset interval timer.
 */
public class VaultManager {

    private final PelritixPlugin plugin;
    private final ScanManager    scanManager;
    private final UndoManager    undoManager;

    /**
     * These defaults are overwritten straight away by loadIntervalConfig.
     */
    private boolean  intervalEnabled;
    private long     intervalMinutes;
    /**
     * Null when no timer has been started or after stopIntervalTask cancels it.
     */
    private BukkitTask intervalTask;

    public VaultManager(PelritixPlugin plugin, ScanManager scanManager, UndoManager undoManager) {
        this.plugin      = plugin;
        this.scanManager = scanManager;
        this.undoManager = undoManager;
        this.intervalEnabled = false;
        this.intervalMinutes = 60;
        // May start the repeating timer from inside the constructor if the config has it enabled.
        loadIntervalConfig();
    }

    public boolean isIntervalEnabled() { return intervalEnabled; }
    public long    getIntervalMinutes() { return intervalMinutes; }

    // ════════════════════════════════════════════════════════════════════════════
    // RESET — with fragmented-block animation then verification scan
    // ════════════════════════════════════════════════════════════════════════════

    public void resetVaults(CommandSender sender, String type) {
        // "normal" and "ominous" match in any case; any other word, such as "all", targets every
        // scanned vault.
        List<VaultEntry> targets = resolveTargets(type);
        if (targets.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "[Pelritix] No " + type + " vaults found. Run /pelritix scan first.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] Resetting " + type + " vaults...");
        sender.sendMessage(ChatColor.GRAY  + " Target: " + targets.size() + " vault(s)");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        int queued  = 0;
        int skipped = 0;
        int delay   = 0;
        final List<VaultEntry> scheduled = new ArrayList<>();

        for (VaultEntry entry : targets) {
            Location loc = entry.getLocation();
            // Entries whose location or world is missing are counted as skipped and get no task.
            if (loc == null || loc.getWorld() == null) { skipped++; continue; }

            Block block = loc.getBlock();
            // A position that no longer holds a vault block is skipped rather than reset.
            if (block.getType() != Material.VAULT) { skipped++; continue; }

            scheduleReset(block, entry, delay);
            scheduled.add(entry);
            // Starts are 8 ticks apart while each reset takes 15 ticks, so animations overlap:
            // three vaults start at ticks 0, 8 and 16 and finish at 15, 23 and 31.
            delay += 8;
            queued++;
        }

        // The anonymous runnable can only capture effectively final values, hence these copies.
        final int finalQueued  = queued;
        final int finalSkipped = skipped;

        // After the loop, delay equals 8 times the queued count, so the summary lands 40 ticks
        // after that, e.g. three queued gives delay 24 and a message at tick 64, well after the
        // last reset ends at tick 31.
        new BukkitRunnable() {
            @Override public void run() {
                sender.sendMessage(ChatColor.GREEN + "[Pelritix] Reset submitted: "
                        + finalQueued + " queued, " + finalSkipped + " skipped.");
            }
        }.runTaskLater(plugin, delay + 40);

        // Verification runs at delay + 120 ticks, tick 144 for three vaults, checking only the
        // vaults that were scheduled.
        final List<VaultEntry> toVerify = new ArrayList<>(scheduled);
        new BukkitRunnable() {
            @Override public void run() { verifyReset(sender, toVerify); }
        }.runTaskLater(plugin, delay + 120);
    }

    /**
     * Schedules a single vault reset with a block-crack animation.
     *
     * Tick 0:  crack progress 0.30
     * Tick 5:  crack progress 0.65
     * Tick 10: crack progress 0.90
     * Tick 15: data merge clears rewarded_players, block data is restored and the cracks are cleared
     */
    private void scheduleReset(final Block block, final VaultEntry entry, int delayTicks) {
        // Runs at delayTicks and checks again, since the block may have changed after resetVaults
        // queued it.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (block.getType() != Material.VAULT) return;
                final Location loc = block.getLocation();
                // Captured at the start so that, at tick 15, this block data is written back after
                // the data merge.
                final BlockData savedData = block.getBlockData();

                // Stable entity id for the whole animation so subsequent damage
                // packets replace the previous stage instead of stacking.
                final int entityId = loc.hashCode() & 0x7FFFFFFF;

                sendCrack(block, 0.30f, entityId);
                new BukkitRunnable() { @Override public void run() { sendCrack(block, 0.65f, entityId); } }
                        .runTaskLater(plugin, 5);
                new BukkitRunnable() { @Override public void run() { sendCrack(block, 0.90f, entityId); } }
                        .runTaskLater(plugin, 10);

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Checked again because the block may have been broken during the 15 ticks
                        // of animation.
                        if (block.getType() != Material.VAULT) return;
                        // execute in uses the world's key so the command targets the vault's own
                        // world; emptying server_data.rewarded_players lets players who already
                        // claimed loot from this vault claim again.
                        String cmd = String.format(
                                "execute in %s run data merge block %d %d %d {server_data:{rewarded_players:[]}}",
                                loc.getWorld().getKey(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                        // Applied with physics off, so neighbouring blocks receive no update.
                        block.setBlockData(savedData, false);
                        // Clear the cracks once the block is fully restored.
                        sendCrack(block, 0.0f, entityId);
                        loc.getWorld().playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.2f);
                    }
                }.runTaskLater(plugin, 15);
            }
        }.runTaskLater(plugin, delayTicks);
    }

    private void sendCrack(Block block, float progress, int entityId) {
        Location loc = block.getLocation();
        // Only players within 24 blocks get the damage packets; players further away see no
        // cracks.
        for (Player p : loc.getNearbyPlayers(24)) {
            p.sendBlockDamage(loc, progress, entityId);
        }
    }

    /** Verification pass: confirms each vault block is still present after a reset. */
    private void verifyReset(CommandSender sender, List<VaultEntry> entries) {
        // A null location counts as missing, as does any position whose block is no longer a
        // vault.
        int ok = 0, missing = 0;
        for (VaultEntry entry : entries) {
            Location loc = entry.getLocation();
            if (loc == null) { missing++; continue; }
            if (loc.getBlock().getType() == Material.VAULT) {
                ok++;
            } else {
                missing++;
            }
        }
        if (missing == 0) {
            sender.sendMessage(ChatColor.GREEN + "[Pelritix] ✔ Verification: all "
                    + ok + " vault block(s) present.");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "[Pelritix] ⚠ Verification: "
                    + ok + " ok, " + missing + " missing (broken or unloaded chunk).");
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // DELETE — remove vault block + verification scan after 1s
    // ════════════════════════════════════════════════════════════════════════════

    public void deleteVaults(CommandSender sender, String type) {
        List<VaultEntry> targets = resolveTargets(type);
        if (targets.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "[Pelritix] No " + type + " vaults found. Run /pelritix scan first.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] Deleting " + type + " vaults...");
        sender.sendMessage(ChatColor.RED    + " This removes vault blocks from the world.");
        sender.sendMessage(ChatColor.GRAY   + " Use /pelritix undo to restore (survives restarts).");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        List<VaultEntry> deleted = new ArrayList<>();
        int skipped = 0;

        for (VaultEntry entry : targets) {
            Location loc = entry.getLocation();
            // Same skip rules as reset: a missing world or a non-vault block is counted and left
            // alone.
            if (loc == null || loc.getWorld() == null) { skipped++; continue; }
            if (loc.getBlock().getType() != Material.VAULT) { skipped++; continue; }
            // Removed with physics off, so neighbouring blocks receive no update.
            loc.getBlock().setType(Material.AIR, false);
            deleted.add(entry);
        }

        // A snapshot is saved only when something was removed, so a delete that hits nothing
        // leaves the earlier undo snapshot in place.
        if (!deleted.isEmpty()) {
            // The type word the command was run with becomes the snapshot's label.
            undoManager.saveSnapshot(UndoManager.OperationType.DELETE, deleted, type);
            scanManager.removeVaults(deleted);
            scanManager.saveVaults();
        }

        sender.sendMessage(ChatColor.GREEN + "[Pelritix] Deleted: " + deleted.size()
                + " block(s), skipped: " + skipped + ".");
        if (!deleted.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + " Run /pelritix undo to restore them.");
        }

        // Verification
        final List<VaultEntry> toVerify = new ArrayList<>(deleted);
        // Verification runs 20 ticks later, one second at the normal tick rate.
        new BukkitRunnable() {
            @Override public void run() { verifyDelete(sender, toVerify); }
        }.runTaskLater(plugin, 20);
    }

    /**
     * Unlike verifyReset, a null location counts as removed here, and only a block of any type
     * other than AIR counts as still present.
     */
    private void verifyDelete(CommandSender sender, List<VaultEntry> deleted) {
        int ok = 0, still = 0;
        for (VaultEntry e : deleted) {
            Location loc = e.getLocation();
            if (loc == null) { ok++; continue; }
            if (loc.getBlock().getType() == Material.AIR) { ok++; } else { still++; }
        }
        if (still == 0) {
            sender.sendMessage(ChatColor.GREEN + "[Pelritix] ✔ Verification: all "
                    + ok + " block(s) removed.");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "[Pelritix] ⚠ Verification: "
                    + ok + " removed, " + still + " still present (chunk reload?).");
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // UNDO
    // ════════════════════════════════════════════════════════════════════════════

    public void undoLastOperation(CommandSender sender) {
        if (!undoManager.hasSnapshot()) {
            sender.sendMessage(ChatColor.RED + "[Pelritix] Nothing to undo.");
            return;
        }
        // pop also deletes the snapshot file before anything is restored, so entries that fail
        // below can't be retried by a second undo.
        UndoManager.UndoSnapshot snap = undoManager.pop();

        if (snap.getType() != UndoManager.OperationType.DELETE) {
            sender.sendMessage(ChatColor.RED + "[Pelritix] Undo not supported for this operation.");
            return;
        }

        List<VaultEntry> restored = new ArrayList<>();
        List<VaultEntry> failed   = new ArrayList<>();

        for (VaultEntry entry : snap.getEntries()) {
            Location loc = entry.getLocation();
            if (loc == null || loc.getWorld() == null) { failed.add(entry); continue; }
            Block block = loc.getBlock();
            // Only spots that are still air are restored; anything placed there since the delete
            // is kept and the entry is counted as failed.
            if (block.getType() != Material.AIR) { failed.add(entry); continue; }

            // The type is set first so that getBlockData returns vault data carrying the saved
            // facing and ominous flag.
            block.setType(Material.VAULT, false);
            BlockData bd = block.getBlockData();
            if (bd instanceof Vault vd) {
                vd.setFacing(entry.getFacing());
                vd.setOminous(entry.isOminous());
                block.setBlockData(vd, false);
                // A new vault block has the normal key and loot: put back those of its kind
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), String.format(
                        "execute in %s run data merge block %d %d %d {config:{key_item:{id:\"%s\",count:1},loot_table:\"%s\"}}",
                        loc.getWorld().getKey(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                        entry.getKeyItem(), entry.getLootTable()));
            }
            // An entry counts as restored once the block is placed, even if the block data was not
            // a Vault and the key and loot command was skipped.
            restored.add(entry);
        }

        // Works on a copy of the scan list; contains relies on VaultEntry equality, so an entry
        // already listed is not added twice.
        List<VaultEntry> current = new ArrayList<>(scanManager.getVaults());
        for (VaultEntry e : restored) if (!current.contains(e)) current.add(e);
        scanManager.setVaults(current);
        scanManager.saveVaults();

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] Undo Complete");
        sender.sendMessage(ChatColor.GREEN  + " Restored: " + restored.size() + " vault(s).");
        if (!failed.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + " Skipped:  " + failed.size() + " (world unloaded or spot not AIR).");
        }
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    // ════════════════════════════════════════════════════════════════════════════
    // INTERVAL TIMER
    // ════════════════════════════════════════════════════════════════════════════

    public void setIntervalEnabled(boolean enabled, CommandSender sender) {
        // Asking for the current state only sends a message; the config and the task are left
        // untouched.
        if (enabled == intervalEnabled) {
            sender.sendMessage(ChatColor.YELLOW + "[Pelritix] Interval already " + (enabled ? "ON" : "OFF") + ".");
            return;
        }
        // The new state is saved to the config before the timer is started or stopped.
        intervalEnabled = enabled;
        saveIntervalConfig();
        if (enabled) {
            startIntervalTask();
            sender.sendMessage(ChatColor.GREEN + "[Pelritix] Auto-reset ENABLED (" + intervalMinutes + " min).");
        } else {
            stopIntervalTask();
            sender.sendMessage(ChatColor.RED + "[Pelritix] Auto-reset DISABLED.");
        }
    }

    public void setIntervalMinutes(long minutes, CommandSender sender) {
        // Zero and negative values are rejected before anything changes.
        if (minutes < 1) {
            sender.sendMessage(ChatColor.RED + "[Pelritix] Minimum is 1 minute.");
            return;
        }
        intervalMinutes = minutes;
        saveIntervalConfig();
        // Restarting the task makes the new period apply at once, and the countdown starts over
        // from a full period.
        if (intervalEnabled) { stopIntervalTask(); startIntervalTask(); }
        sender.sendMessage(ChatColor.GREEN + "[Pelritix] Interval set to " + minutes + " min."
                + (intervalEnabled ? " Timer restarted." : " Enable with /pelritix interval on."));
    }

    public void showIntervalInfo(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + " [Pelritix] Interval Status");
        sender.sendMessage(ChatColor.GRAY  + " Enabled:  " + (intervalEnabled ? ChatColor.GREEN + "YES" : ChatColor.RED + "NO"));
        sender.sendMessage(ChatColor.GRAY  + " Interval: " + ChatColor.WHITE + intervalMinutes + " minute(s)");
        sender.sendMessage(ChatColor.GRAY  + " /pelritix interval on|off  — toggle");
        sender.sendMessage(ChatColor.GRAY  + " /pelritix interval set <n> — change");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    private void startIntervalTask() {
        // Minutes become ticks at 20 per second, e.g. 60 minutes gives 72000 ticks; the first run
        // comes after one full period, not straight away.
        long ticks = intervalMinutes * 60L * 20L;
        intervalTask = new BukkitRunnable() {
            @Override public void run() {
                // If the flag has been turned off, the task cancels itself on its next run instead
                // of resetting.
                if (!intervalEnabled) { cancel(); return; }
                Bukkit.getLogger().info("[Pelritix] Auto-reset triggered — resetting all vaults.");
                // Each run resets every vault, with the console as sender, so its summary and
                // verification messages go to the console.
                resetVaults(Bukkit.getConsoleSender(), "all");
            }
        }.runTaskTimer(plugin, ticks, ticks);
    }

    private void stopIntervalTask() {
        // An already cancelled task is neither cancelled again nor set to null.
        if (intervalTask != null && !intervalTask.isCancelled()) {
            intervalTask.cancel();
            intervalTask = null;
        }
    }

    private void saveIntervalConfig() {
        plugin.getConfig().set("interval.enabled", intervalEnabled);
        plugin.getConfig().set("interval.minutes", intervalMinutes);
        plugin.saveConfig();
    }

    private void loadIntervalConfig() {
        intervalEnabled = plugin.getConfig().getBoolean("interval.enabled", false);
        // Missing keys fall back to disabled and 60 minutes.
        intervalMinutes = plugin.getConfig().getLong("interval.minutes", 60);
        if (intervalEnabled) {
            startIntervalTask();
            plugin.getLogger().info("[Pelritix] Auto-reset loaded: " + intervalMinutes + " min.");
        }
    }

    /**
     * Only the interval timer is stopped here; reset and verification tasks that are already
     * scheduled are not cancelled.
     */
    public void shutdown() { stopIntervalTask(); }

    // ════════════════════════════════════════════════════════════════════════════
    // Helper
    // ════════════════════════════════════════════════════════════════════════════

    private List<VaultEntry> resolveTargets(String type) {
        // The default branch returns a fresh copy, while the normal and ominous lists come back as
        // ScanManager returns them.
        switch (type.toLowerCase()) {
            case "normal"  -> { return scanManager.getNormalVaults();  }
            case "ominous" -> { return scanManager.getOminousVaults(); }
            default        -> { return new ArrayList<>(scanManager.getVaults()); }
        }
    }
}
