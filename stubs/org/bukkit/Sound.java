// Stand-in of the Paper server API (org.bukkit.Sound): only the sound the plug-in plays.
package org.bukkit;

/**
 * Paper defines many more sounds.
 */
public enum Sound { BLOCK_AMETHYST_BLOCK_CHIME }
