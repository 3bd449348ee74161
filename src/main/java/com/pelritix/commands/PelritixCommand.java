/*
 * Parses and routes the admin command for a vault-scanning plugin, with each first argument sent
 * to a private handler that validates the rest and calls into the scan, vault or undo managers.
 * Scan results live in ScanManager, so reset, delete, list and data all read the same in-memory
 * vault lists. No scan gives reset and delete nothing to work on, and import restores those lists
 * from the export file. Every handler writes its replies straight to the sender as coloured chat
 * lines framed by gold rules. Tab completion mirrors the same argument tree, and both paths apply
 * the same permission check.
 */
package com.pelritix.commands;

import com.pelritix.PelritixPlugin;
import com.pelritix.data.VaultEntry;
import com.pelritix.managers.ScanManager;
import com.pelritix.managers.UndoManager;
import com.pelritix.managers.VaultManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles all /pelritix and /vf commands.
 * Route: /pelritix scan [radius <n>|status|info|cancel]
 *        /pelritix reset [all|normal|ominous]
 *        /pelritix delete [all|normal|ominous]
 *        /pelritix undo
 *        /pelritix list [normal|ominous] [page <n>]
 *        /pelritix interval [on|off|set <min>|info]
 *        /pelritix data [export|import [all|locations]|status]
 *        /pelritix help
 */
