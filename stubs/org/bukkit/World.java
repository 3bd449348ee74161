// Stand-in of the Paper server API (org.bukkit.World): one world whose blocks are kept in memory.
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
    private final WorldBorder                 border = new WorldBorder(this);
    private final Map<Location, BlockData>    blocks = new HashMap<>();
    private final Set<List<Integer>>          generatedChunks = new HashSet<>();
    private final List<Player>                players = new ArrayList<>();
    /** Sounds played, as "SOUND x y z", for whoever watches the world. */
    public  final List<String>                sounds  = new ArrayList<>();

    public World(String name) {
        this.name = name;
        this.uid  = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String       getName()         { return name; }
    public UUID         getUID()          { return uid; }
    public WorldBorder  getWorldBorder()  { return border; }
    public int          getMinHeight()    { return -64; }
    public int          getMaxHeight()    { return 320; }
    public List<Player> getPlayers()      { return players; }

    /** Completes with the chunk once it is generated, or with null when gen is false and it is not. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        boolean generated = generatedChunks.contains(List.of(x, z));
        return CompletableFuture.completedFuture(generated || gen ? new Chunk(this, x, z) : null);
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        sounds.add(sound + " " + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ());
    }

    public BlockData getData(Location blockLoc) { return blocks.getOrDefault(blockLoc, AIR); }

    public void setData(Location blockLoc, BlockData data) {
        generatedChunks.add(List.of(blockLoc.getBlockX() >> 4, blockLoc.getBlockZ() >> 4));
        if (data.getMaterial() == Material.AIR) blocks.remove(blockLoc); else blocks.put(blockLoc, data);
    }
}
