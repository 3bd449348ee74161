// Stand-in of the Paper server API (org.bukkit.Location): a point in a world.
package org.bukkit;

import java.util.Collection;
import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class Location {

    private final World  world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World  getWorld()  { return world; }
    public double getX()      { return x; }
    public double getZ()      { return z; }
    public int    getBlockX() { return (int) Math.floor(x); }
    public int    getBlockY() { return (int) Math.floor(y); }
    public int    getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return new Block(world, getBlockX(), getBlockY(), getBlockZ()); }

    /** Players of this world within the given distance. */
    public Collection<Player> getNearbyPlayers(double radius) {
        return world.getPlayers().stream().filter(p -> {
            Location l = p.getLocation();
            double dx = l.x - x, dy = l.y - y, dz = l.z - z;
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        }).toList();
    }

    /**
     * Coordinates are compared with ==, so 0.0 equals -0.0 and NaN never equals itself, unlike
     * Bukkit, which compares their bit patterns.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Location l && world == l.world && x == l.x && y == l.y && z == l.z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
}
