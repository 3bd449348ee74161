/*
 * Drives the Pelritix plug-in end to end through an in-memory Server. Each test places vaults with
 * setblock console lines, runs the plug-in's commands as the console or a Player, and advances
 * ticks so the scheduled scan, reset and delete work completes. It then checks the console text,
 * the world's blocks and block-entity NBT, and the YAML files in the plug-in's data folder. run
 * clears the console before each line, so an assertion sees only that line's output. restart keeps
 * the folder's files, but the worlds, held in memory, start empty.
 */
package com.pelritix;

import static org.junit.jupiter.api.Assertions.*;

import com.pelritix.data.VaultEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Vault;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as the stand-in server loads it, commands sent to it as the console or a player. */
class PelritixTest {

    /**
     * Ominous vault facing east at (5, -30, 5), in chunk (0, 0); NORMAL is a normal vault facing
     * north at (40, 12, -20), in chunk (2, -2).
     */
    private static final String OMINOUS = "setblock 5 -30 5 vault[facing=east,ominous=true]";
    private static final String NORMAL  = "setblock 40 12 -20 vault[facing=north,ominous=false]";

    /**
     * JUnit gives each test method a new folder, so files never carry over between tests, only
     * across restarts within one test.
     */
    @TempDir File dir;
    private Server server;

    @BeforeEach void start() throws Exception { server = new Server(dir); }
    @AfterEach  void stop()                   { server.stop(); }

    /**
     * Stopping first disables the plug-in so it writes its files; the new Server then enables a
     * fresh plug-in over the same folder, with new, empty worlds.
     */
    private void restart() throws Exception {
        server.stop();
        server = new Server(dir);
    }

    /** Runs a console line, then the given ticks; answers what the console showed meanwhile. */
    private String run(String line, int ticks) {
        // Clearing first means the returned text holds only what this line and its ticks printed.
        server.getConsole().messages.clear();
        // An empty line runs no command and only advances ticks, as the tests do to let scheduled
        // work finish.
        if (!line.isEmpty()) server.dispatchCommand(server.getConsole(), line);
        // Scans, resets and deletes progress only when tasks run on ticks, so with too few ticks
        // the output lacks their reports, as the 4-tick scans below rely on.
        for (int i = 0; i < ticks; i++) server.tick();
        return String.join("\n", server.getConsole().messages);
    }

    private String run(String line) { return run(line, 0); }

    private String scanned(String... setblocks) {
        for (String s : setblocks) run(s);
        // The 100 ticks let the whole radius-64 scan finish, so callers can assert its final
        // report and the saved vaults.yml.
        return run("pelritix scan radius 64", 100);
    }

    private String file(String name) throws Exception {
        // The data folder is plugins/ plus the name from plugin.yml, here Pelritix, under the
        // test's folder.
        return Files.readString(new File(dir, "plugins/Pelritix/" + name).toPath());
    }

    private Location at(int x, int y, int z) { return new Location(server.getWorld(), x, y, z); }

    /**
     * The cast throws when the block is not a vault, so these checks also prove that a vault
     * stands there.
     */
    private Vault vaultAt(int x, int y, int z) { return (Vault) at(x, y, z).getBlock().getBlockData(); }

    /**
     * Players stand on the ominous vault's row at y -30, z 5: x 20 is 15 blocks from it and x 40
     * is 35 blocks away, the near and far cases the reset test uses.
     */
    private Player player(String name, int x, String... permissions) {
        Player p = new Player(name, at(x, -30, 5), permissions);
        // Adding to the world's player list is what lets the plug-in find the player among the
        // world's players.
        server.getWorld().getPlayers().add(p);
        return p;
    }

    @Test
    void enableWritesConfigAndReloadsSavedDataOnTheNextStart() throws Exception {
        assertTrue(file("config.yml").contains("enabled: false"));
        scanned(OMINOUS, NORMAL);
        // Deleting the normal vault leaves one saved vault and an undo snapshot of one entry, the
        // two counts the restarted log must report.
        run("pelritix delete normal");
        // vf is the alias from plugin.yml, registered to the same command object.
        assertTrue(run("vf help").contains("Pelritix v1.6"));
        restart();
        // The new Server has a new console, so this log holds only the second start's messages.
        String log = String.join("\n", server.getConsole().messages);
        assertTrue(log.contains("Loaded undo snapshot: 1 entry(ies)"), log);
        assertTrue(log.contains("Pelritix 1.6 enabled — 1 vault(s) loaded."), log);
    }

