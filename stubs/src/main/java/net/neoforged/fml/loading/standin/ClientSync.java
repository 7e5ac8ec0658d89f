// Stand-in host: keeps the client's world in step with the integrated server, as the game's packets would. The client
// level's game and day time follow the server level's (the time packet). Every server
// entity gets a client copy (same id, made by its EntityType on the client level) whose position, rotation, motion, synched
// data and riding follow the server's; the local player follows the server player's inventory and health, moves itself
// (its position goes back to the server) unless the server moved it or it rides something (then only its rotation goes back).
package net.neoforged.fml.loading.standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class ClientSync {
    private final GameSession session;
    private final Map<Integer, Entity> copies = new LinkedHashMap<>();
    private Vec3 lastPos;
    private float lastYRot, lastXRot;
    // The vehicle the local player steers: its client copy leads, as the game's vehicle-move packets make it.
    private Entity steered;
    private Vec3 steeredPos;

    ClientSync(GameSession session) {
        this.session = session;
    }

    Entity copyOf(Entity serverEntity) {
        if (serverEntity == null) return null;
        if (serverEntity == session.player) return session.localPlayer;
        return copies.get(serverEntity.getId());
    }

    /** Server to client: entities appear, move, change and go; the local player gets its inventory, health and moves. */
    void toClient() {
        ClientLevel level = session.client.level;
        if (level == null) return;
        level.setGameTime(session.overworld.getGameTime());
        level.setDayTime(session.overworld.getDayTime());
        Set<Integer> alive = new HashSet<>();
        for (Entity e : session.overworld.getAllEntities()) {
            if (e == session.player || e.isRemoved()) continue;
            alive.add(e.getId());
            Entity copy = copies.get(e.getId());
            if (copy == null) {
                copy = create(e, level);
                if (copy == null) continue;
            } else {
                assign(copy, e.getEntityData().packDirty());
            }
            if (e == steered && e.position().equals(steeredPos)) continue;
            follow(copy, e);
        }
        for (var it = copies.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (alive.contains(entry.getKey())) continue;
            Entity copy = entry.getValue();
            copy.stopRiding();
            copy.discard();
            level.removeEntityFromLevel(copy);
            it.remove();
        }
        for (Entity e : session.overworld.getAllEntities()) {
            Entity copy = copyOf(e);
            if (copy != null) ride(copy, copyOf(e.getVehicle()));
        }
        playerToClient();
    }

    /** Client to server: the local player's own movement and sneaking (what the game's movement packets carry). */
    void toServer() {
        LocalPlayer local = session.localPlayer;
        ServerPlayer player = session.player;
        if (local == null || player == null) return;
        player.setShiftKeyDown(local.isShiftKeyDown());
        player.setSprinting(local.isSprinting());
        Entity vehicleCopy = local.getVehicle();
        steered = null;
        if (vehicleCopy != null && vehicleCopy.getControllingPassenger() == local && player.getVehicle() != null) {
            Entity vehicle = player.getVehicle();
            vehicle.moveTo(vehicleCopy.getX(), vehicleCopy.getY(), vehicleCopy.getZ(), vehicleCopy.getYRot(), vehicleCopy.getXRot());
            vehicle.setYHeadRot(vehicleCopy.getYHeadRot());
            vehicle.setOnGround(vehicleCopy.onGround());
            steered = vehicle;
            steeredPos = vehicle.position();
        }
        if (player.isPassenger()) {
            // A passenger's client sends only its rotation each tick (the game's ServerboundMovePlayerPacket.Rot); its
            // position is the vehicle's.
            player.setYRot(local.getYRot());
            player.setXRot(local.getXRot());
            player.setYHeadRot(local.getYHeadRot());
            return;
        }
        Vec3 pos = local.position();
        if (!pos.equals(lastPos) || local.getYRot() != lastYRot || local.getXRot() != lastXRot) {
            player.moveTo(pos.x, pos.y, pos.z, local.getYRot(), local.getXRot());
            player.setYHeadRot(local.getYHeadRot());
            remember(player);
        }
    }

    private Entity create(Entity e, ClientLevel level) {
        Entity copy;
        try {
            copy = e.getType().create(level);
        } catch (RuntimeException | LinkageError ex) {
            session.host().error("client copy of " + e.getType() + " #" + e.getId(), ex);
            return null;
        }
        if (copy == null) return null;
        try {
            CompoundTag tag = e.saveWithoutId(new CompoundTag());
            tag.remove("Passengers");
            copy.load(tag);
        } catch (RuntimeException | LinkageError ex) {
            session.host().error("loading the client copy of #" + e.getId(), ex);
        }
        assign(copy, e.getEntityData().getNonDefaultValues());
        e.getEntityData().packDirty();
        copy.setId(e.getId());
        follow(copy, e);
        copy.setOldPosAndRot();
        if (!level.addFreshEntity(copy)) return null;
        copies.put(e.getId(), copy);
        return copy;
    }

    private static void assign(Entity copy, java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> values) {
        if (values != null && !values.isEmpty()) copy.getEntityData().assignValues(values);
    }

    private static void follow(Entity copy, Entity e) {
        copy.setPos(e.getX(), e.getY(), e.getZ());
        copy.setYRot(e.getYRot());
        copy.setXRot(e.getXRot());
        copy.setYHeadRot(e.getYHeadRot());
        if (copy instanceof LivingEntity lc && e instanceof LivingEntity le) {
            lc.yBodyRot = le.yBodyRot;
            if (lc.getHealth() != le.getHealth()) lc.setHealth(le.getHealth());
        }
        if (!java.util.Objects.equals(copy.getCustomName(), e.getCustomName())) copy.setCustomName(e.getCustomName());
        copy.setDeltaMovement(e.getDeltaMovement());
        copy.setOnGround(e.onGround());
    }

    private static void ride(Entity copy, Entity vehicleCopy) {
        if (copy.getVehicle() == vehicleCopy) return;
        if (copy.isPassenger()) copy.stopRiding();
        if (vehicleCopy != null) copy.startRiding(vehicleCopy, true);
    }

    private void playerToClient() {
        LocalPlayer local = session.localPlayer;
        ServerPlayer player = session.player;
        if (local == null || player == null) return;
        Inventory from = player.getInventory(), to = local.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            ItemStack s = from.getItem(i);
            if (!ItemStack.matches(s, to.getItem(i))) to.setItem(i, s.copy());
        }
        to.selected = from.selected;
        local.setHealth(player.getHealth());
        // Mob effects on the player itself (the game's update/remove effect packets).
        var serverEffects = player.getActiveEffectsMap();
        for (var e : serverEffects.entrySet()) {
            var mine = local.getEffect(e.getKey());
            if (mine == null || mine.getAmplifier() != e.getValue().getAmplifier() || Math.abs(mine.getDuration() - e.getValue().getDuration()) > 1) {
                local.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(e.getValue()), null);
            }
        }
        for (var e : local.getActiveEffectsMap().keySet()) if (player.getEffect(e) == null) local.removeEffectNoUpdate(e);
        local.getAbilities().instabuild = player.getAbilities().instabuild;
        Vec3 pos = player.position();
        if (player.isPassenger() || !pos.equals(lastPos) || player.getYRot() != lastYRot || player.getXRot() != lastXRot) {
            local.moveTo(pos.x, pos.y, pos.z, player.getYRot(), player.getXRot());
            local.setYHeadRot(player.getYHeadRot());
            remember(player);
        }
    }

    private void remember(Entity player) {
        lastPos = player.position();
        lastYRot = player.getYRot();
        lastXRot = player.getXRot();
    }
}
