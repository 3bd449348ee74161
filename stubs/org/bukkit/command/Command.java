// Stand-in of the Paper server API (org.bukkit.command.Command and PluginCommand): a command declared
// in plugin.yml, with the executor and tab completer the plug-in sets on it.
package org.bukkit.command;

public class Command {

    private CommandExecutor executor;
    private TabCompleter    tabCompleter;

    public CommandExecutor getExecutor()                    { return executor; }
    public void            setExecutor(CommandExecutor e)   { this.executor = e; }
    public TabCompleter    getTabCompleter()                { return tabCompleter; }
    public void            setTabCompleter(TabCompleter t)  { this.tabCompleter = t; }
}
