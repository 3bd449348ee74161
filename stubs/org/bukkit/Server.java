// Stand-in of the Minecraft (Paper) server, the host program, which can't be had here. It loads the plug-in
// named by plugin.yml, enables it, and runs a main loop of 20 ticks a second: each tick runs the scheduler's
// due tasks, then the console lines read from standard input. Two worlds, "world" (the overworld) and
// "world_nether", kept in memory.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Vault;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit, where Server is an interface that the host implements and plug-ins never
 * construct, this class itself reads plugin.yml from the classpath, creates the main class by
 * reflection, registers its commands and aliases, and enables it.
 */
public class Server {

    private static final Pattern VAULT = Pattern.compile("vault\\[facing=(\\w+),ominous=(true|false)]");

    private final List<World>          worlds   = List.of(new World("world", "overworld"), new World("world_nether", "the_nether"));
    private final CommandSender        console  = new CommandSender();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<BukkitRunnable> tasks    = new ArrayList<>();
    private final JavaPlugin           plugin;
    private long                       currentTick;
    private boolean                    running  = true;

    /** Loads the plug-in from plugin.yml with its data folder under serverFolder/plugins, and enables it. */
    @SuppressWarnings("unchecked")
    public Server(File serverFolder) throws IOException, ReflectiveOperationException {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();

        Map<String, Command> declared = new HashMap<>();
        var commandSection = (Map<String, Map<String, Object>>) description.get("commands");
        commandSection.forEach((commandName, section) -> {
            Command command = new Command();
            declared.put(commandName, command);
            commands.put(commandName, command);
            for (Object alias : (List<Object>) section.getOrDefault("aliases", List.of())) commands.put(alias.toString(), command);
        });
        plugin.init(new File(serverFolder, "plugins/" + name), declared, logger(name));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // the end of input stops the server, as below
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            server.tick();
            for (String line; server.running && (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                try {
                    server.dispatchCommand(server.console, line);
                } catch (RuntimeException e) {
                    server.console.sendMessage("An error occurred running '" + line + "': " + e);
                }
            }
            Thread.sleep(50);
        }
    }

    public World         getWorld()       { return worlds.get(0); }
    public List<World>   getWorlds()      { return worlds; }
    public CommandSender getConsole()     { return console; }
    public long          getCurrentTick() { return currentTick; }
    public void          schedule(BukkitRunnable task) { tasks.add(task); }

    /** The plug-in's command of that name or alias, or null. */
    public Command getCommand(String label) { return commands.get(label); }

    /** One tick: runs every task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (!task.runIfDue(currentTick)) tasks.remove(task);
        }
    }

    /** Runs a command line as the sender: the plug-in's commands, and the few the server itself knows. */
    public boolean dispatchCommand(CommandSender sender, String line) { return dispatch(sender, line, getWorld()); }

    private boolean dispatch(CommandSender sender, String line, World world) {
        String[] words = line.trim().split("\\s+");
        String   label = words[0].toLowerCase();
        Command  command = commands.get(label);
        if (command != null) {
            return command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
        }
        // Only execute in, setblock, worldborder set, data merge block and stop are known here,
        // where a vanilla server has many more commands and forms; any other word gets the
        // unknown-command reply.
        switch (label) {
            case "execute" -> {
                if (!words[1].equals("in") || !words[3].equals("run")) throw new IllegalArgumentException("execute in <dimension> run <command>");
                World in = worlds.stream().filter(w -> w.getKey().toString().equals(words[2])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown dimension " + words[2]));
                return dispatch(sender, String.join(" ", Arrays.copyOfRange(words, 4, words.length)), in);
            }
            case "setblock" -> {
                blockAt(world, words, 1).setBlockData(parseBlock(words[4]), false);
                sender.sendMessage("Changed the block at " + words[1] + ", " + words[2] + ", " + words[3]);
            }
            case "worldborder" -> {
                if (!words[1].equals("set")) throw new IllegalArgumentException("worldborder set <size>");
                world.getWorldBorder().setSize(Double.parseDouble(words[2]));
                sender.sendMessage("Set the world border to " + words[2] + " block(s) wide");
            }
            case "data" -> {
                if (!words[1].equals("merge") || !words[2].equals("block")) throw new IllegalArgumentException("data merge block x y z {...}");
                Block block = blockAt(world, words, 3);
                if (block.getType() != Material.VAULT) {
                    sender.sendMessage("The target block is not a block entity");
                    return false;
                }
                // The tag's SNBT read as YAML: a space after each key's colon
                String tag = String.join(" ", Arrays.copyOfRange(words, 6, words.length)).replaceAll("([{,])(\\w+):", "$1$2: ");
                merge(world.blockEntity(block.getLocation()), new Yaml().load(tag));
                sender.sendMessage("Modified block data of " + words[3] + ", " + words[4] + ", " + words[5]);
            }
            case "stop" -> stop();
            default -> {
                sender.sendMessage("Unknown command. Type \"help\" for help.");
                return false;
            }
        }
        return true;
    }

    /** Disables the plug-in and ends the main loop. */
    public void stop() {
        if (!running) return;
        running = false;
        plugin.onDisable();
    }

    /** Merges the tag into the NBT, compounds into compounds, as data merge does. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> nbt, Map<String, Object> tag) {
        tag.forEach((key, value) -> {
            if (value instanceof Map && nbt.get(key) instanceof Map) merge((Map<String, Object>) nbt.get(key), (Map<String, Object>) value);
            else nbt.put(key, value);
        });
    }

    private static Block blockAt(World world, String[] words, int from) {
        return new Block(world, Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static BlockData parseBlock(String spec) {
        if (spec.equals("air")) return new BlockData(Material.AIR);
        Matcher m = VAULT.matcher(spec);
        if (!m.matches()) throw new IllegalArgumentException("Unknown block " + spec);
        Vault vault = new Vault();
        vault.setFacing(BlockFace.valueOf(m.group(1).toUpperCase()));
        vault.setOminous(Boolean.parseBoolean(m.group(2)));
        return vault;
    }

    /** A logger whose lines go to the console. */
    static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        if (logger.getHandlers().length == 0) {
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                // Unlike a Bukkit plug-in logger, which prefixes the plug-in's name, each record
                // goes to the console sender as [LEVEL] message.
                @Override public void publish(LogRecord r) { Bukkit.getConsoleSender().sendMessage("[" + r.getLevel() + "] " + r.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
        }
        return logger;
    }
}
