// Stand-in of the Paper server API (org.bukkit.Chunk): a 16x16 column of a world's blocks.
package org.bukkit;

import org.bukkit.block.Block;

public class Chunk {

    private final World world;
    private final int   x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    /** The block at chunk coordinates (0-15, world height, 0-15). */
    public Block getBlock(int bx, int y, int bz) { return new Block(world, x * 16 + bx, y, z * 16 + bz); }

    public boolean unload(boolean save) { return true; }
}
