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
    static void          setServer(Server s)      { server = s; }

    public static List<World> getWorlds()         { return List.of(server.getWorld()); }
    public static World  getWorld(UUID uid)       { return server.getWorld().getUID().equals(uid) ? server.getWorld() : null; }
    public static World  getWorld(String name)    { return server.getWorld().getName().equals(name) ? server.getWorld() : null; }
    public static CommandSender getConsoleSender() { return server.getConsole(); }
    public static Logger getLogger()              { return Server.logger("Minecraft"); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
