/*
 * Keeps the in-memory list of known vaults and rebuilds it by scanning loaded or saved chunks
 * around the world border's centre. startScan turns a radius into a chunk grid. A task running
 * every 2 ticks then dispatches a few asynchronous chunk loads at a time, and each callback scans
 * its chunk for VAULT blocks into a separate result list and counts itself. Once every load is
 * dispatched, a second task polls until the count reaches the total. It then swaps the results
 * into the live list and saves them, or it gives up after a timeout. A scanning flag plus a
 * generation number let a cancel stop the old tasks. The same storage lines are used for
 * vaults.yml and for export and import through vault-export.yml.
 */
package com.pelritix.managers;

import com.pelritix.PelritixPlugin;
import com.pelritix.data.VaultEntry;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Vault;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Chunk-based world scanner.
 *
 * Approach:
 *   - Use World.getChunkAtAsync() to load already generated chunks asynchronously
 *   - Scan all 16x16x(world-height) blocks per chunk
 *   - Unload each chunk immediately after scanning to free memory
 *   - Dispatch CHUNKS_PER_TICK chunk loads per scheduler run to avoid lag
 */
public class ScanManager {

    /** How many chunk loads to dispatch per scheduler run */
    private static final int CHUNKS_PER_TICK = 4;

    /** Auto-scan refused above this border size — user must use radius manually. */
    public static final long MAX_AUTO_BORDER = 10_000_000;

    private final PelritixPlugin plugin;
    /**
     * Shared between the scheduler tasks and the chunk callbacks; every access in this class
     * synchronizes on the list itself.
     */
    private final List<VaultEntry> vaults = new ArrayList<>();
    /**
     * startScan refuses to begin while this is true; commitScan, a timeout or cancelScan clears
     * it.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    /** Counts scans started, so the tasks of a cancelled scan stop even once another scan runs. */
    private final AtomicInteger scanGeneration = new AtomicInteger(0);

    // Track total chunks and progress for accurate reporting
    private final AtomicLong chunksTotal    = new AtomicLong(0);
    /**
     * Counts every callback of the current scan, including chunks that came back null, so it can
     * still reach chunksTotal where chunks were never generated.
     */
    private final AtomicLong chunksProcessed = new AtomicLong(0);

    public ScanManager(PelritixPlugin plugin) {
        this.plugin = plugin;
        loadVaults();
    }

    public boolean isScanning() { return scanning.get(); }

    public long getChunksTotal()     { return chunksTotal.get(); }
    public long getChunksProcessed() { return chunksProcessed.get(); }

    // ===== Vault list access =====

    public List<VaultEntry> getVaults() {
        // Returns a read-only copy, so callers can iterate it while a scan commit or an import
        // changes the live list.
        synchronized (vaults) {
            return Collections.unmodifiableList(new ArrayList<>(vaults));
        }
    }

    public List<VaultEntry> getNormalVaults() {
        synchronized (vaults) {
            // The filtered list is built inside the lock, and Stream.toList makes it unmodifiable.
            return vaults.stream().filter(v -> !v.isOminous()).toList();
        }
    }

    public List<VaultEntry> getOminousVaults() {
        synchronized (vaults) {
            return vaults.stream().filter(VaultEntry::isOminous).toList();
        }
    }

    public void setVaults(List<VaultEntry> newVaults) {
        synchronized (vaults) {
            vaults.clear();
            vaults.addAll(newVaults);
        }
    }

    public void removeVaults(List<VaultEntry> toRemove) {
        synchronized (vaults) {
            // removeAll goes through VaultEntry.equals, so entries at the same world and block are
            // removed whatever their type or facing.
            vaults.removeAll(toRemove);
        }
    }

    // ===== Scan control =====

