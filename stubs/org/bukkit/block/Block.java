// Stand-in of the Paper server API (org.bukkit.block.Block): one position of a world's in-memory blocks.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Vault;

public class Block {

    private final Location location;

    public Block(World world, int x, int y, int z) { this.location = new Location(world, x, y, z); }

    public Location getLocation() { return location; }

    public Material getType() { return getBlockData().getMaterial(); }

    /** A copy of the block's data, as on a real server. */
    public BlockData getBlockData() { return location.getWorld().getData(location).clone(); }

    public void setType(Material type, boolean applyPhysics) {
        setBlockData(type == Material.VAULT ? new Vault() : new BlockData(type), applyPhysics);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) { location.getWorld().setData(location, data.clone()); }
}
