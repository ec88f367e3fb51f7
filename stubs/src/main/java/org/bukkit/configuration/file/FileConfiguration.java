// Stand-in for Paper's FileConfiguration: dotted paths into YAML read by SnakeYAML.
package org.bukkit.configuration.file;

import java.util.*;

public record FileConfiguration(Map<?, ?> root) {

    private Object get(String path) {
        Object value = root;
        // Numeric YAML keys never match here; Bukkit stores every key as a string.
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value;
    }

    public String getString(String path, String def) {
        return Objects.toString(get(path), def);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }
}
