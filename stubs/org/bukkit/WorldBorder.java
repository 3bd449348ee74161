// Stand-in of the Paper server API (org.bukkit.WorldBorder): a square border around a centre.
package org.bukkit;

public class WorldBorder {

    private final Location center;
    private double size = 59_999_968;

    public WorldBorder(World world) { this.center = new Location(world, 0, 0, 0); }

    public Location getCenter()        { return center; }
    public double   getSize()          { return size; }
    public void     setSize(double s)  { this.size = s; }
}
