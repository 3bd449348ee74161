/*
 * Keeps at most one undo snapshot of removed vault entries in memory and mirrors it to
 * undo-snapshot.yml in the plugin data folder. The constructor reads that file back. saveSnapshot
 * replaces the held snapshot and rewrites the file, while pop and clear drop it and delete the
 * file. Entries are written with VaultEntry.toStorageString and rebuilt with
 * VaultEntry.fromStorageString, so their text format belongs to VaultEntry.
 */
package com.pelritix.managers;

import com.pelritix.data.VaultEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Saves UndoSnapshots to disk so undo survives server restarts.
 *
 * The snapshot file (undo-snapshot.yml in the plugin data folder) is written
 * whenever a snapshot is saved, and loaded when the manager is created.
 */
public class UndoManager {

    /**
     * loadSnapshot falls back to DELETE whenever the stored operation name matches no constant.
     */
    public enum OperationType { DELETE }

    /**
     * Copies the caller's list into its own ArrayList, so later changes to that list don't reach
     * the snapshot; getEntries hands out this internal list itself.
     */
    public static class UndoSnapshot {
        private final OperationType type;
        private final List<VaultEntry> entries;
        private final String label;
        private final long timestamp;

        public UndoSnapshot(OperationType type, List<VaultEntry> entries, String label) {
            this.type      = type;
            this.entries   = new ArrayList<>(entries);
            this.label     = label;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Used when loading from disk so the saved timestamp is kept instead of the load time.
         */
        public UndoSnapshot(OperationType type, List<VaultEntry> entries, String label, long timestamp) {
            this.type      = type;
            this.entries   = new ArrayList<>(entries);
            this.label     = label;
            this.timestamp = timestamp;
        }

        public OperationType getType()          { return type; }
        public List<VaultEntry> getEntries()    { return entries; }
        public String getLabel()                { return label; }
        public long getTimestamp()              { return timestamp; }
    }

    /**
     * Only one level of undo: each saveSnapshot overwrites the previous snapshot with no history
     * kept.
     */
    private UndoSnapshot lastSnapshot;
    private final File   snapshotFile;
    private final Logger logger;

    public UndoManager(JavaPlugin plugin) {
        this.snapshotFile = new File(plugin.getDataFolder(), "undo-snapshot.yml");
        this.logger       = plugin.getLogger();
        // loadSnapshot catches its own failures, so a corrupt file never stops construction.
        loadSnapshot(); // restore across restarts
    }

    // ── Core API ───────────────────────────────────────────────────────────────

    public void saveSnapshot(OperationType type, List<VaultEntry> entries, String label) {
        lastSnapshot = new UndoSnapshot(type, entries, label);
        persistSnapshot();
    }

    public boolean hasSnapshot()        { return lastSnapshot != null; }
    /**
     * Returns null when nothing is held, so callers check hasSnapshot first.
     */
    public UndoSnapshot pop()           { UndoSnapshot s = lastSnapshot; lastSnapshot = null; deleteSnapshotFile(); return s; }
    public UndoSnapshot peek()          { return lastSnapshot; }
    public void clear()                 { lastSnapshot = null; deleteSnapshotFile(); }

    // ── Persistence ────────────────────────────────────────────────────────────

    private void persistSnapshot() {
        if (lastSnapshot == null) { deleteSnapshotFile(); return; }
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("operation", lastSnapshot.getType().name());
        cfg.set("label",     lastSnapshot.getLabel());
        cfg.set("timestamp", lastSnapshot.getTimestamp());

        // Entries are stored as a YAML list of strings, one line per VaultEntry.
        List<String> lines = new ArrayList<>();
        for (VaultEntry e : lastSnapshot.getEntries()) lines.add(e.toStorageString());
        cfg.set("entries", lines);

        try {
            cfg.save(snapshotFile);
        } catch (IOException ex) {
            // A failed save is only logged; the in-memory snapshot stays, so undo still works this
            // session but won't survive a restart.
            logger.warning("[Pelritix] Failed to persist undo snapshot: " + ex.getMessage());
        }
    }

    private void loadSnapshot() {
        if (!snapshotFile.exists()) return;
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(snapshotFile);
            // Missing keys fall back to DELETE, "unknown" and timestamp 0.
            String opName  = cfg.getString("operation", "DELETE");
            String label   = cfg.getString("label", "unknown");
            long   ts      = cfg.getLong("timestamp", 0);
            List<String> lines = cfg.getStringList("entries");

            OperationType type;
            try { type = OperationType.valueOf(opName); }
            catch (IllegalArgumentException e) { type = OperationType.DELETE; }

            List<VaultEntry> entries = new ArrayList<>();
            for (String line : lines) {
                VaultEntry entry = VaultEntry.fromStorageString(line);
                // Lines that fromStorageString returns null for are dropped silently, e.g. three
                // stored lines with one unreadable give a two-entry snapshot.
                if (entry != null) entries.add(entry);
            }

            // If no line parses, no snapshot is held, but the file is left on disk.
            if (!entries.isEmpty()) {
                lastSnapshot = new UndoSnapshot(type, entries, label, ts);
                logger.info("[Pelritix] Loaded undo snapshot: " + entries.size()
                        + " entry(ies) from previous session.");
            }
        } catch (Exception ex) {
            logger.warning("[Pelritix] Failed to load undo snapshot: " + ex.getMessage());
        }
    }

    private void deleteSnapshotFile() {
        // The result of delete is ignored, so a file that can't be removed just stays.
        if (snapshotFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            snapshotFile.delete();
        }
    }
}
