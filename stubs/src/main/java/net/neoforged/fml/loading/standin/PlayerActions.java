// Stand-in host: the console verbs for what a player or operator does in game (summon, give, use, attack, ride, keys,
// the open screen, save/load ...). Client-side actions run through the client (MultiPlayerGameMode, KeyMapping, Screen) and
// go on to the server (ServerGamePacketListenerImpl) the way the game's packets do; each verb prints what came back.
package net.neoforged.fml.loading.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;

final class PlayerActions {
    private PlayerActions() {
    }

    static void registerVerbs(Launcher launcher) {
        launcher.addVerb("summon", "summon <entity id> [x y z]: spawn an entity (finalizeSpawn for mobs); prints its id", PlayerActions::summon);
        launcher.addVerb("give", "give <item id> [count]: put the stack in the main hand (or the inventory)", PlayerActions::give);
        launcher.addVerb("tooltip", "tooltip [shift]: print the held stack's tooltip as hovering it shows it (its name, then the item's lines); shift: with the shift key held", (host, args) -> {
            GameSession s = host.requireSession();
            if (s.client == null) throw new IllegalStateException("no client in this session");
            s.syncClient();
            ItemStack stack = s.localPlayer.getMainHandItem();
            if (stack.isEmpty()) throw new IllegalStateException("nothing held");
            boolean shift = words(args).contains("shift");
            // Collects only the hover name and the item's appendHoverText lines. The game's
            // ItemStack#getTooltipLines also adds component lines such as enchantments and
            // attribute modifiers, and NeoForge posts ItemTooltipEvent. Neither of those appears
            // in this output.
            List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
            if (shift) InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, true);
            try {
                stack.getItem().appendHoverText(stack, Item.TooltipContext.of(s.client.level), lines, TooltipFlag.NORMAL);
            } finally {
                if (shift) InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
            }
            for (Component line : lines) host.out().println("[tooltip] " + line.getString());
        });
        launcher.addVerb("use", "use [sneak] | use <entityId> [sneak]: use the held item, or right-click an entity", PlayerActions::use);
        launcher.addVerb("useon", "useon <x y z> [face] [sneak]: use the held item on a block (face default up)", PlayerActions::useOn);
        launcher.addVerb("attack", "attack <entityId>: hit an entity", PlayerActions::attack);
        launcher.addVerb("kill", "kill <entityId>|player: kill an entity as /kill does (generic kill damage)", (host, args) -> {
            GameSession s = host.requireSession();
            Entity e = entity(s, args.trim());
            e.kill();
            s.syncClient();
            s.printNewMessages();
            host.log("killed #" + e.getId() + (e instanceof net.minecraft.world.entity.LivingEntity l ? ", health " + l.getHealth() : "")
                    + (e.isRemoved() ? " (removed)" : ""));
        });
        launcher.addVerb("mine", "mine <x y z> [face]: break a block as a player does (LeftClickBlock, BreakEvent)", (host, args) -> {
            GameSession s = host.requireSession();
            List<String> a = words(args);
            if (a.size() < 3) throw new IllegalArgumentException("mine <x y z> [face]");
            BlockPos pos = new BlockPos(Integer.parseInt(a.get(0)), Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2)));
            Direction face = a.size() > 3 ? Direction.byName(a.get(3).toLowerCase(Locale.ROOT)) : Direction.UP;
            mine(host, s, pos, face == null ? Direction.UP : face);
        });
        launcher.addVerb("nbt", "nbt <entityId>|player|<x y z>: print the entity's (or block entity's) saved data (SNBT)", PlayerActions::nbt);
        launcher.addVerb("entities", "list the server's entities (id, type, position)", PlayerActions::entities);
        launcher.addVerb("ride", "ride <entityId>: the player starts riding the entity", PlayerActions::ride);
        launcher.addVerb("dismount", "the player stops riding", (host, args) -> {
            GameSession s = host.requireSession();
            Entity vehicle = s.player.getVehicle();
            s.player.stopRiding();
            s.syncClient();
            host.log(vehicle == null ? "not riding" : "dismounted from #" + vehicle.getId() + " (" + (s.player.isPassenger() ? "still riding" : "on foot") + ")");
        });
        launcher.addVerb("respawn", "respawn the player (after death; a new player object, PlayerRespawnEvent)", (host, args) -> {
            GameSession s = host.requireSession();
            s.respawn();
            host.log("respawned, id " + s.player.getId() + " at " + fmt(s.player.position()) + ", health " + s.player.getHealth());
        });
        launcher.addVerb("biome", "biome <id>: set the world's biome (minecraft:plains, forest, jagged_peaks, badlands, ...); no id lists them", (host, args) -> {
            GameSession s = host.requireSession();
            String id = args.trim();
            if (id.isEmpty()) {
                host.log("biome " + s.overworld.getBiome(s.player.blockPosition()).unwrapKey().map(k -> k.location().toString()).orElse("?")
                        + "; known: " + String.join(" ", net.minecraft.world.level.biome.Biomes.knownIds()));
                return;
            }
            var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME,
                    ResourceLocation.parse(id.contains(":") ? id : "minecraft:" + id));
            var holder = net.minecraft.world.level.biome.Biomes.holder(key);
            if (holder == null) throw new IllegalArgumentException("unknown biome " + id + "; known: " + String.join(" ", net.minecraft.world.level.biome.Biomes.knownIds()));
            for (ServerLevel level : s.server.getAllLevels()) level.setBiome(holder);
            if (s.client != null && s.client.level != null) s.client.level.setBiome(holder);
            host.log("biome " + key.location() + ", tags " + holder.tags().map(t -> "#" + t.location()).collect(java.util.stream.Collectors.joining(" ")));
        });
        launcher.addVerb("tp", "tp <x y z>: teleport the player", (host, args) -> {
            GameSession s = host.requireSession();
            double[] xyz = coords(args.split("\\s+"), 0, s.player.position());
            s.player.teleportTo(xyz[0], xyz[1], xyz[2]);
            s.syncClient();
            host.log("player at " + s.player.position());
        });
        launcher.addVerb("op", "op <0-4>: set the player's permission level", (host, args) -> {
            GameSession s = host.requireSession();
            int level = args.isBlank() ? 4 : Integer.parseInt(args.trim());
            if (level <= 0) s.server.getPlayerList().deop(s.player);
            else s.server.getPlayerList().op(s.player, level);
            host.log("permission level " + s.server.getPlayerList().getPermissionLevel(s.player));
        });
        launcher.addVerb("sneak", "sneak on|off: hold or release the sneak key", (host, args) -> {
            GameSession s = host.requireSession();
            boolean on = !args.trim().equalsIgnoreCase("off");
            setSneak(s, on);
            host.log("sneaking " + (on ? "on" : "off"));
        });
        launcher.addVerb("look", "look <entityId> [N] | look <x y z>: turn the player to look at an entity (and keep looking for N ticks) or a point", PlayerActions::look);
        launcher.addVerb("key", "key <name> [hold N]: press a key binding (or a key like key.keyboard.g) for 1 tick or N ticks", PlayerActions::key);
        launcher.addVerb("configscreen", "configscreen <modid>: open the mod's config screen as the mod list does, then print it", (host, args) -> {
            GameSession s = host.requireSession();
            if (s.client == null) throw new IllegalStateException("no client in this session");
            String id = args.trim();
            var container = net.neoforged.fml.ModList.get().getModContainerById(id)
                    .orElseThrow(() -> new IllegalArgumentException("no mod " + id));
            var factory = container.getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class);
            if (factory.isEmpty()) {
                host.log("no config screen for " + id);
                return;
            }
            s.client.setScreen(factory.get().createScreen(container, s.client.screen));
            printScreen(host);
            lastPrinted = s.client.screen;
        });
        launcher.addVerb("screen", "print the text the open screen draws", (host, args) -> printScreen(host));
        launcher.addVerb("click", "click <x> <y> [button]: click in the open screen, then print it", PlayerActions::click);
        launcher.addVerb("type", "type <text>: type characters into the open screen, then print it", (host, args) -> {
            Screen screen = requireScreen(host);
            for (char c : args.toCharArray()) screen.charTyped(c, 0);
            afterScreenAction(host);
        });
        launcher.addVerb("press", "press [ctrl+|shift+|alt+]<keycode|name>: press a key in the open screen (escape, enter, tab, backspace, left, l ... or a GLFW code)", (host, args) -> {
            Screen screen = requireScreen(host);
            // Modifiers go first: "ctrl+l", "shift+tab", "ctrl+shift+z" (held while the key is pressed).
            String[] parts = args.trim().split("\\+");
            int mods = 0;
            List<Integer> held = new ArrayList<>();
            for (int i = 0; i < parts.length - 1; i++) {
                switch (parts[i].toLowerCase(Locale.ROOT)) {
                    case "shift" -> { mods |= 1; held.add(InputConstants.KEY_LSHIFT); }
                    case "ctrl", "control" -> { mods |= 2; held.add(InputConstants.KEY_LCONTROL); }
                    case "alt" -> { mods |= 4; held.add(InputConstants.KEY_LALT); }
                    default -> throw new IllegalArgumentException("unknown modifier " + parts[i] + " (shift, ctrl, alt)");
                }
            }
            int code = keyCode(parts[parts.length - 1]);
            for (int k : held) InputConstants.setKeyDown(k, true);
            boolean handled;
            try {
                // The key reaches the event and the screen with scancode 0. GLFW would pass the
                // key's real scancode, so a listener or widget that reads the scancode sees 0
                // here. Action 1 is press and action 0 is release, as in GLFW.
                GameSession.post(host, new InputEvent.Key(code, 0, 1, mods), "InputEvent.Key");
                handled = screen.keyPressed(code, 0, mods);
                screen.keyReleased(code, 0, mods);
                GameSession.post(host, new InputEvent.Key(code, 0, 0, mods), "InputEvent.Key");
            } finally {
                for (int k : held) InputConstants.setKeyDown(k, false);
            }
            host.log("key " + args.trim() + " (" + code + (mods != 0 ? ", modifiers " + mods : "") + ")" + (handled ? " handled" : " not handled"));
            afterScreenAction(host);
        });
        launcher.addVerb("close", "close the open screen (as Escape does), or a menu open without a screen", (host, args) -> {
            GameSession s = host.requireSession();
            if ((s.client == null || s.client.screen == null) && s.player.containerMenu != null) {
                if (s.localPlayer != null) s.localPlayer.closeContainer();
                else s.player.closeContainer();
                host.log("closed the open menu" + (s.player.containerMenu == null ? "" : " (still open on the server)"));
                return;
            }
            Screen screen = requireScreen(host);
            screen.onClose();
            afterScreenAction(host);
        });
        launcher.addVerb("save", "save the world (saved data, entities, player) as the game does on quit", (host, args) -> {
            GameSession s = host.requireSession();
            lastSave = WorldSave.write(s.server, s.player);
            host.log("saved: " + lastSave.levels().size() + " level(s), " + lastSave.levels().values().stream()
                    .mapToInt(t -> t.getList("Entities", 10).size()).sum() + " entities, saved data " + lastSave.savedData().values().stream()
                    .mapToInt(t -> t.getAllKeys().size()).sum() + " file(s)");
        });
        launcher.addVerb("load", "stop the world and start it again from the last save (a restart)", (host, args) -> reload(host, false));
        launcher.addVerb("reload-world", "save, stop the world and start it again from that save", (host, args) -> reload(host, true));
    }

    private static WorldSave lastSave;

    // ---------------------------------------------------------------- entities and items

    private static void summon(Launcher host, String args) {
        GameSession s = host.requireSession();
        String[] a = args.trim().split("\\s+");
        if (a[0].isEmpty()) throw new IllegalArgumentException("summon <entity id> [x y z]");
        EntityType<?> type = EntityType.byString(a[0]).orElseThrow(() -> new IllegalArgumentException("unknown entity type " + a[0]));
        double[] xyz = coords(a, 1, s.player.position());
        ServerLevel level = s.player.serverLevel();
        Entity entity = type.spawn(level, xyz[0], xyz[1], xyz[2], MobSpawnType.COMMAND);
        if (entity == null) {
            host.log("could not summon " + a[0]);
            return;
        }
        s.syncClient();
        s.printNewMessages();
        host.log("summoned " + EntityType.getKey(type) + " id " + entity.getId() + " at " + entity.position());
    }

    private static void give(Launcher host, String args) {
        GameSession s = host.requireSession();
        String[] a = args.trim().split("\\s+");
        if (a[0].isEmpty()) throw new IllegalArgumentException("give <item id> [count]");
        ResourceLocation id = ResourceLocation.parse(a[0].contains(":") ? a[0] : "minecraft:" + a[0]);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
        Item item = BuiltInRegistries.ITEM.get(id);
        ItemStack stack = new ItemStack(item, a.length > 1 ? Integer.parseInt(a[1]) : 1);
        String where;
        var inv = s.player.getInventory();
        // The game's /give adds the stack through Inventory#add and drops whatever is left over.
        // This verb instead puts the stack in the selected slot if that slot is empty, else in the
        // first empty hotbar slot, and then selects that slot so the stack is held. The rest of
        // the inventory and the ground are only fallbacks.
        int slot = inv.getSelected().isEmpty() ? inv.selected : -1;
        for (int i = 0; i < 9 && slot < 0; i++) if (inv.getItem(i).isEmpty()) slot = i;
        if (slot >= 0) {
            inv.setItem(slot, stack);
            inv.selected = slot;
            where = "main hand (hotbar slot " + slot + ")";
        } else if (inv.add(stack.copy())) {
            where = "inventory (hotbar full; not held)";
        } else {
            s.player.drop(stack, false);
            where = "the ground (inventory full)";
        }
        s.syncClient();
        host.log("gave " + stack.getCount() + " " + id + " to the " + where);
    }

    private static void nbt(Launcher host, String args) {
        GameSession s = host.requireSession();
        List<String> a = words(args);
        if (a.size() == 3) {
            var be = s.overworld.getBlockEntity(new BlockPos(Integer.parseInt(a.get(0)), Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2))));
            host.out().println("[nbt] " + (be == null ? "no block entity" : be.saveWithFullMetadata(s.overworld.registryAccess())));
            return;
        }
        Entity e = args.trim().equalsIgnoreCase("player") ? s.player : entity(s, args.trim());
        // For the player this prints saveWithoutId alone. The game's /data get entity also adds a
        // SelectedItem tag when the main hand is not empty; that tag is absent here.
        host.out().println("[nbt] " + e.saveWithoutId(new CompoundTag()));
    }

    private static void entities(Launcher host, String args) {
        GameSession s = host.requireSession();
        for (Entity e : s.overworld.getAllEntities()) {
            host.out().println("  #" + e.getId() + " " + EntityType.getKey(e.getType()) + " at " + fmt(e.position())
                    + (e.isPassenger() ? " riding #" + e.getVehicle().getId() : "") + (e == s.player ? " (player)" : ""));
        }
    }

    // ---------------------------------------------------------------- using, attacking, riding

    private static void use(Launcher host, String args) {
        GameSession s = host.requireSession();
        List<String> a = words(args);
        boolean sneak = a.remove("sneak");
        withSneak(s, sneak, () -> {
            if (a.isEmpty()) useItem(host, s);
            else useOnEntity(host, s, entity(s, a.get(0)));
        });
        after(host, s);
    }

    private static void useItem(Launcher host, GameSession s) {
        aimAt(s, null);
        for (InteractionHand hand : InteractionHand.values()) {
            if (!clientInput(s, 1, s.client == null ? null : s.client.options.keyUse, hand)) {
                host.log("use " + hand + ": cancelled by InteractionKeyMappingTriggered");
                return;
            }
            if (useItemIn(host, s, hand)) return;
        }
    }

    /** The held item's use in one hand; true when it consumed the click. */
    private static boolean useItemIn(Launcher host, GameSession s, InteractionHand hand) {
        // With a client, its game mode acts and sends the request on to the server; without one the server acts alone.
        s.player.connection.lastResult = null;
        InteractionResult client = s.client == null ? null : s.client.gameMode.useItem(s.localPlayer, hand);
        InteractionResult server = s.client == null ? s.player.connection.handleUseItem(hand) : sent(s);
        host.log("use " + hand + " (" + s.player.getItemInHand(hand) + "): " + (client == null ? "" : "client " + client + ", ") + "server " + server);
        return server.consumesAction() || client != null && client.consumesAction();
    }

    private static void useOnEntity(Launcher host, GameSession s, Entity target) {
        Vec3 hitPoint = hitPoint(s.player, target);
        Vec3 local = hitPoint.subtract(target.position());
        aimAt(s, target);
        for (InteractionHand hand : InteractionHand.values()) {
            if (!clientInput(s, 1, s.client == null ? null : s.client.options.keyUse, hand)) {
                host.log("use " + hand + " on #" + target.getId() + ": cancelled by InteractionKeyMappingTriggered");
                return;
            }
            InteractionResult client = null;
            Entity copy = s.clientCopy(target);
            s.player.connection.lastResult = null;
            InteractionResult server;
            if (s.client != null && copy != null) {
                client = s.client.gameMode.interactAt(s.localPlayer, copy, new EntityHitResult(copy, copy.position().add(local)), hand);
                if (!client.consumesAction()) client = s.client.gameMode.interact(s.localPlayer, copy, hand);
                server = sent(s);
            } else {
                server = s.player.connection.handleInteract(target, hand, local);
            }
            host.log("use " + hand + " on #" + target.getId() + ": " + (client == null ? "" : "client " + client + ", ") + "server " + server);
            if (server.consumesAction() || client != null && client.consumesAction()) return;
            // As the game's use click: when the entity passes, the held item is used in that hand.
            if (!s.player.getItemInHand(hand).isEmpty() && useItemIn(host, s, hand)) return;
        }
    }

    private static void useOn(Launcher host, String args) {
        GameSession s = host.requireSession();
        List<String> a = words(args);
        boolean sneak = a.remove("sneak");
        if (a.size() < 3) throw new IllegalArgumentException("useon <x y z> [face] [sneak]");
        BlockPos pos = new BlockPos(Integer.parseInt(a.get(0)), Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2)));
        Direction face = a.size() > 3 ? Direction.byName(a.get(3).toLowerCase(Locale.ROOT)) : Direction.UP;
        if (face == null) throw new IllegalArgumentException("unknown face " + a.get(3));
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        withSneak(s, sneak, () -> useOnBlock(host, s, hit));
        after(host, s);
    }

    private static void useOnBlock(Launcher host, GameSession s, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        Direction face = hit.getDirection();
        if (s.client != null) s.client.hitResult = hit;
        for (InteractionHand hand : InteractionHand.values()) {
            if (!clientInput(s, 1, s.client == null ? null : s.client.options.keyUse, hand)) {
                host.log("useon " + hand + ": cancelled by InteractionKeyMappingTriggered");
                return;
            }
            s.player.connection.lastResult = null;
            InteractionResult client = s.client == null ? null : s.client.gameMode.useItemOn(s.localPlayer, hand, hit);
            InteractionResult server = s.client == null ? s.player.connection.handleUseItemOn(hand, hit) : sent(s);
            host.log("useon " + pos.toShortString() + " " + face.getName() + " " + hand + ": " + (client == null ? "" : "client " + client + ", ")
                    + "server " + server + "; block now " + s.overworld.getBlockState(pos));
            if (server.consumesAction() || client != null && client.consumesAction()) return;
        }
    }

    private static void attack(Launcher host, String args) {
        GameSession s = host.requireSession();
        Entity target = entity(s, args.trim());
        aimAt(s, target);
        if (!clientInput(s, 0, s.client == null ? null : s.client.options.keyAttack, InteractionHand.MAIN_HAND)) {
            host.log("attack: cancelled by InteractionKeyMappingTriggered");
            return;
        }
        float before = target instanceof net.minecraft.world.entity.LivingEntity l ? l.getHealth() : 0;
        Entity copy = target == s.player ? null : s.clientCopy(target);
        // Vanilla's startAttack swings the main hand after the attack. This path swings only when
        // a listener cancelled the click (in clientInput), so no swing follows a hit that goes
        // through.
        if (s.client != null && copy != null) s.client.gameMode.attack(s.localPlayer, copy);
        else s.player.connection.handleAttack(target);
        String health = target instanceof net.minecraft.world.entity.LivingEntity l ? ", health " + before + " -> " + l.getHealth() : "";
        host.log("attacked #" + target.getId() + health + (target.isRemoved() ? " (removed)" : ""));
        after(host, s);
    }

    private static void ride(Launcher host, String args) {
        GameSession s = host.requireSession();
        Entity target = entity(s, args.trim());
        boolean ok = s.player.startRiding(target);
        if (ok) target.positionRider(s.player);
        s.syncClient();
        host.log(ok ? "riding #" + target.getId() + " at " + fmt(s.player.position()) : "could not ride #" + target.getId());
    }

    private static void look(Launcher host, String args) {
        GameSession s = host.requireSession();
        String[] a = args.trim().split("\\s+");
        if (a.length >= 3) {
            double[] xyz = coords(a, 0, s.player.position());
            aim(s, new Vec3(xyz[0], xyz[1], xyz[2]));
        } else {
            Entity e = entity(s, a[0]);
            int ticks = a.length > 1 ? Integer.parseInt(a[1]) : 0;
            aim(s, e.position().add(0, e.getBbHeight() / 2.0, 0));
            for (int i = 0; i < ticks && !e.isRemoved(); i++) {
                s.tick(1);
                aim(s, e.position().add(0, e.getBbHeight() / 2.0, 0));
            }
            if (ticks > 0) host.log("kept looking at #" + e.getId() + " for " + ticks + " tick(s)");
        }
        host.log("looking yaw " + String.format(Locale.ROOT, "%.1f", s.player.getYRot()) + " pitch " + String.format(Locale.ROOT, "%.1f", s.player.getXRot()));
    }

    private static void aim(GameSession s, Vec3 target) {
        Vec3 eye = s.player.getEyePosition();
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        float yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        if (s.localPlayer != null && s.client.screen == null && s.client.mouseHandler.isMouseGrabbed()) {
            // In game the mouse turns the view (MouseHandler.turnPlayer in the next frame); the rotation it leaves goes to the server.
            s.syncClient();
            s.client.mouseHandler.turnBy(Mth.wrapDegrees(yRot - s.localPlayer.getYRot()), xRot - s.localPlayer.getXRot());
            s.renderFrame();
            yRot = s.localPlayer.getYRot();
            xRot = s.localPlayer.getXRot();
        }
        s.player.setYRot(yRot);
        s.player.setXRot(xRot);
        s.player.setYHeadRot(yRot);
        s.syncClient();
    }

    /** The client's crosshair pick (GameRenderer#pick, each tick): Minecraft#hitResult and crosshairPickEntity from the local player. */
    static void pickClient(GameSession s) {
        if (s.client == null || s.localPlayer == null || s.client.level == null) return;
        Object target = crosshairTarget(s.localPlayer);
        if (target instanceof Entity e) {
            Vec3 eye = s.localPlayer.getEyePosition();
            Vec3 at = e.getBoundingBox().inflate(e.getPickRadius()).clip(eye, eye.add(s.localPlayer.getLookAngle().scale(4.5))).orElse(e.position());
            s.client.hitResult = new EntityHitResult(e, at);
            s.client.crosshairPickEntity = e;
        } else {
            s.client.crosshairPickEntity = null;
            if (target instanceof BlockHitResult hit) {
                s.client.hitResult = hit;
            } else {
                Vec3 eye = s.localPlayer.getEyePosition();
                Vec3 end = eye.add(s.localPlayer.getLookAngle().scale(4.5));
                s.client.hitResult = BlockHitResult.miss(end, Direction.getNearest(end.subtract(eye)).getOpposite(), BlockPos.containing(end));
            }
        }
    }

    /** What the crosshair points at within reach: an entity, else a block, else nothing (null). */
    static Object crosshairTarget(GameSession s) {
        return crosshairTarget(s.player);
    }

    /** What this player's crosshair points at in its own level (server or client side). */
    static Object crosshairTarget(net.minecraft.world.entity.player.Player p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // A single reach of 4.5 serves both entities and blocks. The game reads the player's
        // entity and block interaction range attributes, which default to 3.0 and 4.5. So an
        // entity between 3.0 and 4.5 blocks away is picked here but not in the game.
        double reach = 4.5;
        Vec3 end = eye.add(look.scale(reach));
        Entity best = null;
        double bestDist = reach * reach;
        for (Entity e : p.level().getEntities(p, p.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0), e -> !e.isSpectator() && e.isPickable())) {
            var hit = e.getBoundingBox().inflate(e.getPickRadius()).clip(eye, end);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < bestDist) {
                best = e;
                bestDist = hit.get().distanceToSqr(eye);
            }
        }
        BlockPos last = BlockPos.containing(eye);
        // Samples the ray every 0.05 blocks, rather than walking it cell by cell as the game's
        // block clip does. The first new cell with a non-empty shape ends the walk. An entity wins
        // if its hit is no farther than that sample. The face points from that cell back to the
        // previous one: stepping down from y 65 into y 64 gives (0, 1, 0), which is UP.
        for (double d = 0; d <= reach; d += 0.05) {
            Vec3 at = eye.add(look.scale(d));
            BlockPos pos = BlockPos.containing(at);
            if (!pos.equals(last) && !p.level().getBlockState(pos).getShape(p.level(), pos).isEmpty()) {
                if (best != null && bestDist <= d * d) return best;
                Direction face = Direction.getNearest(last.getX() - pos.getX(), last.getY() - pos.getY(), last.getZ() - pos.getZ());
                return new BlockHitResult(at, face, pos, false);
            }
            last = pos;
        }
        return best;
    }

    /** A click of the use button: on the entity or block in the crosshair, else the held item alone. */
    static void useCrosshair(Launcher host, GameSession s) {
        Object target = crosshairTarget(s);
        if (target instanceof Entity e) useOnEntity(host, s, e);
        else if (target instanceof BlockHitResult hit) useOnBlock(host, s, hit);
        else useItem(host, s);
        after(host, s);
    }

    /** A click of the attack button: hits the entity in the crosshair, or mines the block there. */
    static void attackCrosshair(Launcher host, GameSession s) {
        Object target = crosshairTarget(s);
        if (target instanceof Entity e) attack(host, String.valueOf(e.getId()));
        else if (target instanceof BlockHitResult hit) mine(host, s, hit.getBlockPos(), hit.getDirection());
        else host.log("attack: nothing in the crosshair");
    }

    private static void mine(Launcher host, GameSession s, BlockPos pos, Direction face) {
        var before = s.overworld.getBlockState(pos);
        if (s.client != null) {
            s.client.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
            if (!clientInput(s, 0, s.client.options.keyAttack, InteractionHand.MAIN_HAND)) {
                host.log("mine: cancelled by InteractionKeyMappingTriggered");
                return;
            }
            if (GameSession.post(host, new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(s.localPlayer, pos, face,
                    net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START), "LeftClickBlock").isCanceled()) {
                host.log("mine " + pos.toShortString() + ": cancelled on the client");
                return;
            }
        }
        // The server is asked to break the block in a single call. The game's survival mining
        // instead has the client build destroy progress over ticks unless the block breaks
        // instantly.
        boolean broken = s.player.connection.handleBreakBlock(pos, face);
        host.log("mine " + pos.toShortString() + ": " + (broken ? "broke " + before : "not broken") + "; block now " + s.overworld.getBlockState(pos));
        after(host, s);
    }

    /** What the server made of what the client just sent ("not sent" shows as PASS when a client-side event stopped it). */
    private static InteractionResult sent(GameSession s) {
        InteractionResult r = s.player.connection.lastResult;
        return r == null ? InteractionResult.PASS : r;
    }

    /** What the client's crosshair pick would give (Minecraft#hitResult / crosshairPickEntity): the entity's client copy, or a miss. */
    private static void aimAt(GameSession s, Entity target) {
        if (s.client == null) return;
        s.syncClient();
        Entity copy = target == null ? null : s.clientCopy(target);
        if (copy != null) {
            Vec3 local = hitPoint(s.player, target).subtract(target.position());
            s.client.hitResult = new EntityHitResult(copy, copy.position().add(local));
            s.client.crosshairPickEntity = copy;
        } else {
            Vec3 eye = s.localPlayer.getEyePosition();
            Vec3 end = eye.add(s.localPlayer.getLookAngle().scale(4.5));
            s.client.hitResult = BlockHitResult.miss(end, Direction.getNearest(end.subtract(eye)).getOpposite(), BlockPos.containing(end));
            s.client.crosshairPickEntity = null;
        }
    }

    /** The client's InteractionKeyMappingTriggered for a use/attack click; false when a listener cancelled it. */
    private static boolean clientInput(GameSession s, int button, KeyMapping mapping, InteractionHand hand) {
        if (s.client == null) return true;
        s.syncClient();
        InputEvent.InteractionKeyMappingTriggered event = GameSession.post(s.host(),
                new InputEvent.InteractionKeyMappingTriggered(button, mapping, hand), "InteractionKeyMappingTriggered");
        if (event == null || !event.isCanceled()) return true;
        if (event.shouldSwingHand()) s.localPlayer.swing(hand);
        return false;
    }

    private static void withSneak(GameSession s, boolean sneak, Runnable action) {
        boolean was = s.player.isShiftKeyDown();
        if (sneak) setSneak(s, true);
        try {
            action.run();
        } finally {
            if (sneak && !was) setSneak(s, false);
        }
    }

    private static void setSneak(GameSession s, boolean on) {
        s.player.setShiftKeyDown(on);
        if (s.client != null) {
            s.client.options.keyShift.setDown(on);
            s.localPlayer.setShiftKeyDown(on);
        }
    }

    private static Vec3 hitPoint(ServerPlayer player, Entity target) {
        AABB box = target.getBoundingBox();
        Vec3 center = box.getCenter();
        Vec3 eye = player.getEyePosition();
        return box.clip(eye, center).orElse(center);
    }

    // ---------------------------------------------------------------- keys and screens

    private static void key(Launcher host, String args) {
        GameSession s = host.requireSession();
        if (s.client == null) throw new IllegalStateException("no client in this session");
        List<String> a = words(args);
        if (a.isEmpty()) throw new IllegalArgumentException("key <name> [hold N]");
        int ticks = 1;
        if (a.size() >= 3 && a.get(1).equals("hold")) ticks = Integer.parseInt(a.get(2));
        KeyMapping mapping = KeyMapping.byName(a.get(0));
        InputConstants.Key key = mapping != null ? mapping.getKey() : keyByName(a.get(0));
        if (key == null) throw new IllegalArgumentException("no key binding or key named " + a.get(0));
        Screen screenBefore = s.client.screen;
        if (s.client.screen != null) {
            // A press sent to an open screen carries scancode 0 and modifiers 0. A held shift,
            // ctrl or alt therefore never reaches the screen through this verb; the press verb is
            // the one that sends modifiers.
            s.client.screen.keyPressed(key.getValue(), 0, 0);
        } else if (mapping != null) {
            mapping.click();
        } else {
            KeyMapping.click(key);
            KeyMapping.set(key, true);
        }
        keyEvent(s, key, 1);
        s.tick(ticks);
        if (s.client.screen != null) s.client.screen.keyReleased(key.getValue(), 0, 0);
        if (mapping != null) mapping.setDown(false);
        else KeyMapping.set(key, false);
        keyEvent(s, key, 0);
        if (s.client.options.keyUse.getKey() == key && s.localPlayer.isUsingItem()) {
            s.client.gameMode.releaseUsingItem(s.localPlayer);
            host.log("released the used item");
        }
        host.log("pressed " + (mapping != null ? mapping.getName() + " (" + key.getName() + ")" : key.getName()) + " for " + ticks + " tick(s)");
        if (s.client.screen != null && s.client.screen != screenBefore) printScreen(host);
    }

    private static void keyEvent(GameSession s, InputConstants.Key key, int action) {
        if (key.getType() == InputConstants.Type.MOUSE) {
            GameSession.post(s.host(), new InputEvent.MouseButton.Pre(key.getValue(), action, 0), "InputEvent.MouseButton.Pre");
            GameSession.post(s.host(), new InputEvent.MouseButton.Post(key.getValue(), action, 0), "InputEvent.MouseButton.Post");
        } else {
            InputConstants.setKeyDown(key.getValue(), action != 0);
            GameSession.post(s.host(), new InputEvent.Key(key.getValue(), 0, action, 0), "InputEvent.Key");
        }
    }

    private static InputConstants.Key keyByName(String name) {
        String full = name.startsWith("key.") ? name : "key.keyboard." + name.toLowerCase(Locale.ROOT);
        for (InputConstants.Type type : new InputConstants.Type[]{InputConstants.Type.KEYSYM, InputConstants.Type.MOUSE}) {
            for (int code = 0; code <= 348; code++) {
                InputConstants.Key key = type.getOrCreate(code);
                if (key.getName().equals(full)) return key;
            }
        }
        return null;
    }

    private static int keyCode(String text) {
        if (text.matches("-?\\d+")) return Integer.parseInt(text);
        InputConstants.Key key = keyByName(text);
        if (key == null) throw new IllegalArgumentException("unknown key " + text);
        return key.getValue();
    }

    private static void click(Launcher host, String args) {
        Screen screen = requireScreen(host);
        String[] a = args.trim().split("\\s+");
        double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]);
        int button = a.length > 2 ? Integer.parseInt(a[2]) : 0;
        GameSession s = host.requireSession();
        Minecraft mc = s.client;
        mc.mouseHandler.moveTo(x * mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth(),
                y * mc.getWindow().getScreenHeight() / mc.getWindow().getGuiScaledHeight());
        screen.mouseMoved(x, y);
        var pre = GameSession.post(host, new InputEvent.MouseButton.Pre(button, 1, 0), "InputEvent.MouseButton.Pre");
        boolean handled = false;
        if (pre == null || !pre.isCanceled()) {
            handled = screen.mouseClicked(x, y, button);
            GameSession.post(host, new InputEvent.MouseButton.Post(button, 1, 0), "InputEvent.MouseButton.Post");
        }
        if (mc.screen == screen) screen.mouseReleased(x, y, button);
        GameSession.post(host, new InputEvent.MouseButton.Post(button, 0, 0), "InputEvent.MouseButton.Post");
        host.log("click (" + a[0] + "," + a[1] + ") button " + button + (handled ? " handled" : " not handled"));
        afterScreenAction(host);
    }

    private static Screen requireScreen(Launcher host) {
        GameSession s = host.requireSession();
        if (s.client == null || s.client.screen == null) throw new IllegalStateException("no screen is open");
        return s.client.screen;
    }

    private static void afterScreenAction(Launcher host) {
        GameSession s = host.requireSession();
        s.printNewMessages();
        printScreen(host);
    }

    /** Renders the open screen once and prints the text it drew, top to bottom. */
    static void printScreen(Launcher host) {
        GameSession s = host.requireSession();
        Screen screen = s.client == null ? null : s.client.screen;
        if (screen == null) {
            host.out().println("[screen] (none)");
            return;
        }
        Minecraft mc = s.client;
        int mx = (int) (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth());
        int my = (int) (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight());
        GuiGraphics.renderFrame(screen, mx, my, 0.0F);
        host.out().println("[screen] " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
        String dump = GuiGraphics.lastFrameDump();
        for (String line : dump.split("\n")) if (!line.isEmpty()) host.out().println("[screen] " + line);
    }

    // ---------------------------------------------------------------- save / load

    private static void reload(Launcher host, boolean saveFirst) {
        GameSession s = host.requireSession();
        if (saveFirst || lastSave == null) lastSave = WorldSave.write(s.server, s.player);
        s.stop();
        host.log("world stopped; starting it again from the save");
        host.replaceSession(GameSession.start(host, lastSave));
        GameSession n = host.requireSession();
        host.log("world loaded: " + n.overworld.entityCount() + " entities (ids change on load), player at " + fmt(n.player.position()));
        entities(host, "");
    }

    // ---------------------------------------------------------------- helpers

    /** After an action: the client catches up, chat is printed, and a screen the action opened is printed. */
    private static void after(Launcher host, GameSession s) {
        s.syncClient();
        s.printNewMessages();
        Screen now = s.client == null ? null : s.client.screen;
        if (now != null && now != lastPrinted) printScreen(host);
        lastPrinted = now;
    }

    private static Screen lastPrinted;

    private static Entity entity(GameSession s, String id) {
        if (id.equalsIgnoreCase("player")) return s.player;
        Entity e = s.overworld.getEntity(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity with id " + id);
        return e;
    }

    private static double[] coords(String[] a, int from, Vec3 base) {
        if (a.length < from + 3) return new double[]{base.x, base.y, base.z};
        double[] out = new double[3];
        double[] b = {base.x, base.y, base.z};
        for (int i = 0; i < 3; i++) {
            String t = a[from + i];
            // Reads only absolute numbers and ~ offsets from base. For example, with the player at
            // x 10, "~2" gives 12 and "~" alone gives 10. The game's ^ local coordinates are not
            // handled and fail in parseDouble.
            out[i] = t.startsWith("~") ? b[i] + (t.length() > 1 ? Double.parseDouble(t.substring(1)) : 0) : Double.parseDouble(t);
        }
        return out;
    }

    private static List<String> words(String args) {
        List<String> out = new ArrayList<>();
        for (String w : args.trim().split("\\s+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static String fmt(Vec3 v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }
}
