// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Declares only a few of Bukkit's Player methods.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getName();
    boolean isOnline();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    PlayerInventory getInventory();
    World getWorld();
    Location getLocation();
    Player getKiller();
    InetSocketAddress getAddress();
}