    @Test
    void permissionGateRefusesPlayersWithoutAdmin() {
        Player guest = player("guest", 5);
        server.dispatchCommand(guest, "pelritix help");
        assertEquals(List.of("[to guest] [Pelritix] You don't have permission."), guest.messages);
        Command cmd = server.getCommand("pelritix");
        // A sender without pelritix.admin gets no completions at all, not even for an empty first
        // word.
        assertEquals(List.of(), cmd.getTabCompleter().onTabComplete(guest, cmd, "pelritix", new String[]{""}));

        Player admin = player("admin", 5, "pelritix.admin");
        run(OMINOUS);
        server.dispatchCommand(admin, "pelritix scan radius 16");
        for (int i = 0; i < 100; i++) server.tick();
        // A scan started by a player reports to that player's messages, not to the console.
        assertTrue(String.join("\n", admin.messages).contains("Ominous vaults: 1"));
    }

    @Test
    void helpAndUnknownSubcommand() {
        assertTrue(run("pelritix").contains("Alias: /vf   Permission: pelritix.admin"));
        assertTrue(run("pelritix help").contains("Pelritix v1.6"));
        assertTrue(run("pelritix fly").contains("Unknown subcommand 'fly'"));
    }

    @Test
    void scanFindsVaultsInGeneratedChunksAndSavesThem() throws Exception {
        String out = scanned(OMINOUS, NORMAL);
        // 81 chunks is 9 by 9: 64 / 16 = 4 chunks on each side of the centre chunk, (2 × 4 + 1)²,
        // the same count formula the border test below checks.
        assertTrue(out.contains("Scanning... 100% (81/81 chunks)"), out);
        assertTrue(out.contains("Scan Complete!"));
        assertTrue(out.contains("Normal vaults:  1"));
        assertTrue(out.contains("Ominous vaults: 1"));
        String saved = file("vaults.yml");
        // Each stored line is the world UID, then name, x, y, z, facing and type joined by pipes;
        // only the part from the name on is matched here.
        assertTrue(saved.contains("|world|5|-30|5|EAST|OMINOUS"), saved);
        assertTrue(saved.contains("|world|40|12|-20|NORTH|NORMAL"), saved);
    }

    @Test
    void scanRefusesBadRadiusAndAutoScansOnlyASmallBorder() {
        assertTrue(run("pelritix scan radius 15").contains("Radius must be at least 16."));
        assertTrue(run("pelritix scan radius 30000001").contains("Radius too large"));
        assertTrue(run("pelritix scan radius far").contains("Invalid number."));
        // With no radius the scan uses the world border, whose default size of 59,999,968 blocks
        // is refused as too large.
        assertTrue(run("pelritix scan").contains("World border too large to auto-scan."));
        assertTrue(run("pelritix scan info").contains("Border diameter: 59999968 blocks"));

        run(NORMAL);
        run("setblock 100 0 0 vault[facing=south,ominous=true]");
        // A 100-block border gives radius 50, half its size: the vault at x 100 lies outside and
        // the normal one at (40, -20) inside, hence Total: 1.
        run("worldborder set 100");
        String out = run("pelritix scan", 100);
        assertTrue(out.contains("Radius: 50 blocks"), out);
        assertTrue(out.contains("Total: 1"), out);

        run("worldborder set 10000000");
        // A 10,000,000-block border is accepted: radius 5,000,000 / 16 = 312,500 chunks each side,
        // (2 × 312,500 + 1)² = 625,001² = 390,626,250,001 chunks.
        assertTrue(run("pelritix scan", 2).contains("Chunks: 390626250001"));
        // Cancelling stops that huge scan before the server is stopped.
        run("pelritix scan cancel", 2);
    }

