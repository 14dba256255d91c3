// Stand-in for the Bukkit server API: a plugin's plugin.yml, parsed with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads a plugin.yml into its name, version, main class, dependencies, description and command
 * labels; unlike Bukkit, which throws InvalidDescriptionException and checks the name's
 * characters, a missing key throws IllegalArgumentException here and no name is checked.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final String description;
    private final List<String> commands = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        Object text = map.get("description");
        description = text == null ? null : text.toString();
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(key -> commands.add(key.toString()));
        }
    }

    // YAML reads "version: 2" as a number, so every scalar is taken as its text.
    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(item -> result.add(item.toString()));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getCommands() {
        return commands;
    }
}
