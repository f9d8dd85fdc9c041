// Stand-in for the Bukkit API.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {
    boolean setOwner(String owner);
    String getOwner();
}
