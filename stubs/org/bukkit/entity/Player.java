// Stand-in of the Paper server API (org.bukkit.entity.Player): a player with a place and permissions.
// The block damage it is sent is kept as "x y z progress" lines.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final String      name;
    private final Location    location;
    private final Set<String> permissions;
    public  final List<String> blockDamage = new ArrayList<>();

    public Player(String name, Location location, String... permissions) {
        this.name        = name;
        this.location    = location;
        this.permissions = Set.of(permissions);
    }

    @Override
    public void sendMessage(String message) { super.sendMessage("[to " + name + "] " + message); }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    public World    getWorld()    { return location.getWorld(); }
    public Location getLocation() { return location; }

    public void sendBlockDamage(Location loc, float progress, int sourceId) {
        blockDamage.add(loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ() + " " + progress);
    }
}
