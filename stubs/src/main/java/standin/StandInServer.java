// Stand-in for a Minecraft server (a host program, not rebuilt): loads the plugin from plugin.yml as a
// server does, stands in for Vault and an economy, and is driven by console lines (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, Economy {
    private final File root;
    private final boolean vault;
    private final PrintStream out;
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<OfflinePlayer, Double> balances = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { out.println("[console] " + message); }
        public boolean hasPermission(String name) { return true; }
    };

    /** Keeps the plugin's data under root/plugins; without vault, neither Vault nor an economy is there. */
    public StandInServer(File root, boolean vault, PrintStream out) { this.root = root; this.vault = vault; this.out = out; }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("server"), !Arrays.asList(args).contains("novault"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) try { server.line(line); } catch (RuntimeException e) { System.out.println("[error] " + e); }
    }

    @SuppressWarnings("unchecked")
    public void start() throws ReflectiveOperationException {
        Bukkit.setServer(this);
        Map<String, Object> yml = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        ((Map<String, Map<String, String>>) yml.get("commands")).forEach((name, c) -> commands.put(name, new PluginCommand(name, c.get("usage"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + yml.get("name")));
        plugin.onEnable();
    }

    /** One console line; the tasks handed to runTask run once it is done. */
    public void line(String line) {
        String[] a = line.trim().split(" +");
        OnlinePlayer p = a.length > 1 ? players.get(a[1]) : null;
        switch (a[0]) {
            case "" -> {}
            case "join" -> players.put(a[1], new OnlinePlayer(a[1], a.length > 2 ? a[2] : "127.0.0.1"));
            case "op" -> p.op = true;
            case "give" -> p.inventory.addItem(new ItemStack(Material.valueOf(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "money" -> { if (a.length > 2) balances.put(p, Double.parseDouble(a[2])); out.println("[money] " + p.name + ": " + balances.getOrDefault(p, 0.0)); }
            case "chat" -> p.chat(line.trim().split(" +", 3)[2]);
            case "click" -> p.click(Integer.parseInt(a[2]));
            case "close" -> p.closeInventory();
            case "kill" -> { p.killer = a.length > 2 ? players.get(a[2]) : null; fire(new PlayerDeathEvent(p)); }
            case "tick" -> { for (long n = Long.parseLong(a[1]); n > 0; n--) { now++; runDue(); } }
            case "look" -> p.look();
            case "tab" -> { String[] w = line.split(" ", 3)[2].replaceFirst("^/", "").split(" ", -1); out.println("[tab] " + commands.get(w[0]).tabComplete(p, w[0], Arrays.copyOfRange(w, 1, w.length))); }
            default -> command(console, line.trim());
        }
        runDue();
    }

    private void command(CommandSender sender, String line) {
        String[] w = line.split(" +");
        PluginCommand c = commands.get(w[0].toLowerCase());
        if (c == null) sender.sendMessage("Unknown command: " + w[0]); else c.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    private void fire(Object event) {
        // A handler's exception is rethrown and stops the remaining handlers; Bukkit logs it and
        // goes on to the other handlers.
        handlers.forEach((m, l) -> { if (m.getParameterTypes()[0].isInstance(event)) try { m.invoke(l, event); } catch (ReflectiveOperationException e) { throw new RuntimeException(e.getCause()); } });
    }

    private void runDue() {
        for (Task t; (t = tasks.stream().filter(x -> x.due <= now).findFirst().orElse(null)) != null; ) {
            if (t.period > 0) t.due += t.period; else tasks.remove(t);
            t.task.run();
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta m = item.getItemMeta();
        return item.getType() + " x" + item.getAmount() + (m.hasDisplayName() ? " \"" + m.getDisplayName() + "\"" : "") + (m.getLore() != null ? " " + m.getLore() : "")
            + (m instanceof SkullMeta s && s.getOwner() != null ? " head of " + s.getOwner() : "");
    }

    /**
     * Exact, case-sensitive name lookup; Bukkit's getPlayer also matches case-insensitively and by
     * name prefix.
     */
    public Player getPlayer(String name) { return players.get(name); }
    public Collection<? extends Player> getOnlinePlayers() { return players.values(); }
    /**
     * The holder is dropped and any size is accepted; Bukkit keeps the holder and requires a
     * multiple of 9.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inv(size, title); }
    public BukkitScheduler getScheduler() { return this; }
    public int broadcastMessage(String message) { out.println("[broadcast] " + message); return players.size(); }
    public PluginManager getPluginManager() { return this; }
    public ServicesManager getServicesManager() { return this; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    /**
     * Only public methods are found. A second listener of the same class replaces the first,
     * because equal Method keys collide. Bukkit also registers private handlers and keeps every
     * listener.
     */
    public void registerEvents(Listener listener, Plugin plugin) { for (Method m : listener.getClass().getMethods()) if (m.isAnnotationPresent(EventHandler.class)) handlers.put(m, listener); }
    public Plugin getPlugin(String name) { return vault && name.equals("Vault") ? new Plugin() {} : null; }
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return vault && service == Economy.class ? new RegisteredServiceProvider<>(service.cast(this)) : null; }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { Task t = new Task(task, now + delay, period); tasks.add(t); return t; }
    /**
     * Runs before the current console line or tick ends, with no tick passing; Bukkit runs it on
     * the next tick.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, 0); }
    public boolean has(OfflinePlayer player, double amount) { return balances.getOrDefault(player, 0.0) >= amount; }
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { balances.merge(player, -amount, Double::sum); return new EconomyResponse(); }
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { balances.merge(player, amount, Double::sum); return new EconomyResponse(); }

    private static final class Task implements BukkitTask {
        final Runnable task;
        final long period;
        long due;
        Task(Runnable task, long due, long period) { this.task = task; this.due = due; this.period = period; }
    }

    /** A chest or a player's inventory; addItem puts each stack in the first free slot. */
    private static final class Inv implements PlayerInventory {
        final ItemStack[] items;
        final String title;
        Inv(int size, String title) { items = new ItemStack[size]; this.title = title; }
        public void setItem(int index, ItemStack item) { items[index] = item; }
        public ItemStack getItem(int index) { return items[index]; }
        public ItemStack[] getContents() { return items.clone(); }
        public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            // Each stack goes whole into the first empty slot and is never merged with similar
            // stacks, so 36 single diamonds fill all 36 slots; Bukkit would stack them.
            for (int k = 0; k < add.length; k++) { int i = Arrays.asList(items).indexOf(null); if (i < 0) left.put(k, add[k]); else items[i] = add[k]; }
            return left;
        }
        void print(PrintStream out, int firstSlot) { for (int i = 0; i < items.length; i++) if (items[i] != null) out.println("  " + (firstSlot + i) + ": " + describe(items[i])); }
    }

    private final class OnlinePlayer implements Player {
        final String name;
        final InetSocketAddress address;
        final Inv inventory = new Inv(36, null);
        InventoryView view;
        OnlinePlayer killer;
        boolean op;
        OnlinePlayer(String name, String ip) { this.name = name; address = new InetSocketAddress(ip, 25565); }

        public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
        public String getName() { return name; }
        public boolean isOnline() { return true; }
        public void sendMessage(String message) { out.println("[" + name + "] " + message); }
        /**
         * Every permission follows the op flag; Bukkit checks each permission node and its
         * default.
         */
        public boolean hasPermission(String perm) { return op; }
        public PlayerInventory getInventory() { return inventory; }
        public World getWorld() { return (location, item) -> { out.println("[drop] " + describe(item) + " at the feet of " + name); return null; }; }
        public Location getLocation() { return new Location(); }
        public Player getKiller() { return killer; }
        public InetSocketAddress getAddress() { return address; }
        public InventoryView openInventory(Inventory top) {
            closeInventory();
            Player me = this;
            return view = new InventoryView() {
                public Inventory getTopInventory() { return top; }
                public HumanEntity getPlayer() { return me; }
                public String getTitle() { return ((Inv) top).title; }
            };
        }
        public void closeInventory() { InventoryView v = view; view = null; if (v != null) fire(new InventoryCloseEvent(v)); }

        void chat(String text) {
            if (text.startsWith("/")) { command(this, text.substring(1)); return; }
            // Fired on the caller's thread; Bukkit fires typed chat off the main thread.
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(this, text);
            fire(e);
            if (!e.isCancelled()) broadcastMessage("<" + name + "> " + text);
        }

        /** Raw slots: the top inventory's first, then the player's 36. */
        void click(int slot) {
            Inv top = (Inv) view.getTopInventory(), from = slot < top.items.length ? top : inventory, to = from == top ? inventory : top;
            int i = from == top ? slot : slot - top.items.length;
            InventoryClickEvent e = new InventoryClickEvent(view, slot);
            fire(e);
            // Any click that is not cancelled moves the whole stack across, as a shift-click
            // would; Bukkit's plain click picks it up onto the cursor.
            if (!e.isCancelled() && from.items[i] != null && to.addItem(from.items[i]).isEmpty()) from.items[i] = null;
        }

        void look() {
            Inv top = view == null ? new Inv(0, null) : (Inv) view.getTopInventory();
            if (view != null) { out.println("[look] " + view.getTitle()); top.print(out, 0); }
            out.println("[look] inventory of " + name);
            inventory.print(out, top.items.length);
        }
    }
}
