/*
 * Lets players place bounties of money and items on a named player through an 18-slot chest GUI,
 * pays them out to whoever kills that player, and hands expired bounties back to their creators
 * through a claim GUI. Bounties live in bounties.yml under bounties.<target>.<random id>, and
 * returned rewards live in expired.yml under expired.<creator uuid>. A creation session runs from
 * /bounty set through clicks on the gold button (chat money prompt, then the GUI reopens) and the
 * emerald button (confirm). Per-player maps carry the target, money and items between these
 * events, and the close handler reads them with the confirm flag to decide whether to hand items
 * back. A repeating task moves bounties past the configured age into expired.yml, and openGuis
 * ties each player to the inventory opened for them, so same-titled inventories from elsewhere are
 * ignored.
 */
package me.yourname.bountyhunter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance acts as the plugin, the event listener, the command executor and the tab completer,
 * and onEnable registers it in each of these roles.
 */
public final class BountyHunterExpress extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * The file and its loaded tree hold every live bounty; changes are made in memory and reach
     * disk only when saveBounties runs.
     */
    private File bountyFile;
    private FileConfiguration bountyConfig;
    /**
     * Holds rewards returned to creators, keyed by creator UUID, until they open the claim GUI.
     */
    private File expiredFile;
    private FileConfiguration expiredConfig;
    /**
     * Stays null when Vault is absent or has no economy provider; every money step checks for null
     * and then skips the money, leaving items only.
     */
    private Economy econ = null;

    /**
     * The target name typed in /bounty set, held per creator while a session is open; the close
     * handler sends the cancel message only while an entry is present.
     */
    private final Map<UUID, String> activeCreatorsTarget = new HashMap<>();
    // The chat handler may run off the main thread, so what it reads and writes is held in
    // concurrent collections.
    private final Map<UUID, Double> activeCreatorsMoney = new ConcurrentHashMap<>();
    /**
     * Slots 0 to 15 of the creation GUI, captured on the gold click, so that the items survive the
     * close and reopen around the chat prompt.
     */
    private final Map<UUID, List<ItemStack>> activeCreatorsItems = new HashMap<>();
    /**
     * Players whose next chat line is read as a money amount; while a player is in this set,
     * closing the creation GUI keeps their items instead of returning them.
     */
    private final Set<UUID> awaitingChatInput = ConcurrentHashMap.newKeySet();
    /**
     * Set on confirm so the close that follows does not give back items now stored in the bounty;
     * that close always clears it.
     */
    private final Set<UUID> confirmedBounties = new HashSet<>();
    /**
     * The inventory this plugin last opened for each player; click and close handlers act only
     * when the event's inventory is this one.
     */
    private final Map<UUID, Inventory> openGuis = new HashMap<>();
    /**
     * How many stored expired items were placed into the claim GUI when it opened, so the close
     * can tell the shown items from the unshown ones.
     */
    private final Map<UUID, Integer> expiredShown = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the messages and gui lookups
        // below find their keys.
        saveDefaultConfig(); 
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("bounty").setExecutor(this);
        getCommand("bounty").setTabCompleter(this); 
        getCommand("openbounties").setExecutor(this);
        getCommand("openbounties").setTabCompleter(this);
        
        setupEconomy();
        createConfigs();
        // 6000 ticks is 300 seconds at 20 ticks per second, so the expiry check first runs five
        // minutes after enable and then every five minutes, on the main thread like the event
        // handlers that share the configs.
        Bukkit.getScheduler().runTaskTimer(this, this::checkExpiredBounties, 6000L, 6000L);
    }

    private void setupEconomy() {
        // Without Vault, econ stays null and bounties carry items only.
        if (getServer().getPluginManager().getPlugin("Vault") == null) return;
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) econ = rsp.getProvider();
    }

    private void createConfigs() {
        bountyFile = new File(getDataFolder(), "bounties.yml");
        // The parent folder is made first because the data folder may not exist yet; an empty file
        // loads as an empty configuration.
        if (!bountyFile.exists()) { bountyFile.getParentFile().mkdirs(); try { bountyFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); } }
        bountyConfig = YamlConfiguration.loadConfiguration(bountyFile);
        expiredFile = new File(getDataFolder(), "expired.yml");
        // The data folder already exists here, made by saveDefaultConfig or by the bounties step
        // above.
        if (!expiredFile.exists()) { try { expiredFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); } }
        expiredConfig = YamlConfiguration.loadConfiguration(expiredFile);
    }

    /**
     * Save errors are printed rather than thrown, so callers go on with the in-memory state.
     */
    public void saveBounties() { try { bountyConfig.save(bountyFile); } catch (IOException e) { e.printStackTrace(); } }
    public void saveExpired() { try { expiredConfig.save(expiredFile); } catch (IOException e) { e.printStackTrace(); } }
    
    /**
     * Reads messages.<path> and turns & colour codes into chat colours; a missing key gives an
     * empty string rather than null, so the replace calls made on the result never meet null.
     */
    private String msg(String path) {
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages." + path, ""));
    }

    // --- LOGGING ENGINE ---
    private void logAction(String fileName, String message) {
        // The file is opened in append mode and closed on each call, so every line is flushed at
        // once; only opening can throw IOException, because PrintWriter swallows write errors.
        try {
            File logDir = new File(getDataFolder(), "logs");
            if (!logDir.exists()) logDir.mkdirs();
            File logFile = new File(logDir, fileName);
            
            PrintWriter pw = new PrintWriter(new FileWriter(logFile, true));
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            pw.println("[" + timestamp + "] " + message);
            pw.close();
        } catch (IOException e) { 
            e.printStackTrace(); 
        }
    }

    /**
     * Local date plus .log, so the creations, claims and expiries of one day share a file.
     */
    private String getDailyLogName() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
    }

    /**
     * Recording after opening matters: opening closes whatever the player had open, and that close
     * must still find the previous GUI in the map.
     */
    private void showGui(Player player, Inventory gui) {
        player.openInventory(gui);
        openGuis.put(player.getUniqueId(), gui);
    }

    /**
     * True only when the event's inventory is the one recorded for this player, so a chest with
     * the same title from elsewhere triggers nothing.
     */
    private boolean isOwnGui(UUID uuid, Inventory inventory) {
        Inventory tracked = openGuis.get(uuid);
        return tracked != null && tracked.equals(inventory);
    }

    // Names are matched without regard to case: a name gives the key its target is stored under,
    // or itself when there is none.
    private String bountyKey(String name) {
        // With a stored key Steve, a lookup of STEVE returns Steve, so new bounties stack under it
        // and deaths find it; with no bounties section, the name comes back unchanged.
        if (bountyConfig.getConfigurationSection("bounties") != null) for (String key : bountyConfig.getConfigurationSection("bounties").getKeys(false)) if (key.equalsIgnoreCase(name)) return key;
        return name;
    }

    // --- Commands ---
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The admin command opens the bounty list for the online player named in args[0], not for
        // the sender.
        if (command.getName().equalsIgnoreCase("openbounties")) {
            if (!sender.hasPermission("bountyhunter.admin")) { sender.sendMessage(msg("no-permission")); return true; }
            if (args.length < 1) { sender.sendMessage(msg("usage-openbounties")); return true; }
            Player target = Bukkit.getPlayer(args[0]);
            if (target != null && target.isOnline()) openBountyGUI(target);
            else sender.sendMessage(msg("player-not-found"));
            return true;
        }

        // A sender that is not a player falls through to false, which makes Bukkit send the
        // command's usage text.
        if (command.getName().equalsIgnoreCase("bounty") && sender instanceof Player player) {
            if (args.length < 1) { player.sendMessage(msg("usage-bounty")); return true; }
            if (args[0].equalsIgnoreCase("claimexpired")) { openExpiredGUI(player); return true; }
            if (args[0].equalsIgnoreCase("set")) {
                if (args.length < 2) { player.sendMessage(msg("usage-bounty")); return true; }
                String target = args[1];
                if (target.equalsIgnoreCase(player.getName())) { player.sendMessage(msg("cannot-bounty-self")); return true; }
                // The target need not be online or known; any name passes except one containing
                // the path separator, which would split into nested sections when used as a bounty
                // key.
                if (target.isEmpty() || target.indexOf(bountyConfig.options().pathSeparator()) >= 0) { player.sendMessage(msg("player-not-found")); return true; }
                UUID uuid = player.getUniqueId();
                // A money prompt left pending by an earlier creation would make the close handler
                // keep this session's items, so it is dropped, and the items that creation held are
                // handed back before they are replaced.
                if (awaitingChatInput.remove(uuid)) for (ItemStack item : activeCreatorsItems.getOrDefault(uuid, new ArrayList<>())) for (ItemStack leftOver : player.getInventory().addItem(item).values()) player.getWorld().dropItemNaturally(player.getLocation(), leftOver);
                // Starting a session resets money to zero and items to empty, and clears the
                // confirm flag so the next close of the creation GUI counts as a cancel unless the
                // player confirms first.
                activeCreatorsTarget.put(uuid, target);
                activeCreatorsMoney.put(uuid, 0.0);
                activeCreatorsItems.put(uuid, new ArrayList<>());
                confirmedBounties.remove(uuid);
                openCreationGUI(player);
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        if (command.getName().equalsIgnoreCase("bounty")) {
            // The first argument completes subcommands by case-insensitive prefix; for example, cl
            // gives claimexpired.
            if (args.length == 1) { for (String s : Arrays.asList("set", "claimexpired")) if (s.toLowerCase().startsWith(args[0].toLowerCase())) completions.add(s); return completions; }
            // After set, online names are offered except the sender's own, in line with the
            // refusal of self-bounties.
            if (args.length == 2 && args[0].equalsIgnoreCase("set")) { for (Player p : Bukkit.getOnlinePlayers()) if (!(sender instanceof Player pSender && p.getName().equalsIgnoreCase(pSender.getName()))) if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) completions.add(p.getName()); return completions; }
        }
        // Non-admins get an empty list, which means no suggestions rather than the default player
        // names.
        if (command.getName().equalsIgnoreCase("openbounties") && sender.hasPermission("bountyhunter.admin") && args.length == 1) { for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) completions.add(p.getName()); return completions; }
        return completions;
    }

    // --- GUI Handlers ---
    public void openCreationGUI(Player player) {
        // Slots 0 to 15 hold reward items, 16 is the gold money button and 17 the emerald confirm
        // button; a reopened GUI is refilled from the captured items list, which never holds more
        // than 16 items.
        Inventory gui = Bukkit.createInventory(null, 18, ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.creation-title", "Set Bounty Rewards")));
        UUID uuid = player.getUniqueId();
        double currentMoney = activeCreatorsMoney.getOrDefault(uuid, 0.0);
        List<ItemStack> currentItems = activeCreatorsItems.getOrDefault(uuid, new ArrayList<>());
        for (int i = 0; i < Math.min(currentItems.size(), 16); i++) gui.setItem(i, currentItems.get(i));

        ItemStack goldItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta goldMeta = goldItem.getItemMeta();
        goldMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.creation-gold-name", "Add Money")));
        List<String> parsedLore = new ArrayList<>();
        // %money% shows the session amount through String.valueOf, so 250 appears as 250.0.
        for (String line : getConfig().getStringList("gui.creation-gold-lore")) parsedLore.add(ChatColor.translateAlternateColorCodes('&', line.replace("%money%", String.valueOf(currentMoney))));
        goldMeta.setLore(parsedLore);
        goldItem.setItemMeta(goldMeta);
        gui.setItem(16, goldItem);

        ItemStack emeraldItem = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta emeraldMeta = emeraldItem.getItemMeta();
        emeraldMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.creation-confirm-name", "&aConfirm")));
        List<String> parsedConfirmLore = new ArrayList<>();
        for (String line : getConfig().getStringList("gui.creation-confirm-lore")) parsedConfirmLore.add(ChatColor.translateAlternateColorCodes('&', line));
        emeraldMeta.setLore(parsedConfirmLore);
        emeraldItem.setItemMeta(emeraldMeta);
        gui.setItem(17, emeraldItem);

        showGui(player, gui);
    }

    /**
     * One player head per target, with lore summed over all bounty entries stored under that
     * target.
     */
    public void openBountyGUI(Player player) {
        String title = ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.title", "Bounties"));
        // Bukkit accepts chest sizes only as multiples of 9 from 9 to 54, so gui.size must be one
        // of these.
        int size = getConfig().getInt("gui.size", 54);
        Inventory gui = Bukkit.createInventory(null, size, title);
        
        if (bountyConfig.getConfigurationSection("bounties") == null) { showGui(player, gui); return; }
        
        int slot = 0;
        for (String targetName : bountyConfig.getConfigurationSection("bounties").getKeys(false)) {
            // Targets beyond the last slot are not shown.
            if (slot >= size) break;
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwner(targetName);
            meta.setDisplayName(ChatColor.YELLOW + targetName);

            double totalMoney = 0;
            List<ItemStack> allItems = new ArrayList<>();

            if (bountyConfig.getConfigurationSection("bounties." + targetName) != null) {
                for (String bountyUuid : bountyConfig.getConfigurationSection("bounties." + targetName).getKeys(false)) {
                    // Money adds up across entries; entries of 100 and 50 show a total of 150.0.
                    totalMoney += bountyConfig.getDouble("bounties." + targetName + "." + bountyUuid + ".money", 0.0);
                    List<?> items = bountyConfig.getList("bounties." + targetName + "." + bountyUuid + ".items");
                    if (items != null) allItems.addAll((List<ItemStack>) items);
                }
            }

            List<String> finalLore = new ArrayList<>();
            
            // A %money% line appears only when the total is above zero, a %items% line expands
            // into one line per item, and any other line is copied; with the default format, three
            // diamonds without a display name give - DIAMOND x3.
            for (String line : getConfig().getStringList("gui.head-lore-format")) {
                String coloredLine = ChatColor.translateAlternateColorCodes('&', line);
                if (coloredLine.contains("%money%")) {
                    if (totalMoney > 0) finalLore.add(coloredLine.replace("%money%", String.valueOf(totalMoney)));
                } else if (coloredLine.contains("%items%")) {
                    if (!allItems.isEmpty()) {
                        String itemFormat = ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.item-list-format", "- %item_name% x%amount%"));
                        for (ItemStack item : allItems) {
                            String itemName = item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : item.getType().toString();
                            finalLore.add(itemFormat.replace("%item_name%", itemName).replace("%amount%", String.valueOf(item.getAmount())));
                        }
                    }
                } else {
                    finalLore.add(coloredLine);
                }
            }

            meta.setLore(finalLore);
            head.setItemMeta(meta);
            gui.setItem(slot++, head);
        }
        showGui(player, gui);
    }

    public void openExpiredGUI(Player player) {
        // 27 slots, three rows, matching the cap the expiredShown count uses.
        Inventory gui = Bukkit.createInventory(null, 27, ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.expired-title", "Expired Rewards")));
        String uuid = player.getUniqueId().toString();
        // Items are shown in the GUI and written back when it closes. Only the first 27 fit this
        // inventory; how many were shown is kept for the close.
        List<ItemStack> items = (List<ItemStack>) expiredConfig.getList("expired." + uuid + ".items", new ArrayList<>());
        for (int i = 0; i < Math.min(items.size(), 27); i++) gui.setItem(i, items.get(i));
        expiredShown.put(player.getUniqueId(), Math.min(items.size(), 27));
        // Money is paid straight to the player on opening rather than shown in the GUI; the stored
        // amount is zeroed and saved right after the deposit so a reopen does not pay twice, and
        // without econ it stays stored.
        double money = expiredConfig.getDouble("expired." + uuid + ".money", 0.0);
        if (money > 0 && econ != null) {
            econ.depositPlayer(player, money);
            player.sendMessage(msg("expired-claimed-money").replace("%amount%", String.valueOf(money)));
            expiredConfig.set("expired." + uuid + ".money", 0); saveExpired();
        }
        player.sendMessage(msg("expired-gui-open"));
        showGui(player, gui);
    }

    // --- Inventory Events ---
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Titles are rebuilt from the config on each event and must match the view title together
        // with ownership of the inventory.
        String bountyTitle = ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.title", "Bounties"));
        String creationTitle = ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.creation-title", "Set Bounty Rewards"));
        
        boolean ownGui = isOwnGui(event.getWhoClicked().getUniqueId(), event.getInventory());

        // The bounty list is read-only: event.getInventory() is the top inventory for clicks in
        // either half of the view, so every click there is cancelled.
        if (ownGui && event.getView().getTitle().equals(bountyTitle)) { event.setCancelled(true); return; }

        if (ownGui && event.getView().getTitle().equals(creationTitle)) {
            // Raw slots 0 to 17 belong to the 18-slot GUI and higher ones to the player's own
            // inventory; only the two buttons are cancelled, so items can be moved freely into
            // slots 0 to 15.
            int slot = event.getRawSlot();
            Player player = (Player) event.getWhoClicked();
            UUID uuid = player.getUniqueId();

            if (slot == 16) { // GOLD
                event.setCancelled(true);
                // Slots 0 to 15 are captured before closing because the GUI is rebuilt from this
                // list after the chat reply.
                List<ItemStack> newItems = new ArrayList<>();
                for (int i = 0; i < 16; i++) {
                    ItemStack it = event.getInventory().getItem(i);
                    if (it != null && it.getType() != Material.AIR) newItems.add(it);
                }
                activeCreatorsItems.put(uuid, newItems);
                // The player is added to the prompt set before the close, so the close handler
                // keeps the session instead of returning the items and clearing it.
                awaitingChatInput.add(uuid);
                player.closeInventory();
                player.sendMessage(msg("type-money-prompt"));
            } 
            else if (slot == 17) { // EMERALD
                event.setCancelled(true);
                String target = activeCreatorsTarget.get(uuid);
                double money = activeCreatorsMoney.getOrDefault(uuid, 0.0);
                // No stored target means no open session, so the click does nothing more.
                if (target == null) return;
                
                // Items are read from the GUI, not from the captured list, so changes made since
                // the last gold click count.
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < 16; i++) {
                    ItemStack it = event.getInventory().getItem(i);
                    if (it != null && it.getType() != Material.AIR) items.add(it);
                }

                // Confirming with no money and no items ends the session. The stored target is
                // removed first, so the close that follows finds no confirm flag and no stored
                // target: it returns nothing, says nothing more and clears the rest.
                if (money == 0 && items.isEmpty()) { 
                    player.sendMessage(msg("bounty-creation-cancelled")); 
                    activeCreatorsTarget.remove(uuid);
                    player.closeInventory(); 
                    return; 
                }

                // Money is withdrawn before anything is written; when funds are short, the GUI
                // stays open with its items and nothing is stored.
                if (money > 0 && econ != null) {
                    if (econ.has(player, money)) {
                        econ.withdrawPlayer(player, money);
                    } else { 
                        player.sendMessage(msg("not-enough-money")); 
                        return; 
                    }
                }

                // Each bounty gets a random key under its target, so several players can stack
                // bounties on the same target, whatever the case the name was typed in.
                target = bountyKey(target);
                String bountyPath = "bounties." + target + "." + UUID.randomUUID().toString();
                // Zero money or an empty item list leaves that key out; readers fall back to 0.0
                // or a null list.
                if (money > 0) bountyConfig.set(bountyPath + ".money", money);
                if (!items.isEmpty()) bountyConfig.set(bountyPath + ".items", items);
                bountyConfig.set(bountyPath + ".creator", uuid.toString());
                // Epoch milliseconds, later compared by the expiry task against the configured
                // age.
                bountyConfig.set(bountyPath + ".timestamp", System.currentTimeMillis());
                saveBounties();
                
                // LOG THE CREATION
                logAction(getDailyLogName(), "Bounty CREATED: " + player.getName() + " placed bounty on " + target + " (Money: $" + money + ", Items count: " + items.size() + ")");
                
                Bukkit.broadcastMessage(msg("bounty-set-broadcast").replace("%target%", target));
                
                // The confirm flag is set before closing so that the close handler keeps the
                // items, which now belong to the bounty, and only clears the flag.
                confirmedBounties.add(uuid); 
                activeCreatorsTarget.remove(uuid); 
                activeCreatorsMoney.remove(uuid); 
                activeCreatorsItems.remove(uuid);
                player.closeInventory();
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        String expiredTitle = ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.expired-title", "Expired Rewards"));
        String creationTitle = ChatColor.translateAlternateColorCodes('&', getConfig().getString("gui.creation-title", "Set Bounty Rewards"));

        if (!(event.getPlayer() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        boolean ownGui = isOwnGui(uuid, event.getInventory());
        // The entry is removed on every close of one of these GUIs, so a later inventory with the
        // same title cannot match it.
        if (ownGui) openGuis.remove(uuid);
        
        // Whatever the player left in the expired GUI replaces the stored items it showed. Taken
        // items are therefore gone from storage; those that did not fit and those that expired
        // while it was open stay stored after them.
        if (ownGui && event.getView().getTitle().equals(expiredTitle)) {
            List<ItemStack> rem = new ArrayList<>();
            for (ItemStack it : event.getInventory().getContents()) if (it != null && it.getType() != Material.AIR) rem.add(it);
            List<ItemStack> stored = (List<ItemStack>) expiredConfig.getList("expired." + uuid.toString() + ".items", new ArrayList<>());
            // With 30 stored items, 27 shown and 5 taken, the 22 left in the GUI are followed by
            // stored items 27 to 29, giving 25 in total; items appended while the GUI was open
            // also land after the shown part.
            rem.addAll(stored.subList(Math.min(expiredShown.getOrDefault(uuid, 0), stored.size()), stored.size()));
            expiredConfig.set("expired." + uuid.toString() + ".items", rem); saveExpired();
        } else if (ownGui && event.getView().getTitle().equals(creationTitle)) {
            // Closing for the money prompt leaves the session untouched; the chat handler reopens
            // the GUI from the captured list.
            if (awaitingChatInput.contains(uuid)) return;

            // An unconfirmed close means a cancel or walking away: the items in slots 0 to 15 go
            // back to the player's inventory, and whatever does not fit drops at their feet.
            if (!confirmedBounties.contains(uuid)) {
                List<ItemStack> itemsToReturn = new ArrayList<>();
                for (int i = 0; i < 16; i++) {
                    ItemStack it = event.getInventory().getItem(i);
                    if (it != null && it.getType() != Material.AIR) itemsToReturn.add(it);
                }
                for (ItemStack item : itemsToReturn) {
                    for (ItemStack leftOver : player.getInventory().addItem(item).values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftOver);
                    }
                }
                // The message goes out only while a target is stored; the empty-confirm path has
                // already removed it and sent its own message.
                if (activeCreatorsTarget.containsKey(uuid)) player.sendMessage(msg("bounty-creation-cancelled"));
                activeCreatorsTarget.remove(uuid); 
                activeCreatorsMoney.remove(uuid); 
                activeCreatorsItems.remove(uuid);
            }
            confirmedBounties.remove(uuid);
        }
    }

    // --- Chat & Kills ---
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The line is cancelled so the amount never appears in public chat, and the player leaves
        // the prompt set before the message is read, so only one line is taken.
        if (awaitingChatInput.contains(uuid)) {
            event.setCancelled(true);
            awaitingChatInput.remove(uuid);
            String message = event.getMessage();
            // cancel ends only the prompt: the money and items already set stay, and the GUI
            // reopens.
            if (message.equalsIgnoreCase("cancel")) {
                player.sendMessage(msg("bounty-creation-cancelled"));
                Bukkit.getScheduler().runTask(this, () -> openCreationGUI(player));
                return;
            }
            try {
                // Text such as 12.5 parses to 12.5; a negative amount is refused, and a valid one
                // replaces the previous amount instead of adding to it.
                double amount = Double.parseDouble(message);
                if (amount < 0) { player.sendMessage(msg("invalid-money-amount")); }
                else { 
                    activeCreatorsMoney.put(uuid, amount); 
                    player.sendMessage(msg("money-added-success").replace("%amount%", String.valueOf(amount)));
                }
            } catch (NumberFormatException e) { player.sendMessage(msg("invalid-money-amount")); }
            // Inventories must be opened on the main thread, so the reopen is scheduled for the
            // next tick whatever the outcome.
            Bukkit.getScheduler().runTask(this, () -> openCreationGUI(player));
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // getKiller is null for deaths not caused by a player, and such deaths leave bounties in
        // place.
        Player killer = victim.getKiller();

        if (killer != null) {
            // The case-insensitive lookup finds the stored key even when the victim's name is
            // cased differently.
            String victimName = bountyKey(victim.getName());
            if (bountyConfig.contains("bounties." + victimName)) {
                
                // ANTI-BYPASS CHECK: SAME IP DETECTION
                String killerIP = killer.getAddress().getAddress().getHostAddress();
                String victimIP = victim.getAddress().getAddress().getHostAddress();
                if (killerIP.equalsIgnoreCase(victimIP)) {
                    logAction("cheaters.log", "⚠ SUSPECTED BYPASS (SAME IP): " + killer.getName() + " killed " + victimName + " and claimed their bounty. (IP: " + killerIP + ") STAFF REVIEW REQUIRED!");
                }

                boolean claimed = false;
                double totalMoney = 0;
                
                // Each entry pays its money, only when econ is present, and its items, with
                // overflow dropped at the killer's feet; entries of 100 and 50 deposit 150 and log
                // a total of 150.0.
                for (String bountyUuid : bountyConfig.getConfigurationSection("bounties." + victimName).getKeys(false)) {
                    double money = bountyConfig.getDouble("bounties." + victimName + "." + bountyUuid + ".money", 0.0);
                    if (money > 0 && econ != null) {
                        econ.depositPlayer(killer, money); claimed = true; totalMoney += money;
                    }
                    List<?> items = bountyConfig.getList("bounties." + victimName + "." + bountyUuid + ".items");
                    if (items != null && !items.isEmpty()) {
                        for (ItemStack item : (List<ItemStack>) items) {
                            for (ItemStack leftOver : killer.getInventory().addItem(item).values()) {
                                killer.getWorld().dropItemNaturally(killer.getLocation(), leftOver);
                            }
                        }
                        claimed = true;
                    }
                }

                if (claimed) {
                    logAction(getDailyLogName(), "Bounty CLAIMED: " + killer.getName() + " killed " + victimName + " (Money: $" + totalMoney + ")");
                    Bukkit.broadcastMessage(msg("bounty-claimed-broadcast").replace("%killer%", killer.getName()).replace("%target%", victimName));
                }
                
                // The whole target section is removed after the loop, whether or not anything was
                // paid out.
                bountyConfig.set("bounties." + victimName, null);
                saveBounties();
            }
        }
    }

    // --- Expiration Engine ---
    private void checkExpiredBounties() {
        if (bountyConfig.getConfigurationSection("bounties") == null) return;
        // Hours become milliseconds in long arithmetic; the default of 24 gives 86,400,000.
        long expirationMillis = getConfig().getLong("expiration.time-hours", 24) * 60 * 60 * 1000;
        long currentTime = System.currentTimeMillis();

        for (String target : bountyConfig.getConfigurationSection("bounties").getKeys(false)) {
            if (bountyConfig.getConfigurationSection("bounties." + target) == null) continue;
            for (String bountyUuid : bountyConfig.getConfigurationSection("bounties." + target).getKeys(false)) {
                // A missing timestamp reads as 0, so such an entry counts as expired on the first
                // run.
                long timestamp = bountyConfig.getLong("bounties." + target + "." + bountyUuid + ".timestamp");
                if (currentTime - timestamp >= expirationMillis) {
                    String creatorUuid = bountyConfig.getString("bounties." + target + "." + bountyUuid + ".creator");
                    double money = bountyConfig.getDouble("bounties." + target + "." + bountyUuid + ".money", 0.0);
                    List<?> items = bountyConfig.getList("bounties." + target + "." + bountyUuid + ".items");
                    // Without a creator UUID, the rewards are not moved to expired.yml, but the
                    // entry is still removed.
                    if (creatorUuid != null) {
                        if (money > 0) {
                            // Money adds to any amount still waiting for the creator, and items
                            // are appended after any still unclaimed.
                            double currentExp = expiredConfig.getDouble("expired." + creatorUuid + ".money", 0.0);
                            expiredConfig.set("expired." + creatorUuid + ".money", currentExp + money);
                        }
                        if (items != null && !items.isEmpty()) {
                            List<ItemStack> currentExp = (List<ItemStack>) expiredConfig.getList("expired." + creatorUuid + ".items", new ArrayList<>());
                            currentExp.addAll((List<ItemStack>) items);
                            expiredConfig.set("expired." + creatorUuid + ".items", currentExp);
                        }
                        saveExpired();
                        logAction(getDailyLogName(), "Bounty EXPIRED: Bounty on " + target + " expired. Returned to UUID " + creatorUuid);
                    }
                    bountyConfig.set("bounties." + target + "." + bountyUuid, null);
                }
            }
            // A target left with no entries is removed so that the bounty list shows no empty head
            // for it.
            if (bountyConfig.getConfigurationSection("bounties." + target).getKeys(false).isEmpty()) bountyConfig.set("bounties." + target, null);
        }
        // bounties.yml is saved once per run after all removals, even when nothing expired.
        saveBounties();
    }
}
