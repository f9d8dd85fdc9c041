// Stand-in for the Bukkit API.
package org.bukkit;

/**
 * Of Bukkit's colours and formats, only YELLOW is defined here.
 */
public enum ChatColor {
    YELLOW('e');
    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "\u00a7" + code; }
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) if (b[i] == altColorChar && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(b[i + 1])) >= 0) { b[i] = '\u00a7'; b[i + 1] = Character.toLowerCase(b[i + 1]); }
        return new String(b);
    }
}
