// Stand-in of the Paper server API (org.bukkit.configuration.file.YamlConfiguration): values under dotted
// paths (a.b is key b inside a), read from and written to YAML files by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {

    private Map<String, Object> root = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<String, Object>) map.compute(keys[i],
                    (k, v) -> v instanceof Map ? v : new LinkedHashMap<String, Object>());
        }
        // A null value is stored, where Bukkit removes the key.
        map.put(keys[keys.length - 1], value);
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) return null;
            value = map.get(key);
        }
        return value;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof Map) ? value.toString() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every non-null element becomes a string, nested lists and maps too, where Bukkit keeps
        // only strings and primitive wrappers.
        if (get(path) instanceof List<?> values) for (Object v : values) if (v != null) list.add(v.toString());
        return list;
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(root, out);
        }
    }

    /** Reads the file; one that can't be read or parsed gives an empty configuration, and a log line. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            Object loaded = new Yaml().load(in);
            // A non-map top level silently gives an empty configuration, where Bukkit logs it as
            // invalid.
            if (loaded instanceof Map) cfg.root = (Map<String, Object>) loaded;
        } catch (Exception e) {
            Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
        }
        return cfg;
    }
}