public class PelritixCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only to locate the data folder that holds the export file.
     */
    private final PelritixPlugin plugin;
    /**
     * Holds the in-memory vault lists and the scan state, and does export and import; most
     * handlers read counts from it.
     */
    private final ScanManager    scanManager;
    /**
     * Performs the world-changing work (reset, delete, undo) and owns the auto-reset interval
     * settings.
     */
    private final VaultManager   vaultManager;
    /**
     * Read here only by the data status view; the undo subcommand goes through vaultManager
     * instead.
     */
    private final UndoManager    undoManager;

    public PelritixCommand(PelritixPlugin plugin, ScanManager scanManager,
                           VaultManager vaultManager, UndoManager undoManager) {
        this.plugin       = plugin;
        this.scanManager  = scanManager;
        this.vaultManager = vaultManager;
        this.undoManager  = undoManager;
    }

    // ── Permission helper ───────────────────────────────────────────────────────

    private boolean lacksPermission(CommandSender sender) {
        // Console and other non-player senders always pass, so only players are checked against
        // the admin node.
        if (!(sender instanceof Player)) return false;
        return !sender.hasPermission("pelritix.admin");
    }

    // ── Main dispatcher ─────────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // The check runs before any argument parsing, so a player without the node gets no help
        // text either.
        if (lacksPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "[Pelritix] You don't have permission.");
            return true;
        }
        // A bare command with no arguments shows the general help rather than an error.
        if (args.length == 0) { showHelp(sender); return true; }

        // Lowercasing lets "SCAN" and "Scan" reach the same case; the unknown-command message
        // echoes the original spelling.
        String sub  = args[0].toLowerCase();
        // Drops the subcommand word so each handler sees its own arguments from index 0; with one
        // argument this yields an empty array.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);

        switch (sub) {
            case "scan"     -> handleScan(sender, rest);
            case "reset"    -> handleReset(sender, rest);
            case "delete"   -> handleDelete(sender, rest);
            // Undo takes no arguments and is handed straight to the vault manager, which restores
            // from the last snapshot.
            case "undo"     -> vaultManager.undoLastOperation(sender);
            case "list"     -> handleList(sender, rest);
            case "interval" -> handleInterval(sender, rest);
            case "data"     -> handleData(sender, rest);
            case "help"     -> showHelp(sender);
            default -> {
                sender.sendMessage(ChatColor.RED
                        + "[Pelritix] Unknown subcommand '" + args[0] + "'.");
                sender.sendMessage(ChatColor.GRAY + " Use /pelritix help for a list of commands.");
            }
        }
        // Returning true on every path, errors included, stops Bukkit from also printing the usage
        // text registered for the command.
        return true;
    }

    // ── scan ────────────────────────────────────────────────────────────────────

    private void handleScan(CommandSender sender, String[] args) {
        // Resolved before the switch, so status and cancel also look up a world even though they
        // don't use it.
        World world = resolveWorld(sender);

        // No argument means scan the whole world border instead of a given radius.
        if (args.length == 0) { autoScan(sender, world); return; }

        switch (args[0].toLowerCase()) {

            case "radius" -> {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /pelritix scan radius <blocks>");
                    return;
                }
                try {
                    // Long.parseLong accepts only whole decimal numbers, so "5000.5" or "1e4" land
                    // in the catch below.
                    long r = Long.parseLong(args[1]);
                    // The accepted range is 16 to 30,000,000 inclusive; for example "8" is refused
                    // here and "16" goes through.
                    if (r < 16) {
                        sender.sendMessage(ChatColor.RED + "[Pelritix] Radius must be at least 16.");
                        return;
                    }
                    if (r > 30_000_000) {
                        sender.sendMessage(ChatColor.RED + "[Pelritix] Radius too large (max 30,000,000).");
                        return;
                    }
                    scanManager.startScan(sender, world, r);
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "[Pelritix] Invalid number.");
                }
            }

            case "status" -> showScanStatus(sender);

            case "cancel" -> scanManager.cancelScan(sender);

            case "info" -> scanManager.showBorderInfo(world, sender);

            // Any unrecognised scan argument shows the scan help instead of an error.
            default -> {
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] /pelritix scan help");
                sender.sendMessage(ChatColor.WHITE + " /pelritix scan" + ChatColor.GRAY + " — auto-scan world border");
                sender.sendMessage(ChatColor.WHITE + " /pelritix scan radius <n>" + ChatColor.GRAY + " — custom radius");
                sender.sendMessage(ChatColor.WHITE + " /pelritix scan status" + ChatColor.GRAY + " — progress / results");
                sender.sendMessage(ChatColor.WHITE + " /pelritix scan info" + ChatColor.GRAY + " — border info");
                sender.sendMessage(ChatColor.WHITE + " /pelritix scan cancel" + ChatColor.GRAY + " — cancel scan");
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            }
        }
    }

    private void autoScan(CommandSender sender, World world) {
        WorldBorder border = world.getWorldBorder();
        // The border size is its full side length, which is why the message below calls it a
        // diameter.
        double      size   = border.getSize();

        // Borders above the manager's auto-scan limit are refused and the sender is pointed to an
        // explicit radius.
        if (size > ScanManager.MAX_AUTO_BORDER) {
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.RED + " [Pelritix] World border too large to auto-scan.");
            sender.sendMessage(ChatColor.GRAY + " Diameter: " + ChatColor.WHITE
                    + (long) size + " blocks");
            sender.sendMessage(ChatColor.YELLOW + " Use: /pelritix scan radius <blocks>");
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            return;
        }
        // Halving converts side length to radius: a 10,000-block border starts a scan of radius
        // 5,000, truncated to a whole number.
        scanManager.startScan(sender, world, (long)(size / 2.0));
    }

    private void showScanStatus(CommandSender sender) {
        // When idle it shows saved totals split by type; while scanning it shows chunk progress
        // and the running find count.
        if (!scanManager.isScanning()) {
            List<VaultEntry> all = scanManager.getVaults();
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.YELLOW + " [Pelritix] Scan Status");
            sender.sendMessage(ChatColor.GRAY + " Status: " + ChatColor.GREEN + "Idle");
            sender.sendMessage(ChatColor.GRAY + " Saved vaults: " + ChatColor.WHITE + all.size());
            sender.sendMessage(ChatColor.GRAY + "   Normal:  " + ChatColor.WHITE
                    + scanManager.getNormalVaults().size());
            sender.sendMessage(ChatColor.GRAY + "   Ominous: " + ChatColor.LIGHT_PURPLE
                    + scanManager.getOminousVaults().size());
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        } else {
            long proc  = scanManager.getChunksProcessed();
            long total = scanManager.getChunksTotal();
            // Integer percentage, rounded down: 37 of 120 chunks gives 3700 / 120 = 30%. A zero
            // total reports 0% rather than dividing by zero.
            long pct   = total == 0 ? 0 : (proc * 100) / total;
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.YELLOW + " [Pelritix] Scan In Progress");
            sender.sendMessage(ChatColor.GRAY + " Progress: "
                    + ChatColor.AQUA + pct + "%" + ChatColor.GRAY
                    + " (" + proc + "/" + total + " chunks)");
            sender.sendMessage(ChatColor.GRAY + " Found so far: "
                    + ChatColor.WHITE + scanManager.getVaults().size());
            sender.sendMessage(ChatColor.GRAY + " /pelritix scan cancel — stop");
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        }
    }

    // ── reset ───────────────────────────────────────────────────────────────────

    private void handleReset(CommandSender sender, String[] args) {
        // Reset acts only on vaults already in memory, so with an empty list even the reset help
        // is withheld and the sender is told to scan first.
        if (scanManager.getVaults().isEmpty()) {
            sender.sendMessage(ChatColor.RED
                    + "[Pelritix] No vaults in memory. Run /pelritix scan first.");
            return;
        }
        if (args.length == 0) { showResetHelp(sender); return; }
        switch (args[0].toLowerCase()) {
            // Only the three known modes reach the manager, passed lowercased so "ALL" behaves
            // like "all".
            case "all", "normal", "ominous" ->
                vaultManager.resetVaults(sender, args[0].toLowerCase());
            default -> showResetHelp(sender);
        }
    }

    /**
     * Prints the current per-type counts above the options so the sender can see how many vaults
     * each mode would touch.
     */
    private void showResetHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] /pelritix reset");
        sender.sendMessage(ChatColor.GRAY + " Vaults: " + ChatColor.WHITE + scanManager.getVaults().size()
                + "  Normal: " + scanManager.getNormalVaults().size()
                + "  Ominous: " + scanManager.getOminousVaults().size());
        sender.sendMessage(ChatColor.WHITE + " /pelritix reset all" + ChatColor.GRAY + " — reset all");
        sender.sendMessage(ChatColor.WHITE + " /pelritix reset normal" + ChatColor.GRAY + " — normal only");
        sender.sendMessage(ChatColor.WHITE + " /pelritix reset ominous" + ChatColor.GRAY + " — ominous only");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    // ── delete ──────────────────────────────────────────────────────────────────

    private void handleDelete(CommandSender sender, String[] args) {
        // Same guard as reset: delete works only from the in-memory list filled by a scan or
        // import.
        if (scanManager.getVaults().isEmpty()) {
            sender.sendMessage(ChatColor.RED
                    + "[Pelritix] No vaults in memory. Run /pelritix scan first.");
            return;
        }
        if (args.length == 0) { showDeleteHelp(sender); return; }
        switch (args[0].toLowerCase()) {
            // As with reset, only the three known modes are forwarded, lowercased; anything else
            // shows the delete help.
            case "all", "normal", "ominous" ->
                vaultManager.deleteVaults(sender, args[0].toLowerCase());
            default -> showDeleteHelp(sender);
        }
    }

    /**
     * Besides the counts, this help carries a warning that blocks are removed from the world and
     * points to undo.
     */
    private void showDeleteHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] /pelritix delete");
        sender.sendMessage(ChatColor.RED + " WARNING: Removes vault blocks from the world!");
        sender.sendMessage(ChatColor.GRAY + " Vaults: " + ChatColor.WHITE + scanManager.getVaults().size()
                + "  Normal: " + scanManager.getNormalVaults().size()
                + "  Ominous: " + scanManager.getOminousVaults().size());
        sender.sendMessage(ChatColor.WHITE + " /pelritix delete all" + ChatColor.GRAY + " — delete all");
        sender.sendMessage(ChatColor.WHITE + " /pelritix delete normal" + ChatColor.GRAY + " — normal only");
        sender.sendMessage(ChatColor.WHITE + " /pelritix delete ominous" + ChatColor.GRAY + " — ominous only");
        sender.sendMessage(ChatColor.GRAY + " /pelritix undo — restore after delete");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    // ── list ────────────────────────────────────────────────────────────────────

    private void handleList(CommandSender sender, String[] args) {
        List<VaultEntry> list;
        String listLabel;

        // Only the first argument selects a category; "all", "page" or anything else falls through
        // to the full list.
        if      (args.length > 0 && args[0].equalsIgnoreCase("normal"))  { list = scanManager.getNormalVaults();  listLabel = "normal"; }
        else if (args.length > 0 && args[0].equalsIgnoreCase("ominous")) { list = scanManager.getOminousVaults(); listLabel = "ominous"; }
        else { list = scanManager.getVaults(); listLabel = "all"; }

        int page = 1;
        // Scans every argument for a "page <n>" pair, so the page may appear with or without a
        // category; if repeated, the last valid one wins.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("page") && i + 1 < args.length) {
                // A page below 1 becomes 1, and a non-number is ignored and keeps the earlier
                // value.
                try { page = Math.max(1, Integer.parseInt(args[i + 1])); } catch (NumberFormatException ignored) {}
            }
        }

        final int perPage    = 10;
        // Pages are ten entries each, rounded up: 23 vaults give ceil(2.3) = 3 pages. An empty
        // list still counts as one page so the header reads p1/1.
        int       totalPages = list.isEmpty() ? 1 : (int) Math.ceil(list.size() / (double) perPage);
        // A page past the end is clamped to the last: asking for page 5 of 23 vaults shows page 3,
        // entries 21 to 23.
        page = Math.min(page, totalPages);
        int start = (page - 1) * perPage;
        // Capping end at the list size trims the last page; for an empty list start and end are
        // both 0.
        int end   = Math.min(start + perPage, list.size());

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] Vault List (" + listLabel + ")"
                + ChatColor.GRAY + " p" + page + "/" + totalPages);
        sender.sendMessage(ChatColor.GRAY + " Total: " + list.size());

        if (list.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + " No vaults found. Run /pelritix scan first.");
        } else {
            for (int j = start; j < end; j++) {
                VaultEntry e = list.get(j);
                // Ominous entries are drawn in light purple and all others in white so the types
                // stand out in mixed lists.
                ChatColor c = e.isOminous() ? ChatColor.LIGHT_PURPLE : ChatColor.WHITE;
                // The number shown is the entry's position in the whole list, not on the page, so
                // page 2 starts at 11.
                sender.sendMessage(ChatColor.GRAY + " " + (j + 1) + ". " + c + e.getType()
                        + ChatColor.GRAY + " | " + e.getWorldName()
                        + " x=" + e.getX() + " y=" + e.getY() + " z=" + e.getZ()
                        + " | " + e.getFacing().name());
            }
            // The paging hint appears only when there is more than one page.
            if (totalPages > 1) {
                sender.sendMessage(ChatColor.GRAY + " /pelritix list [normal|ominous] page <n>");
            }
        }
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    // ── interval ────────────────────────────────────────────────────────────────

    private void handleInterval(CommandSender sender, String[] args) {
        // With no argument the current interval settings are shown, the same as "info".
        if (args.length == 0) { vaultManager.showIntervalInfo(sender); return; }
        switch (args[0].toLowerCase()) {
            case "on"   -> vaultManager.setIntervalEnabled(true,  sender);
            case "off"  -> vaultManager.setIntervalEnabled(false, sender);
            case "info" -> vaultManager.showIntervalInfo(sender);
            case "set"  -> {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /pelritix interval set <minutes>");
                    return;
                }
                try {
                    // Only whole numbers are parsed here; any range check on the minutes is left
                    // to the vault manager.
                    vaultManager.setIntervalMinutes(Long.parseLong(args[1]), sender);
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "[Pelritix] Enter a whole number of minutes.");
                }
            }
            // Any other argument shows the interval help.
            default -> {
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] /pelritix interval help");
                sender.sendMessage(ChatColor.WHITE + " /pelritix interval on" + ChatColor.GRAY + " — enable auto-reset");
                sender.sendMessage(ChatColor.WHITE + " /pelritix interval off" + ChatColor.GRAY + " — disable");
                sender.sendMessage(ChatColor.WHITE + " /pelritix interval set <min>" + ChatColor.GRAY + " — set interval");
                sender.sendMessage(ChatColor.WHITE + " /pelritix interval info" + ChatColor.GRAY + " — current settings");
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            }
        }
    }

    // ── data ────────────────────────────────────────────────────────────────────

    private void handleData(CommandSender sender, String[] args) {
        if (args.length == 0) { showDataHelp(sender); return; }

        switch (args[0].toLowerCase()) {

            case "export" -> {
                // The manager reports failure as a negative count, and the detail is left in the
                // server console.
                int count = scanManager.exportVaults();
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                if (count < 0) {
                    sender.sendMessage(ChatColor.RED + " [Pelritix] Export failed — check console.");
                } else {
                    sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + " [Pelritix] Export Complete");
                    sender.sendMessage(ChatColor.GRAY + " Exported: " + ChatColor.WHITE + count + " vault(s)");
                    // This path is fixed display text, not built from the data folder used for
                    // import and status.
                    sender.sendMessage(ChatColor.GRAY + " File: plugins/Pelritix/vault-export.yml");
                }
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            }

            case "import" -> {
                // Mode defaults to "all" when omitted; per the help, "all" replaces memory and
                // "locations" merges while skipping duplicates.
                String mode = (args.length >= 2) ? args[1].toLowerCase() : "all";
                if (!mode.equals("all") && !mode.equals("locations")) {
                    sender.sendMessage(ChatColor.RED + "Usage: /pelritix data import [all|locations]");
                    return;
                }
                // The file is checked here first so a missing export gets a hint to export, before
                // the manager is asked to read it.
                File f = new File(plugin.getDataFolder(), "vault-export.yml");
                if (!f.exists()) {
                    sender.sendMessage(ChatColor.RED
                            + "[Pelritix] vault-export.yml not found. Run /pelritix data export first.");
                    return;
                }
                // The result is a loaded count, or -1 for a missing file and -2 for a corrupt or
                // empty one, as the switch below reads it.
                int result = scanManager.importVaults(mode);
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                switch (result) {
                    case -1 -> sender.sendMessage(ChatColor.RED + " [Pelritix] Import failed — file not found.");
                    case -2 -> sender.sendMessage(ChatColor.RED + " [Pelritix] Import failed — file corrupt or empty.");
                    default -> {
                        sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + " [Pelritix] Import Complete");
                        sender.sendMessage(ChatColor.GRAY + " Mode: " + ChatColor.WHITE + mode);
                        sender.sendMessage(ChatColor.GRAY + " Loaded: " + ChatColor.WHITE + result);
                        // The total after import can differ from the loaded count, because a
                        // locations merge adds to what was already in memory.
                        sender.sendMessage(ChatColor.GRAY + " Total in memory: "
                                + ChatColor.YELLOW + scanManager.getVaults().size());
                        sender.sendMessage(ChatColor.GRAY + " Note: worlds must be loaded for reset/delete to work.");
                    }
                }
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            }

            case "status" -> {
                // Built the same way as in import, so both report on the same file.
                File f = new File(plugin.getDataFolder(), "vault-export.yml");
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] Data Status");
                sender.sendMessage(ChatColor.GRAY + " Memory: " + ChatColor.WHITE + scanManager.getVaults().size()
                        + "  Normal: " + scanManager.getNormalVaults().size()
                        + "  Ominous: " + scanManager.getOminousVaults().size());
                if (f.exists()) {
                    sender.sendMessage(ChatColor.GRAY + " Export file: " + ChatColor.GREEN + "EXISTS");
                    sender.sendMessage(ChatColor.GRAY + " Modified:    " + ChatColor.WHITE
                            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .format(new Date(f.lastModified())));
                    // Whole kilobytes rounded down, so a file under 1,024 bytes shows 0 KB.
                    sender.sendMessage(ChatColor.GRAY + " Size: " + (f.length() / 1024) + " KB");
                } else {
                    sender.sendMessage(ChatColor.GRAY + " Export file: " + ChatColor.RED + "NOT FOUND");
                }
                // peek is reached only after hasSnapshot confirms one exists; it reads the
                // snapshot without removing it, so a later undo still finds it.
                if (undoManager.hasSnapshot()) {
                    UndoManager.UndoSnapshot snap = undoManager.peek();
                    sender.sendMessage(ChatColor.GRAY + " Undo snapshot: " + ChatColor.GREEN
                            + snap.getEntries().size() + " entry(ies) (" + snap.getLabel() + ")");
                } else {
                    sender.sendMessage(ChatColor.GRAY + " Undo snapshot: " + ChatColor.RED + "none");
                }
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            }

            default -> showDataHelp(sender);
        }
    }

    /**
     * Lists the data options and the fixed path of the export file.
     */
    private void showDataHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Pelritix] /pelritix data help");
        sender.sendMessage(ChatColor.WHITE + " /pelritix data export" + ChatColor.GRAY + " — save vaults to file");
        sender.sendMessage(ChatColor.WHITE + " /pelritix data import all" + ChatColor.GRAY + " — replace memory from file");
        sender.sendMessage(ChatColor.WHITE + " /pelritix data import locations" + ChatColor.GRAY + " — merge, skip dupes");
        sender.sendMessage(ChatColor.WHITE + " /pelritix data status" + ChatColor.GRAY + " — memory & file info");
        sender.sendMessage(ChatColor.GRAY + " File: plugins/Pelritix/vault-export.yml");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    // ── help ────────────────────────────────────────────────────────────────────

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " Pelritix v1.6  —  /pelritix <sub> [args]");
        sender.sendMessage(ChatColor.WHITE + " scan   " + ChatColor.GRAY + "[radius <n>|status|info|cancel]");
        sender.sendMessage(ChatColor.WHITE + " reset  " + ChatColor.GRAY + "[all|normal|ominous]");
        sender.sendMessage(ChatColor.WHITE + " delete " + ChatColor.GRAY + "[all|normal|ominous]  — removes blocks");
        sender.sendMessage(ChatColor.WHITE + " undo   " + ChatColor.GRAY + "— restore last delete");
        sender.sendMessage(ChatColor.WHITE + " list   " + ChatColor.GRAY + "[normal|ominous] [page <n>]");
        sender.sendMessage(ChatColor.WHITE + " interval " + ChatColor.GRAY + "[on|off|set <n>|info]");
        sender.sendMessage(ChatColor.WHITE + " data   " + ChatColor.GRAY + "[export|import [all|locations]|status]");
        sender.sendMessage(ChatColor.GRAY + " Alias: /vf   Permission: pelritix.admin");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    // ── Tab completion ──────────────────────────────────────────────────────────

    private static final List<String> SUBS = List.of(
            "scan", "reset", "delete", "undo", "list", "interval", "data", "help");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Players without the admin node get no suggestions, matching the check in onCommand.
        if (lacksPermission(sender)) return List.of();
        // The first word is completed from the subcommand list by prefix.
        if (args.length == 1) return filter(SUBS, args[0]);

        return switch (args[0].toLowerCase()) {
            // Each branch completes only its own second word, and third-word hints exist only
            // where a value follows.
            case "scan"     -> args.length == 2 ? filter(List.of("radius", "status", "info", "cancel"), args[1]) : List.of();
            case "reset",
                 "delete"   -> args.length == 2 ? filter(List.of("all", "normal", "ominous"), args[1]) : List.of();
            // After "page" a literal "<n>" placeholder is offered unfiltered as a hint; "all" is
            // offered though the list handler treats it like any non-category word.
            case "list"     -> args.length == 2 ? filter(List.of("all", "normal", "ominous", "page"), args[1])
                                : (args.length == 3 && args[1].equalsIgnoreCase("page") ? List.of("<n>") : List.of());
            case "interval" -> args.length == 2 ? filter(List.of("on", "off", "set", "info"), args[1])
                                : (args.length == 3 && args[1].equalsIgnoreCase("set") ? List.of("<minutes>") : List.of());
            // Only "data import" has a third level, completed from the two import modes.
            case "data"     -> args.length == 2 ? filter(List.of("export", "import", "status"), args[1])
                                : (args.length == 3 && args[1].equalsIgnoreCase("import")
                                        ? filter(List.of("all", "locations"), args[2]) : List.of());
            default         -> List.of();
        };
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private World resolveWorld(CommandSender sender) {
        // Players act on their own world; the console and other senders fall back to the first
        // world in Bukkit's loaded list.
        return sender instanceof Player p ? p.getWorld() : Bukkit.getWorlds().get(0);
    }

    /**
     * Keeps the options that start with the typed text; an empty prefix keeps them all.
     */
    private List<String> filter(List<String> opts, String prefix) {
        // Only the prefix is lowercased, which is enough because every option passed in is
        // lowercase; the result is an unmodifiable list.
        return opts.stream().filter(s -> s.startsWith(prefix.toLowerCase())).toList();
    }
}
