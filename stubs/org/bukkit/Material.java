// Stand-in of the Paper server API (org.bukkit.Material): only the blocks the plug-in names.
package org.bukkit;

public enum Material { AIR, VAULT }
