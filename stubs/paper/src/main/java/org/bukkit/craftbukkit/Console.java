// Stand-in for the Paper server: its console, where a person plays the players and the world in plain words.
package org.bukkit.craftbukkit;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;

public class Console {
    private static final String WORDS = """
            /<command> [args]            run a command as the current player
            console <command> [args]     run a command as the console
            tab /<command> [args]        tab-complete a command line as the current player
            join <name> | player <name>  join another player and switch to them | switch to a player
            perm <node> | unperm <node>  grant or revoke a permission of the current player
            give <material> [amount] [hand|offhand|boots|leggings|chestplate|helmet|<slot>]
            enchant <enchantment> <level> add a vanilla enchantment to the held item
            held | inv                   show the held item | the open inventory
            click <slot> | close         click a slot of the open view with the cursor | close it
            attack <type> | kill <type>  attack (or kill) an entity of that type with the held item
            hurt <cause|type> [damage]   be hurt by a damage cause or by an entity of that type
            break <x> <y> <z>            break a block
            sneak | rightclick           toggle sneaking | right-click the air
            shoot | land [type]          shoot an arrow | land it, on an entity of that type or a block
            interact <id>                right-click an entity by id
            entities                     list the entities of the current world
            tp <x> <y> <z> [world]       move the current player
            unload <cx> <cz> | load <cx> <cz>   unload or load a chunk
            world <name>                 load a world
            tick <n>                     advance n ticks
            stop                         stop the server""";

    private final Server server;
    private Player current;
    private Projectile arrow;
    private boolean stopped;

