// Stand-in of the Paper server API (org.bukkit.plugin.java.JavaPlugin): the plug-in's data folder,
// commands, logger and config.yml, handed in by the stand-in server (org.bukkit.Server).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private File                 dataFolder;
    private Map<String, Command> commands;
    private Logger               logger;
    private YamlConfiguration    config;

    /** Called by the server that loads the plug-in, before onEnable. */
    public void init(File dataFolder, Map<String, Command> commands, Logger logger) {
        this.dataFolder = dataFolder;
        this.commands   = commands;
        this.logger     = logger;
    }

    public void onEnable()  { }
    public void onDisable() { }

    public File   getDataFolder() { return dataFolder; }
    public Logger getLogger()     { return logger; }

    /** The command of that name declared in plugin.yml, or null. */
    public Command getCommand(String name) { return commands.get(name); }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