    @Test
    void secondScanIsRefusedAndCancelKeepsThePreviousVaults() {
        scanned(OMINOUS);
        run(NORMAL);
        // Four ticks start the scan but do not finish it, so it is still running for the status
        // and refusal checks.
        run("pelritix scan radius 64", 4);
        assertTrue(run("pelritix scan status").contains("Scan In Progress"));
        assertTrue(run("pelritix scan radius 64").contains("A scan is already running."));
        assertTrue(run("pelritix scan cancel", 100).contains("Scan cancelled."));
        String status = run("pelritix scan status");
        // The cancelled scan found the new normal vault, yet the saved list stays at the one vault
        // from the first scan.
        assertTrue(status.contains("Idle") && status.contains("Saved vaults: 1"), status);
        assertTrue(run("pelritix scan cancel").contains("No scan is running."));

        run("pelritix scan radius 64", 4);
        run("pelritix scan cancel");
        // After a cancel a new scan may start, and left to finish it finds both vaults.
        String out = run("pelritix scan radius 64", 200);
        assertTrue(out.contains("Scanning... 100% (81/81 chunks)") && out.contains("Total: 2"), out);
        assertTrue(run("pelritix scan status").contains("Saved vaults: 2"));
    }

    @Test
    void listPagesTenAtATimeAndFiltersByType() {
        // Eleven normal vaults at x 0 to 10, plus the ominous one, give 12 entries: ten on page
        // one and two on page two.
        for (int x = 0; x < 11; x++) run("setblock " + x + " 0 0 vault[facing=west,ominous=false]");
        scanned(OMINOUS);
        String first = run("pelritix list");
        assertTrue(first.contains("Vault List (all) p1/2") && first.contains("Total: 12"), first);
        assertTrue(first.contains(" 10. ") && !first.contains(" 11. "));
        String second = run("pelritix list page 2");
        assertTrue(second.contains(" 11. ") && second.contains(" 12. ") && !second.contains(" 10. "), second);
        String ominous = run("vf list ominous");
        // The filtered list numbers its own entries from 1, so the only ominous vault is 1.
        assertTrue(ominous.contains("Total: 1") && ominous.contains("1. OMINOUS | world x=5 y=-30 z=5 | EAST"), ominous);
    }

    @Test
    void resetCracksForNearbyPlayersClearsRewardsAndKeepsTheBlock() {
        scanned(OMINOUS);
        Player near = player("near", 20);
        Player far  = player("far", 40);
        // This gives the vault's server data a non-empty list of rewarded players for the reset to
        // clear.
        run("data merge block 5 -30 5 {server_data:{rewarded_players:[Alex]}}");
        String out = run("pelritix reset all", 200);
        // Block damage is recorded as "x y z progress": the near player sees cracks grow to 0.3,
        // 0.65 and 0.9 and then clear at 0.0; the player 35 blocks away sees none.
        assertEquals(List.of("5 -30 5 0.3", "5 -30 5 0.65", "5 -30 5 0.9", "5 -30 5 0.0"), near.blockDamage);
        assertEquals(List.of(), far.blockDamage);
        assertTrue(out.contains("Modified block data of 5, -30, 5"), out);
        assertTrue(out.contains("Reset submitted: 1 queued, 0 skipped."));
        assertTrue(out.contains("Verification: all 1 vault block(s) present."));
        assertEquals(List.of("BLOCK_AMETHYST_BLOCK_CHIME 5 -30 5"), server.getWorld().sounds);
        // The reset must keep the block and its state: still ominous, still facing east, with only
        // the rewarded list emptied.
        assertTrue(vaultAt(5, -30, 5).isOminous());
        assertEquals(BlockFace.EAST, vaultAt(5, -30, 5).getFacing());
        assertEquals(Map.of("rewarded_players", List.of()), server.getWorld().blockEntity(at(5, -30, 5)).get("server_data"));
    }

    @Test
    void resetClearsRewardsOfAVaultInAnotherWorld() {
        // Index 1 is world_nether, the second world the Server creates.
        World nether = server.getWorlds().get(1);
        run("execute in minecraft:the_nether run " + OMINOUS);
        run("execute in minecraft:the_nether run data merge block 5 -30 5 {server_data:{rewarded_players:[Alex]}}");
        // This player is not added to the nether's player list; it only sets the world and place
        // from which the scan is sent.
        Player admin = new Player("admin", new Location(nether, 0, 0, 0), "pelritix.admin");
        server.dispatchCommand(admin, "pelritix scan radius 16");
        run("", 100);
        run("pelritix reset all", 200);
        // The vault sits at the same coordinates as in the overworld, so this checks the nether's
        // own block entity, not the overworld's.
        assertEquals(Map.of("rewarded_players", List.of()), nether.blockEntity(new Location(nether, 5, -30, 5)).get("server_data"));
    }