    public Console(Server server) {
        this.server = server;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty()) return;
        try {
            if (line.startsWith("/")) {
                // the game client collapses runs of spaces in what a player types into chat
                player().performCommand(line.substring(1).replaceAll("\\s+", " "));
                return;
            }
            String[] w = line.split("\\s+");
            String rest = raw.stripLeading().substring(w[0].length()).replaceFirst("^ ", "");
            PluginManager events = server.getPluginManager();
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest.strip());
                case "tab" -> server.print("completions: " + server.tabComplete(player(), rest.replaceFirst("^/", "")));
                case "join" -> current = server.join(w[1]);
                case "player" -> {
                    current = server.getPlayerExact(w[1]);
                    server.print(current == null ? "No such player: " + w[1] : "Now playing " + current.getName());
                }
                case "perm" -> {
                    player().addPermission(w[1]);
                    server.print("Granted " + w[1] + " to " + player().getName());
                }
                case "unperm" -> {
                    player().removePermission(w[1]);
                    server.print("Revoked " + w[1] + " from " + player().getName());
                }
                case "give" -> give(w);
                case "enchant" -> {
                    Enchantment e = Registry.ENCHANTMENT.get(NamespacedKey.fromString(w[1].toLowerCase(Locale.ROOT)));
                    if (e == null) {
                        server.print("Unknown enchantment " + w[1]);
                        return;
                    }
                    player().getInventory().getItemInMainHand().addUnsafeEnchantment(e, Integer.parseInt(w[2]));
                    server.print(show(player().getInventory().getItemInMainHand()));
                }
                case "held" -> server.print(show(player().getInventory().getItemInMainHand()));
                case "inv" -> showInventory();
                case "click" -> click(Integer.parseInt(w[1]));
                case "close" -> player().closeInventory();
                case "attack" -> {
                    LivingEntity target = living(w[1]);
                    // Only the base of 1 and the item's default attack modifiers count here; Paper
                    // also weighs attack cooldown, critical hits, enchantments and potion effects.
                    double damage = 1 + material(player().getInventory().getItemInMainHand().getType());
                    EntityDamageEvent e = events.callEvent(new EntityDamageByEntityEvent(player(), target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage));
                    if (!e.isCancelled()) target.damage(e.getDamage(), player());
                }
                case "kill" -> {
                    LivingEntity target = living(w[1]);
                    target.damage(target.getHealth(), player());
                }
                case "hurt" -> hurt(w);
                case "break" -> {
                    Block b = player().getWorld().getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    server.print(player().getName() + " breaks " + b.getType());
                    if (!events.callEvent(new BlockBreakEvent(b, player())).isCancelled()) b.breakNaturally(player().getInventory().getItemInMainHand());
                }
                case "sneak" -> {
                    boolean sneaking = !player().isSneaking();
                    if (!events.callEvent(new PlayerToggleSneakEvent(player(), sneaking)).isCancelled()) player().setSneaking(sneaking);
                    server.print(player().getName() + (player().isSneaking() ? " sneaks" : " stands up"));
                }
                // On Paper a right-click on air with an empty hand sends nothing and fires no
                // event; here the event fires whatever is held.
                case "rightclick" -> events.callEvent(new PlayerInteractEvent(player(), Action.RIGHT_CLICK_AIR));
                case "shoot" -> {
                    arrow = player().getWorld().spawn(player().getLocation().add(0, 1.5, 0), Projectile.class, a -> a.setShooter(player()));
                    if (events.callEvent(new ProjectileLaunchEvent(arrow)).isCancelled()) arrow.remove();
                }
                case "land" -> {
                    if (arrow == null || !arrow.isValid()) {
                        server.print("No arrow in flight: shoot first");
                        return;
                    }
                    events.callEvent(new ProjectileHitEvent(arrow, w.length > 1 ? living(w[1]) : null));
                    // The arrow is removed right after the hit; on Paper an arrow that hits a
                    // block stays lodged in it.
                    arrow.remove();
                }
                case "interact" -> {
                    Entity target = player().getWorld().getEntities().stream()
                            .filter(e -> e.getEntityId() == Integer.parseInt(w[1])).findFirst().orElse(null);
                    if (target == null) {
                        server.print("No entity #" + w[1] + " in " + player().getWorld().getName());
                        return;
                    }
                    // Both hands fire on every line, whatever the first event's outcome; on Paper
                    // the off-hand interaction follows only when the main hand does nothing.
                    events.callEvent(new PlayerInteractEntityEvent(player(), target, EquipmentSlot.HAND));
                    events.callEvent(new PlayerInteractEntityEvent(player(), target, EquipmentSlot.OFF_HAND));
                }
                case "entities" -> player().getWorld().getEntities()
                        .forEach(e -> server.print(e.describe() + " at " + e.getLocation().format()));
                case "tp" -> {
                    World world = w.length > 4 ? server.getWorld(w[4]) : player().getWorld();
                    player().teleport(new Location(world, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
                }
                case "unload" -> player().getWorld().unloadChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "load" -> player().getWorld().loadChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "world" -> server.loadWorld(w[1]);
                case "tick" -> server.tick(Integer.parseInt(w[1]));
                case "stop" -> {
                    stopped = true;
                    server.stop();
                }
                case "help" -> server.print(WORDS);
                default -> server.print("Unknown console line. The console knows:\n" + WORDS);
            }
        } catch (RuntimeException e) {
            server.print("Cannot do \"" + line + "\": " + e + "\nThe console knows:\n" + WORDS);
        }
    }

    private Player player() {
        if (current == null) current = server.getOnlinePlayers().stream().findFirst().orElseThrow(() -> new IllegalStateException("no player online"));
        return current;
    }

    private void give(String[] w) {
        ItemStack item = new ItemStack(Material.valueOf(w[1].toUpperCase(Locale.ROOT)), w.length > 2 ? Integer.parseInt(w[2]) : 1);
        String where = w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "hand";
        int slot = switch (where) {
            case "hand" -> PlayerInventory.HELD;
            case "offhand" -> PlayerInventory.OFF_HAND;
            case "boots" -> PlayerInventory.BOOTS;
            case "leggings" -> PlayerInventory.BOOTS + 1;
            case "chestplate" -> PlayerInventory.BOOTS + 2;
            case "helmet" -> PlayerInventory.BOOTS + 3;
            default -> Integer.parseInt(where);
        };
        player().getInventory().setItem(slot, item);
        server.print(player().getName() + " has " + item + " in slot " + slot);
    }

    private static double material(Material type) {
        return type.getDefaultAttributeModifiers(EquipmentSlot.HAND).get(Attribute.ATTACK_DAMAGE).stream()
                .mapToDouble(AttributeModifier::getAmount).sum();
    }

    /** The first living entity of that type in the current world, spawned two blocks away if there is none. */
    private LivingEntity living(String typeName) {
        EntityType type = EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("players join, they are not spawned");
        World world = player().getWorld();
        return (LivingEntity) world.getEntities().stream().filter(e -> e.getType() == type).findFirst()
                .orElseGet(() -> world.spawnEntity(player().getLocation().add(2, 0, 0), type));
    }

    private void hurt(String[] w) {
        double damage = w.length > 2 ? Double.parseDouble(w[2]) : 4;
        EntityDamageEvent e;
        try {
            e = new EntityDamageEvent(player(), EntityDamageEvent.DamageCause.valueOf(w[1].toUpperCase(Locale.ROOT)), damage);
        } catch (IllegalArgumentException notCause) {
            e = new EntityDamageByEntityEvent(living(w[1]), player(), EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        }
        if (!server.getPluginManager().callEvent(e).isCancelled()) player().damage(e.getDamage());
        else server.print("The damage was cancelled");
    }

    private void click(int raw) {
        Player p = player();
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        // With no container open, the player's own inventory is the top and the raw number is used
        // directly as its slot index; on Paper that view starts with crafting and armor slots.
        boolean inTop = top == p.getInventory() || raw < top.getSize();
        Inventory clicked = inTop ? top : p.getInventory();
        // Raw numbers past the top map onto player inventory slots from 0, so with a 27-slot chest
        // raw 27 is slot 0; on Paper raw 27 is slot 9 and the hotbar comes last.
        int slot = inTop ? raw : raw - top.getSize();
        InventoryClickEvent e = server.getPluginManager().callEvent(new InventoryClickEvent(view, clicked, slot));
        if (!e.isCancelled()) {
            // The cursor and the slot always swap; on Paper a left click with a matching stack
            // merges the two instead.
            ItemStack inSlot = clicked.getItem(slot);
            clicked.setItem(slot, p.getItemOnCursor());
            p.setItemOnCursor(inSlot);
        }
        server.print("cursor: " + line(p.getItemOnCursor()) + "; slot " + raw + ": " + line(clicked.getItem(slot)));
    }

    private void showInventory() {
        InventoryView view = player().getOpenInventory();
        Inventory top = view.getTopInventory();
        server.print("open: " + Server.plain(top.title()) + " (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) if (top.getItem(i) != null) server.print("  slot " + i + ": " + line(top.getItem(i)));
        server.print("cursor: " + line(player().getItemOnCursor()));
    }

    private static String line(ItemStack item) {
        if (item == null || item.getType().isAir()) return "empty";
        ItemMeta meta = item.getItemMeta();
        return item + (meta.hasDisplayName() ? " \"" + Server.plain(meta.displayName()) + "\"" : "");
    }

    /** An item as the console shows it: name and lore as MiniMessage, enchantments and flags. */
    public static String show(ItemStack item) {
        if (item.getType().isAir()) return "empty hand";
        ItemMeta meta = item.getItemMeta();
        StringBuilder sb = new StringBuilder(item.toString());
        if (meta.hasDisplayName()) sb.append("\n  name: ").append(MiniMessage.miniMessage().serialize(meta.displayName()));
        if (meta.hasLore()) meta.lore().forEach(l -> sb.append("\n  lore: ").append(MiniMessage.miniMessage().serialize(l)));
        Map<Enchantment, Integer> enchants = meta.getEnchants();
        if (!enchants.isEmpty()) sb.append("\n  enchants: ").append(enchants.entrySet().stream()
                .map(e -> e.getKey().getKey() + " " + e.getValue()).collect(Collectors.joining(", ")));
        if (!meta.getItemFlags().isEmpty()) sb.append("\n  flags: ").append(meta.getItemFlags());
        return sb.toString();
    }
}
