// Stand-in of the Paper server API (org.bukkit.Bukkit): static access to the running stand-in server.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

public final class Bukkit {

    private static Server server;

    private Bukkit() { }

    public static Server getServer()              { return server; }
    /**
     * Replaces any server already set, unlike Bukkit, whose setServer throws once a server is set.
     */
    static void          setServer(Server s)      { server = s; }

    public static List<World> getWorlds()         { return server.getWorlds(); }
    public static World  getWorld(UUID uid)       { return getWorlds().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null); }
    public static World  getWorld(String name)    { return getWorlds().stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    public static CommandSender getConsoleSender() { return server.getConsole(); }
    public static Logger getLogger()              { return Server.logger("Minecraft"); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
