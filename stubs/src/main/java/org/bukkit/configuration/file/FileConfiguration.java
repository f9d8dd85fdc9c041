// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;

/** Nested maps, walked by paths of '.'-separated keys. */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();

    public Object get(String path) {
        Object o = root;
        for (String key : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(key) : null;
        return o;
    }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object o = get(path); return o != null ? o.toString() : def; }
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every element becomes text, maps and nulls included; Bukkit keeps only strings and boxed
        // primitives.
        if (get(path) instanceof List<?> l) for (Object o : l) list.add(String.valueOf(o));
        return list;
    }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public List<?> getList(String path) { return getList(path, null); }
    public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }
    public boolean contains(String path) { return get(path) != null; }
    /** The keys come as a new set each call, in file order. */
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> m ? deep -> new LinkedHashSet<>(m.keySet().stream().map(String::valueOf).toList()) : null; }
    /** A null value deletes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(m.get(keys[i]) instanceof Map)) { if (value == null) return; m.put(keys[i], new LinkedHashMap<String, Object>()); }
            m = (Map<String, Object>) m.get(keys[i]);
        }
        if (value == null) m.remove(keys[keys.length - 1]); else m.put(keys[keys.length - 1], value);
    }
    public FileConfigurationOptions options() { return new FileConfigurationOptions(); }
    public abstract void save(File file) throws IOException;
}
