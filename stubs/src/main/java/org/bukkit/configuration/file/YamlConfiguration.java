// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Loads and saves with SnakeYAML; an ItemStack in a list is kept as its type, amount, name and lore. */
public class YamlConfiguration extends FileConfiguration {
    private static final Yaml YAML = new Yaml(block());

    private static DumperOptions block() { DumperOptions o = new DumperOptions(); o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK); return o; }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // A missing file prints a trace and bad YAML throws. Bukkit ignores the first, logs the
        // second and still returns a config.
        try { if (read(YAML.load(Files.readString(file.toPath()))) instanceof Map<?, ?> m) config.root.putAll((Map<String, Object>) m); } catch (IOException e) { e.printStackTrace(); }
        return config;
    }

    @Override
    public void save(File file) throws IOException { Files.writeString(file.toPath(), YAML.dump(write(root))); }

    @SuppressWarnings("unchecked")
    private static Object read(Object o) {
        if (o instanceof Map<?, ?> m) { Map<String, Object> r = new LinkedHashMap<>(); m.forEach((k, v) -> r.put(String.valueOf(k), read(v))); return r; }
        if (!(o instanceof List<?> l)) return o;
        List<Object> r = new ArrayList<>();
        for (Object v : l) {
            // Any map in a list with a text type key is read back as an ItemStack; Bukkit marks
            // serialized objects with a == key instead.
            if (!(v instanceof Map<?, ?> m && m.get("type") instanceof String type)) { r.add(read(v)); continue; }
            ItemStack item = new ItemStack(Material.valueOf(type), ((Number) m.get("amount")).intValue());
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName((String) m.get("name"));
            meta.setLore((List<String>) m.get("lore"));
            item.setItemMeta(meta);
            r.add(item);
        }
        return r;
    }

    private static Object write(Object o) {
        if (o instanceof Map<?, ?> m) { Map<Object, Object> r = new LinkedHashMap<>(); m.forEach((k, v) -> r.put(k, write(v))); return r; }
        if (o instanceof List<?> l) return l.stream().map(YamlConfiguration::write).toList();
        if (!(o instanceof ItemStack item)) return o;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("type", item.getType().name());
        r.put("amount", item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) r.put("name", meta.getDisplayName());
        if (meta.getLore() != null) r.put("lore", meta.getLore());
        return r;
    }
}
