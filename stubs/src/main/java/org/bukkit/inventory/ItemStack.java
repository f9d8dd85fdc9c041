// Stand-in for the Bukkit API.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta;
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    /**
     * Returns the same meta on each call, so edits show without setItemMeta; Bukkit hands out a
     * copy.
     */
    public ItemMeta getItemMeta() { return meta != null ? meta : (meta = new Meta()); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta; return true; }

    /** One meta for every item; the plugin reads it as a SkullMeta on heads. */
    private static final class Meta implements SkullMeta {
        private String name, owner;
        private List<String> lore;
        public void setDisplayName(String name) { this.name = name; }
        public String getDisplayName() { return name; }
        public boolean hasDisplayName() { return name != null; }
        public void setLore(List<String> lore) { this.lore = lore; }
        public List<String> getLore() { return lore; }
        public boolean setOwner(String owner) { this.owner = owner; return true; }
        public String getOwner() { return owner; }
    }
}
