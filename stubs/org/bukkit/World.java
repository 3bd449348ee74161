// Stand-in of the Paper server API (org.bukkit.World): a world whose blocks, and the vaults' block entities
// (as nested maps of their NBT), are kept in memory.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public class World {

    private static final BlockData AIR = new BlockData(Material.AIR);

    private final String                      name;
    private final UUID                        uid;
    private final NamespacedKey               key;
    private final WorldBorder                 border = new WorldBorder(this);
    private final Map<Location, BlockData>    blocks = new HashMap<>();
    private final Map<Location, Map<String, Object>> blockEntities = new HashMap<>();
    private final Set<List<Integer>>          generatedChunks = new HashSet<>();
    private final List<Player>                players = new ArrayList<>();
    /** Sounds played, as "SOUND x y z", for whoever watches the world. */
    public  final List<String>                sounds  = new ArrayList<>();

    public World(String name, String dimension) {
        this.name = name;
        this.uid  = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.key  = new NamespacedKey("minecraft", dimension);
    }

    public String       getName()         { return name; }
    public UUID         getUID()          { return uid; }
    public NamespacedKey getKey()         { return key; }
    public WorldBorder  getWorldBorder()  { return border; }
    /**
     * Fixed for both worlds here; in the game the nether spans 0 to 256.
     */
    public int          getMinHeight()    { return -64; }
    public int          getMaxHeight()    { return 320; }
    public List<Player> getPlayers()      { return players; }

    /** Completes with the chunk once it is generated, or with null when gen is false and it is not. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        boolean generated = generatedChunks.contains(List.of(x, z));
        // Completes at once here, while Paper loads the chunk off the main thread.
        return CompletableFuture.completedFuture(generated || gen ? new Chunk(this, x, z) : null);
    }

    /**
     * Volume and pitch are ignored here.
     */
    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        sounds.add(sound + " " + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ());
    }

    public BlockData getData(Location blockLoc) { return blocks.getOrDefault(blockLoc, AIR); }

    /** The block entity's NBT at that block; a new one holds nothing, so the game's defaults apply. */
    public Map<String, Object> blockEntity(Location blockLoc) {
        return blockEntities.computeIfAbsent(blockLoc, l -> new HashMap<>());
    }

    public void setData(Location blockLoc, BlockData data) {
        if (getData(blockLoc).getMaterial() != data.getMaterial()) blockEntities.remove(blockLoc);
        generatedChunks.add(List.of(blockLoc.getBlockX() >> 4, blockLoc.getBlockZ() >> 4));
        if (data.getMaterial() == Material.AIR) blocks.remove(blockLoc); else blocks.put(blockLoc, data);
    }
}