    @Test
    void deleteRemovesBlocksAndEntriesAndSavesAnUndoSnapshot() throws Exception {
        scanned(OMINOUS, NORMAL);
        String out = run("pelritix delete ominous", 20);
        assertTrue(out.contains("Deleted: 1 block(s), skipped: 0."), out);
        assertTrue(out.contains("Verification: all 1 block(s) removed."), out);
        assertEquals(Material.AIR, at(5, -30, 5).getBlock().getType());
        // The deleted entry leaves vaults.yml and is kept only in the undo snapshot.
        assertFalse(file("vaults.yml").contains("OMINOUS"));
        assertTrue(file("undo-snapshot.yml").contains("|world|5|-30|5|EAST|OMINOUS"));
    }

    @Test
    void resetAndDeleteSkipVaultsWhoseBlockIsGone() {
        scanned(OMINOUS, NORMAL);
        // Setting air removes the normal vault's block while its entry stays saved, so both reset
        // and delete must skip that one.
        run("setblock 40 12 -20 air");
        assertTrue(run("pelritix reset all", 200).contains("Reset submitted: 1 queued, 1 skipped."));
        assertTrue(run("pelritix delete all").contains("Deleted: 1 block(s), skipped: 1."));
    }

    @Test
    void undoRestoresTheLastDeleteAfterARestart() throws Exception {
        scanned(OMINOUS, NORMAL);
        run("pelritix delete all");
        // After the restart the world is empty, so every spot in the undo snapshot is air and both
        // vaults can come back.
        restart();
        assertTrue(run("pelritix undo").contains("Restored: 2 vault(s)."));
        assertTrue(vaultAt(5, -30, 5).isOminous());
        assertEquals(BlockFace.EAST, vaultAt(5, -30, 5).getFacing());
        assertFalse(vaultAt(40, 12, -20).isOminous());
        assertEquals(BlockFace.NORTH, vaultAt(40, 12, -20).getFacing());
        // A restored ominous vault also gets its block entity's key item and loot table, not just
        // its block state.
        assertEquals(Map.of("key_item", Map.of("id", "minecraft:ominous_trial_key", "count", 1),
                "loot_table", "minecraft:chests/trial_chambers/reward_ominous"),
                server.getWorld().blockEntity(at(5, -30, 5)).get("config"));
        assertTrue(file("vaults.yml").contains("NORMAL") && file("vaults.yml").contains("OMINOUS"));
        // A successful undo uses up the snapshot, so a second undo finds nothing.
        assertTrue(run("pelritix undo").contains("Nothing to undo."));
    }

    @Test
    void undoSkipsASpotThatIsNoLongerAir() {
        scanned(OMINOUS, NORMAL);
        run("pelritix delete all");
        // A different vault now occupies the ominous spot; undo must skip it and leave this
        // south-facing block as it is.
        run("setblock 5 -30 5 vault[facing=south,ominous=false]");
        String out = run("pelritix undo");
        assertTrue(out.contains("Restored: 1 vault(s).") && out.contains("Skipped:  1"), out);
        assertEquals(BlockFace.SOUTH, vaultAt(5, -30, 5).getFacing());
    }

    @Test
    void intervalIsKeptAcrossRestartsAndResetsAllVaultsOnTime() throws Exception {
        scanned(OMINOUS);
        assertTrue(run("pelritix interval set 1").contains("Interval set to 1 min."));
        assertTrue(run("pelritix interval on").contains("Auto-reset ENABLED (1 min)."));
        assertTrue(file("config.yml").contains("enabled: true"));
        restart();
        run(OMINOUS); // the stand-in's world is kept in memory only
        assertTrue(run("pelritix interval info").contains("Enabled:  YES"));
        // One minute is 1200 ticks at 20 a second, so 1199 ticks after the restart are one short
        // of the first auto-reset.
        assertFalse(run("", 1199).contains("Auto-reset triggered"));
        // The next 200 ticks pass the 1200th, so the reset must fire within them.
        String out = run("", 200);
        assertTrue(out.contains("Auto-reset triggered") && out.contains("Reset submitted: 1 queued, 0 skipped."), out);
        assertTrue(run("vf interval off").contains("Auto-reset DISABLED."));
        // The disabled state is written to config.yml, so the next start reads it as off.
        restart();
        assertTrue(run("pelritix interval").contains("Enabled:  NO"));
    }

    @Test
    void intervalRefusesBadMinutes() {
        assertTrue(run("pelritix interval set 0").contains("Minimum is 1 minute."));
        assertTrue(run("pelritix interval set soon").contains("Enter a whole number of minutes."));
        assertTrue(run("pelritix interval off").contains("Interval already OFF."));
    }