    public void startScan(CommandSender sender, World world, long radius) {
        if (scanning.get()) {
            sender.sendMessage(ChatColor.RED + "[Pelritix] A scan is already running. Use /pelritix scan status.");
            return;
        }

        // Backup old vault data
        final List<VaultEntry> oldVaults;
        // This snapshot is what the dispatch task puts back if the scan is cancelled while chunks
        // are still being dispatched.
        synchronized (vaults) { oldVaults = new ArrayList<>(vaults); }

        // Collect results separately until the scan is committed
        final List<VaultEntry> foundVaults = new ArrayList<>();
        scanning.set(true);
        // Each scan takes a new number; its tasks stop, and its callbacks stop counting, as soon
        // as the current number differs.
        final int generation = scanGeneration.incrementAndGet();
        chunksProcessed.set(0);

        // Calculate chunk bounds from border center + radius
        WorldBorder border = world.getWorldBorder();
        double centerX = border.getCenter().getX();
        double centerZ = border.getCenter().getZ();

        // Worked example: centre 0,0 and radius 100 give floor(-6.25) = -7 and floor(6.25) = 6, so
        // 14 chunks per axis and 196 in total.
        int minCX = (int) Math.floor((centerX - radius) / 16);
        int maxCX = (int) Math.floor((centerX + radius) / 16);
        int minCZ = (int) Math.floor((centerZ - radius) / 16);
        int maxCZ = (int) Math.floor((centerZ + radius) / 16);

        // Chunk grid, walked by index so that no list of every chunk is built
        final int  width  = maxCZ - minCZ + 1;
        // The product is computed as a long because a large radius can push the chunk count past
        // the int range.
        final long total  = (long) (maxCX - minCX + 1) * width;

        chunksTotal.set(total);

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] World Scan Starting");
        sender.sendMessage(ChatColor.GRAY   + " World:  " + ChatColor.WHITE + world.getName());
        sender.sendMessage(ChatColor.GRAY   + " Radius: " + ChatColor.WHITE + radius + " blocks");
        sender.sendMessage(ChatColor.GRAY   + " Chunks: " + ChatColor.WHITE + chunksTotal.get());
        sender.sendMessage(ChatColor.GRAY   + " Progress reported every 10%.");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        // Spread chunk loads across ticks rather than dispatching all at once
        AtomicLong dispatchIdx = new AtomicLong(0);

