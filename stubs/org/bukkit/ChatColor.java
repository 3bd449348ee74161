// Stand-in of the Paper server API (org.bukkit.ChatColor): the colours the plug-in uses, as § codes.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GRAY('7'), GREEN('a'), LIGHT_PURPLE('d'), RED('c'), GOLD('6'), YELLOW('e'), WHITE('f'), BOLD('l');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String stripColor(String text) { return text.replaceAll("\u00a7.", ""); }
}