    @Test
    void dataExportImportAndStatus() throws Exception {
        scanned(OMINOUS);
        assertTrue(run("pelritix data export").contains("Exported: 1 vault(s)"));
        assertTrue(file("vault-export.yml").contains("|world|5|-30|5|EAST|OMINOUS"));
        // Rescanning with the normal vault placed puts two vaults in memory, while the export
        // still holds only the ominous one.
        scanned(NORMAL);
        // Import all replaces memory with the export's single vault.
        assertTrue(run("pelritix data import all").contains("Total in memory: 1"));
        scanned();
        // Import locations merges instead: the rescan found both vaults again, and the exported
        // ominous one is not counted twice, so memory stays at 2.
        String merged = run("pelritix data import locations");
        assertTrue(merged.contains("Loaded: 1") && merged.contains("Total in memory: 2"), merged);
        run("pelritix delete normal");
        String status = run("pelritix data status");
        // Deleting the normal vault leaves the ominous one and an undo snapshot of that single
        // normal entry.
        assertTrue(status.contains("Memory: 1  Normal: 0  Ominous: 1"), status);
        assertTrue(status.contains("Export file: EXISTS"));
        assertTrue(status.contains("Undo snapshot: 1 entry(ies) (normal)"));
    }

    @Test
    void dataImportRefusesBadModeMissingFileAndCorruptFile() throws Exception {
        assertTrue(run("pelritix data import everything").contains("Usage: /pelritix data import [all|locations]"));
        assertTrue(run("pelritix data import").contains("vault-export.yml not found."));
        // A list item that cannot be parsed as a vault makes the import fail rather than load
        // nothing.
        Files.writeString(new File(dir, "plugins/Pelritix/vault-export.yml").toPath(), "vaults:\n- not a vault\n");
        assertTrue(run("pelritix data import").contains("Import failed — file corrupt or empty."));
    }

    @Test
    void tabCompletionByPrefix() {
        Command cmd = server.getCommand("pelritix");
        assertEquals(List.of("scan"), complete(cmd, "sc"));
        assertEquals(List.of("radius"), complete(cmd, "scan", "r"));
        assertEquals(List.of("all", "normal", "ominous"), complete(cmd, "delete", ""));
        assertEquals(List.of("all", "locations"), complete(cmd, "data", "import", ""));
        // Where a number is expected, the completion is a placeholder rather than values.
        assertEquals(List.of("<minutes>"), complete(cmd, "interval", "set", ""));
    }

    private List<String> complete(Command cmd, String... args) {
        return cmd.getTabCompleter().onTabComplete(server.getConsole(), cmd, "pelritix", args);
    }

    @Test
    void storedFormatsRoundTripAndOlderLinesAreRead() throws Exception {
        // The world's UID comes from its name, so it is the same after every restart and stored
        // lines still match it.
        String uid = server.getWorld().getUID().toString();
        VaultEntry pipe = VaultEntry.fromStorageString(uid + "|world|1|2|3|WEST|OMINOUS");
        assertEquals(uid + "|world|1|2|3|WEST|OMINOUS", pipe.toStorageString());
        // The older comma format, which gives ominous as true or false before the facing, reads
        // back as the same entry and is written in the pipe format.
        assertEquals(pipe.toStorageString(), VaultEntry.fromStorageString(uid + ",world,1,2,3,true,WEST").toStorageString());
        // The oldest comma format has no world name; the name is filled in from the world's UID.
        assertEquals(uid + "|world|1|2|3|SOUTH|NORMAL",
                VaultEntry.fromStorageString(uid + ",1,2,3,false,SOUTH").toStorageString());
        // UP is not a horizontal facing, so the line is rejected as null.
        assertNull(VaultEntry.fromStorageString(uid + "|world|1|2|3|UP|NORMAL"));

        server.stop(); // a stopping server saves its vaults: edit the file while it is down
        Files.writeString(new File(dir, "plugins/Pelritix/vaults.yml").toPath(),
                "vaults:\n- " + uid + "|world|1|2|3|WEST|OMINOUS\n- broken\n");
        server = new Server(dir);
        // The broken line is counted as corrupt and skipped, while the good line still loads.
        assertTrue(String.join("\n", server.getConsole().messages).contains("Loaded 1 vault(s) (1 corrupt lines skipped)."));
    }
}
