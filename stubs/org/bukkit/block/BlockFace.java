// Stand-in of the Paper server API (org.bukkit.block.BlockFace): the four horizontal faces.
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST }
