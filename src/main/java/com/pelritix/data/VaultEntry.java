/*
 * Immutable record of one vault block: the world's UUID and name, the block coordinates, the
 * ominous flag and the facing. It writes itself to a single text line and parses it back. Parsing
 * accepts the pipe-separated form that it writes, plus two comma-separated forms. Equality and
 * hashing use only the world UUID and the coordinates, so two entries at the same block match
 * whatever their type, facing or stored world name.
 */
package com.pelritix.data;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

public class VaultEntry {

    private final UUID       worldUid;
    private final String     worldName;
    private final int        x, y, z;
    private final boolean    ominous;
    private final BlockFace  facing;

    /**
     * Copies the world and block coordinates out of the location; loc.getWorld() must not be null,
     * or this throws a NullPointerException.
     */
    public VaultEntry(Location loc, boolean ominous, BlockFace facing) {
        this.worldUid  = loc.getWorld().getUID();
        this.worldName = loc.getWorld().getName();
        this.x         = loc.getBlockX();
        this.y         = loc.getBlockY();
        this.z         = loc.getBlockZ();
        this.ominous   = ominous;
        this.facing    = facing;
    }

    public VaultEntry(UUID worldUid, String worldName,
                      int x, int y, int z,
                      boolean ominous, BlockFace facing) {
        this.worldUid  = worldUid;
        // A null name becomes "unknown", so the storage line and toString never contain the word
        // null for it.
        this.worldName = worldName != null ? worldName : "unknown";
        this.x         = x;
        this.y         = y;
        this.z         = z;
        this.ominous   = ominous;
        this.facing    = facing;
    }

    /**
     * Looks the world up by UUID first and falls back to the stored name, so the entry still
     * resolves when only the name matches a loaded world; returns null when neither matches.
     */
    public Location getLocation() {
        World world = Bukkit.getWorld(worldUid);
        if (world == null) world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        return new Location(world, x, y, z);
    }

    public UUID      getWorldUid()  { return worldUid;  }
    public String    getWorldName() { return worldName; }
    public int       getX()         { return x;         }
    public int       getY()         { return y;         }
    public int       getZ()         { return z;         }
    public boolean   isOminous()    { return ominous;   }
    public BlockFace getFacing()    { return facing;    }
    public String    getType()      { return ominous ? "OMINOUS" : "NORMAL"; }

    /**
     * Both the loot table and the key item are namespaced Minecraft identifiers, chosen by the
     * ominous flag alone.
     */
    public String getLootTable() {
        return ominous
                ? "minecraft:chests/trial_chambers/reward_ominous"
                : "minecraft:chests/trial_chambers/reward";
    }

    public String getKeyItem() {
        return ominous ? "minecraft:ominous_trial_key" : "minecraft:trial_key";
    }

    /**
     * Writes seven pipe-separated fields, for example <uuid>|world|10|-40|20|NORTH|OMINOUS; the
     * first branch of fromStorageString reads this form back.
     */
    public String toStorageString() {
        return worldUid + "|" + worldName + "|" + x + "|" + y + "|" + z
                + "|" + facing.name() + "|" + getType();
    }

    public static VaultEntry fromStorageString(String s) {
        if (s == null || s.isBlank()) return null;

        try {
            // A limit of 7 keeps any further pipes inside the last field; exactly seven parts
            // selects the pipe form.
            String[] p = s.split("\\|", 7);
            if (p.length == 7) {
                UUID       uid   = UUID.fromString(p[0]);
                String     wName = p[1];
                int        x     = Integer.parseInt(p[2]);
                int        y     = Integer.parseInt(p[3]);
                int        z     = Integer.parseInt(p[4]);
                BlockFace  face  = BlockFace.valueOf(p[5]);
                // Any value other than OMINOUS, ignoring case, reads as a normal vault.
                boolean    om    = p[6].equalsIgnoreCase("OMINOUS");
                return new VaultEntry(uid, wName, x, y, z, om, face);
            }

            // Otherwise the comma form applies: six fields leave out the world name, seven put it
            // after the UUID, and fewer than six cannot be parsed.
            String[] c = s.split(",", 7);
            if (c.length < 6) return null;

            UUID      uid; String wName; int x, y, z; boolean om; BlockFace face;
            if (c.length == 6) {
                uid   = UUID.fromString(c[0]);
                x     = Integer.parseInt(c[1]); y = Integer.parseInt(c[2]); z = Integer.parseInt(c[3]);
                om    = Boolean.parseBoolean(c[4]);
                face  = BlockFace.valueOf(c[5]);
                // The name can only be filled in if that world is loaded now; otherwise it becomes
                // "unknown".
                wName = resolveWorldName(uid);
            } else {
                uid   = UUID.fromString(c[0]); wName = c[1];
                x     = Integer.parseInt(c[2]); y = Integer.parseInt(c[3]); z = Integer.parseInt(c[4]);
                om    = Boolean.parseBoolean(c[5]);
                face  = BlockFace.valueOf(c[6]);
            }
            return new VaultEntry(uid, wName, x, y, z, om, face);
        } catch (Exception e) {
            return null;
        }
    }

    private static String resolveWorldName(UUID uid) {
        World w = Bukkit.getWorld(uid);
        return w != null ? w.getName() : "unknown";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the world UUID and the coordinates count, which matches hashCode; the ominous flag,
        // facing and world name are ignored.
        if (!(o instanceof VaultEntry v)) return false;
        return x == v.x && y == v.y && z == v.z && worldUid.equals(v.worldUid);
    }

    @Override
    public int hashCode() {
        int result = worldUid.hashCode();
        result = 31 * result + x;
        result = 31 * result + y;
        result = 31 * result + z;
        return result;
    }

    @Override
    public String toString() {
        return String.format("[%s] %s x=%d y=%d z=%d facing=%s",
                getType(), worldName, x, y, z, facing.name());
    }
}