        new BukkitRunnable() {
            int lastReported = 0;

            @Override
            public void run() {
                // This check runs at the start of every run, so a cancel takes effect within two
                // ticks.
                if (!scanning.get() || generation != scanGeneration.get()) {
                    // Cancelled — restore data
                    synchronized (vaults) {
                        vaults.clear();
                        vaults.addAll(oldVaults);
                    }
                    cancel();
                    return;
                }

                // Dispatch up to CHUNKS_PER_TICK async chunk loads per run
                for (int i = 0; i < CHUNKS_PER_TICK && dispatchIdx.get() < total; i++) {
                    long idx = dispatchIdx.getAndIncrement();
                    // Decoding the index with width 14: idx 15 gives chunk column minCX + 1 and
                    // row minCZ + 1.
                    int chunkX = (int) (minCX + idx / width);
                    int chunkZ = (int) (minCZ + idx % width);

                    // Only already generated chunks are loaded; missing ones complete with null
                    world.getChunkAtAsync(chunkX, chunkZ, false).thenAccept(chunk -> {
                        if (chunk != null) {
                            List<VaultEntry> found = scanChunk(chunk);
                            synchronized (foundVaults) {
                                foundVaults.addAll(found);
                            }
                            // Unload immediately after scan to keep memory low
                            chunk.unload(true);
                        }
                        // Callbacks from an older scan arrive after the generation has moved on,
                        // so they do not advance the progress of a newer scan.
                        if (generation == scanGeneration.get()) chunksProcessed.incrementAndGet();
                    });
                }

                // Report progress every 10%
                long processed = chunksProcessed.get();
                // An empty grid would divide by zero here, so it reports 100% instead.
                int  percent   = total == 0 ? 100 : (int) (processed * 100 / total);

                if (percent >= lastReported + 10) {
                    // Rounds the report down to a multiple of 10; for example, 37% prints 30%, and
                    // the next message waits until 40% or more.
                    lastReported = percent - (percent % 10);
                    sender.sendMessage(ChatColor.GRAY + " [Pelritix] Scanning... " +
                            ChatColor.AQUA + lastReported + "%" +
                            ChatColor.GRAY + " (" + processed + "/" + total + " chunks)");
                }

                // Check if all chunks have been dispatched
                if (dispatchIdx.get() >= total) {
                    // Wait for all callbacks to complete then finish
                    cancel();

                    // Schedule final check after a short delay for async callbacks to finish
                    waitForCallbacks(sender, foundVaults, total, generation);
                }
            }

        }.runTaskTimer(plugin, 2L, 2L); // Every 2 ticks
    }

    /**
     * Waits until all chunk callbacks have fired, then commits results.
     */
    private void waitForCallbacks(CommandSender sender, List<VaultEntry> found, long total, int generation) {
        new BukkitRunnable() {
            int timeout = 600; // 30 seconds max wait

            @Override
            public void run() {
                if (!scanning.get() || generation != scanGeneration.get()) {
                    // Cancelled while waiting — keep previous data
                    cancel();
                    return;
                }
                // The task runs every 10 ticks and subtracts 10 each time, so 60 runs pass before
                // it gives up.
                timeout -= 10;
                // The count reaches the total only once every dispatched callback of this
                // generation has fired.
                if (chunksProcessed.get() >= total) {
                    cancel();
                    commitScan(sender, found);
                } else if (timeout <= 0) {
                    // Some chunks never answered — keep previous data rather than commit a partial list
                    cancel();
                    // The live list was never changed during the scan, so only the flag needs
                    // resetting.
                    scanning.set(false);
                    sender.sendMessage(ChatColor.RED + "[Pelritix] Scan timed out waiting for chunks. Previous vault data kept.");
                }
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    /**
     * Replaces the live list with the scan results, clears the flag, then saves the list and
     * reports the counts.
     */
    private void commitScan(CommandSender sender, List<VaultEntry> found) {
        synchronized (vaults) {
            vaults.clear();
            vaults.addAll(found);
        }
        scanning.set(false);
        finishScan(sender);
    }

    /**
     * Scans a single chunk block-by-block.
     */
    private List<VaultEntry> scanChunk(Chunk chunk) {
        // Each block from the world's minimum height up to, but not including, its maximum height
        // is passed to buildEntry.
        List<VaultEntry> found = new ArrayList<>();
        World world = chunk.getWorld();

        // Iterate all 16x16 columns in the chunk
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Scan the full vertical column
                for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                    Block block = chunk.getBlock(x, y, z);
                    VaultEntry entry = buildEntry(block);
                    if (entry != null) found.add(entry);
                }
            }
        }

        return found;
    }

    private void finishScan(CommandSender sender) {
        // The counts are taken from a copy of the list, so they match the list that saveVaults
        // then writes.
        List<VaultEntry> snap = getVaults();
        long normal  = snap.stream().filter(v -> !v.isOminous()).count();
        long ominous = snap.stream().filter(VaultEntry::isOminous).count();

        saveVaults();

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + " [Pelritix] Scan Complete!");
        sender.sendMessage(ChatColor.GRAY  + " Normal vaults:  " + ChatColor.WHITE + normal);
        sender.sendMessage(ChatColor.GRAY  + " Ominous vaults: " + ChatColor.LIGHT_PURPLE + ominous);
        sender.sendMessage(ChatColor.GRAY  + " Total: " + ChatColor.YELLOW + snap.size());
        sender.sendMessage(ChatColor.GRAY  + " Saved. Use /pelritix reset to reset vaults.");
        sender.sendMessage(ChatColor.GRAY  + " Tip: /pelritix data export to back up.");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    /**
     * Only the flag is cleared here; the running tasks notice it on their next run. A scan already
     * waiting for callbacks leaves the list as it was.
     */
    public void cancelScan(CommandSender sender) {
        if (!scanning.get()) {
            sender.sendMessage(ChatColor.RED + "[Pelritix] No scan is running.");
            return;
        }
        scanning.set(false);
        sender.sendMessage(ChatColor.YELLOW + "[Pelritix] Scan cancelled. Previous vault data restored.");
    }

    // ===== Block parsing =====

    public static VaultEntry buildEntry(Block block) {
        // The material is checked first, so block data is only read for vault blocks.
        if (block.getType() != Material.VAULT) return null;

        BlockData data = block.getBlockData();
        if (data instanceof Vault vaultData) {
            boolean ominous = vaultData.isOminous();
            BlockFace facing = vaultData.getFacing();
            return new VaultEntry(block.getLocation(), ominous, facing);
        }

        return null;
    }

    // ===== Persistence =====

    public void saveVaults() {
        // Each save rebuilds the file, with one storage line per vault under the "vaults" key; a
        // write failure is only logged.
        File file = new File(plugin.getDataFolder(), "vaults.yml");
        YamlConfiguration cfg = new YamlConfiguration();
        List<String> lines = new ArrayList<>();
        synchronized (vaults) {
            for (VaultEntry e : vaults) lines.add(e.toStorageString());
        }
        cfg.set("vaults", lines);
        try {
            cfg.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("[Pelritix] Failed to save vaults: " + ex.getMessage());
        }
    }

    public void loadVaults() {
        // The list is emptied before the file check, so a missing file leaves no vaults loaded.
        synchronized (vaults) { vaults.clear(); }
        File file = new File(plugin.getDataFolder(), "vaults.yml");
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        List<String> lines = cfg.getStringList("vaults");
        int loaded = 0, skipped = 0;
        synchronized (vaults) {
            for (String line : lines) {
                VaultEntry e = VaultEntry.fromStorageString(line);
                if (e != null) { vaults.add(e); loaded++; }
                else if (!line.isBlank()) skipped++;
            }
        }
        plugin.getLogger().info("[Pelritix] Loaded " + loaded + " vault(s)" +
                (skipped > 0 ? " (" + skipped + " corrupt lines skipped)" : "") + ".");
    }

    // ===== Export / Import =====

    public int exportVaults() {
        File file = new File(plugin.getDataFolder(), "vault-export.yml");
        YamlConfiguration cfg = new YamlConfiguration();
        // The version, timestamp and total are written for reference only; importVaults reads just
        // the "vaults" list.
        cfg.set("export-version", 2);
        cfg.set("exported-at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        List<VaultEntry> snap;
        synchronized (vaults) { snap = new ArrayList<>(vaults); }
        cfg.set("total", snap.size());
        List<String> lines = new ArrayList<>();
        for (VaultEntry e : snap) lines.add(e.toStorageString());
        cfg.set("vaults", lines);
        try {
            cfg.save(file);
            return snap.size();
        } catch (IOException ex) {
            plugin.getLogger().warning("[Pelritix] Export failed: " + ex.getMessage());
            // -1 tells the caller that the export failed; a return of 0 means an empty list was
            // written successfully.
            return -1;
        }
    }

    public int importVaults(String mode) {
        File file = new File(plugin.getDataFolder(), "vault-export.yml");
        // Return codes: -1 means no file or no usable lines, -2 means lines were present but none
        // could be parsed, and otherwise the number of entries parsed.
        if (!file.exists()) return -1;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        List<String> lines = cfg.getStringList("vaults");
        List<VaultEntry> imported = new ArrayList<>();
        int corrupt = 0;
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            VaultEntry e = VaultEntry.fromStorageString(line);
            if (e != null) imported.add(e); else corrupt++;
        }
        if (imported.isEmpty()) return corrupt > 0 ? -2 : -1;
        synchronized (vaults) {
            // Mode "all" replaces the list; any other mode merges, adding only entries whose world
            // and block are not yet present. The returned count includes entries skipped as
            // duplicates.
            if ("all".equalsIgnoreCase(mode)) {
                vaults.clear();
                vaults.addAll(imported);
            } else {
                for (VaultEntry e : imported) if (!vaults.contains(e)) vaults.add(e);
            }
        }
        saveVaults();
        return imported.size();
    }

    // ===== Border info =====

    public void showBorderInfo(World world, CommandSender sender) {
        WorldBorder b = world.getWorldBorder();
        double size   = b.getSize();
        double radius = size / 2.0;
        // The border size is a diameter, so it is this value, not the radius, that is compared
        // against MAX_AUTO_BORDER.
        boolean tooBig = size > MAX_AUTO_BORDER;
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + " [Pelritix] World Border Info");
        sender.sendMessage(ChatColor.GRAY   + " World: " + ChatColor.WHITE + world.getName());
        sender.sendMessage(ChatColor.GRAY   + " Border diameter: " + ChatColor.WHITE + (long) size + " blocks");
        sender.sendMessage(ChatColor.GRAY   + " Radius: " + ChatColor.WHITE + (long) radius + " blocks");
        if (tooBig) {
            sender.sendMessage(ChatColor.RED    + " Border is very large (>10,000,000 blocks).");
            sender.sendMessage(ChatColor.YELLOW + " Use: /pelritix scan radius <blocks>");
        } else {
            sender.sendMessage(ChatColor.GREEN  + " Border manageable. Run /pelritix scan to auto-scan.");
        }
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }
}
