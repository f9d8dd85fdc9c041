// Stand-in for the Bukkit API.
package org.bukkit;

/**
 * There are only five constants, so valueOf fails for names Bukkit knows.
 */
public enum Material { AIR, DIAMOND, GOLD_INGOT, EMERALD_BLOCK, PLAYER_HEAD }
