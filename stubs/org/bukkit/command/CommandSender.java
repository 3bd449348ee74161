// Stand-in of the Paper server API (org.bukkit.command.CommandSender): the console, or a player.
// Messages are printed without their colour codes and kept in order.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class CommandSender {

    public final List<String> messages = new ArrayList<>();

    public void sendMessage(String message) {
        // Colours are stripped here, unlike Paper's senders.
        String text = ChatColor.stripColor(message);
        messages.add(text);
        System.out.println(text);
    }

    /** The console holds every permission. */
    public boolean hasPermission(String permission) { return true; }
}
