package net.lannefen.bookofdragons.item.custom;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryEntry;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonNames;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.util.TerrainUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Whistle's recall logic: brings a tamed dragon to its player, whether it is loaded, stored in
 * the registry, or only known by its last position.
 */
public final class WhistleStable {

    /** Ticket level held around a dragon's last known position while it is being reached. */
    public static final int FAR_LEVEL = 2;

    private WhistleStable() {}

    /** Every way a call resolves. */
    public enum Outcome {
        /** The dragon is coming, or has been brought out behind the player. */
        CALLED,
        /** Its last known chunk is being loaded; the result is told later. */
        REACHING,
        /** No last known position to go to. */
        NOT_FOUND,
        /** The chunk was held but the dragon did not show up in time. */
        LOST_TRAIL,
        /** The dragon is in another dimension. */
        OTHER_WORLD,
        /** The dragon is carrying someone or is itself riding something. */
        CARRYING,
        /** The dragon is incapacitated. */
        DOWN,
        /** The dragon could not be brought out. */
        FAILED
    }

    /** What a call did. {@code dragon} is the live body, when there is one. */
    public record Call(Outcome outcome, @Nullable DragonBase dragon) {}

    /**
     * One dragon being reached for. The level is kept as a key, so a pending entry holds no world
     * reference.
     */
    private record Reach(UUID player, ResourceKey<Level> level, String name, long until) {}

    /** Dragons being reached, by id. */
    private static final Map<UUID, Reach> REACHING = new ConcurrentHashMap<>();

    /** How many ticks a reach waits for the dragon to load before giving up. */
    private static final long REACH_TICKS = 200L;

    /** How high above the ground a flying dragon arrives. */
    private static final double ARRIVAL_HEIGHT = 20.0;

    /**
     * Registers the tick that resolves pending reaches. Call it once; without it, a call that
     * answers REACHING never gets a follow-up and its entry stays in the map.
     */
    public static void init() {
        CommonEvents.SERVER_TICK_END.register(WhistleStable::tick);
    }

    /**
     * Bring the dragon with the given id to the player, or report why it cannot come.
     */
    public static Call call(ServerPlayer player, ServerLevel level, UUID id) {
        // A loaded body is looked up in every level first, so a dragon that is both loaded and
        // stored is always called as the live one.
        var registry = DragonRegistryData.get(level.getServer());
        var live = find(level.getServer(), id);
        if (live != null) {
            // The live body wins: drop any stored copy so it cannot be released again later.
            registry.take(id);
            return callLoaded(live, player, level);
        }
        if (!registry.isStored(id)) {
            // Neither loaded nor stored: fall back to its last known position, if any.
            return reach(player, level, registry.getDragon(id), id);
        }
        // A stored dragon is brought out behind the player; a null result means its body went back
        // into the registry.
        var arrived = release(player, level, id);
        return new Call(arrived == null ? Outcome.FAILED : Outcome.CALLED, arrived);
    }

    /**
     * Load the chunk at the dragon's last known position and wait for it to appear. A dragon that is
     * already being reached is not registered a second time.
     */
    private static Call reach(ServerPlayer player, ServerLevel level, @Nullable DragonRegistryEntry entry, UUID id) {
        // Without a last known position there is nothing to load, so no ticket is placed.
        if (entry == null || entry.getLastKnownPos() == null) return new Call(Outcome.NOT_FOUND, null);
        // Only chunks in the caller's level are loaded, so a dragon last seen elsewhere is refused
        // here.
        if (!level.dimension().equals(entry.getDimension())) return new Call(Outcome.OTHER_WORLD, null);
        // A repeated call while a reach is pending adds no second ticket and keeps the first
        // deadline, and the first caller is the one told the result.
        if (!REACHING.containsKey(id)) {
            BlockPos at = entry.getLastKnownPos();
            // A PORTAL ticket lapses on its own, so nothing here removes it, even when the reach
            // ends early.
            level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(at), FAR_LEVEL, at);
            // The deadline is in game ticks: called at game time 1000, the reach lasts until 1200.
            REACHING.put(id, new Reach(player.getUUID(), level.dimension(), entry.getCustomName(),
                    level.getGameTime() + REACH_TICKS));
        }
        return new Call(Outcome.REACHING, null);
    }

    /**
     * Resolves pending reaches: a dragon that has loaded is called, one that has not appeared before
     * its deadline is reported lost.
     */
    private static void tick(MinecraftServer server) {
        if (REACHING.isEmpty()) return;
        // Entries are removed while iterating; the ConcurrentHashMap iterator allows this without
        // a ConcurrentModificationException.
        for (var entry : REACHING.entrySet()) {
            var id = entry.getKey();
            var pending = entry.getValue();
            var level = server.getLevel(pending.level());
            var online = server.getPlayerList().getPlayer(pending.player());
            // The entry is dropped without telling anyone, since there is no one online to tell.
            if (level == null || online == null) {
                // The level is gone or the player is offline.
                REACHING.remove(id);
                continue;
            }
            // Only the reach's own level is searched, the one where the ticket was placed.
            if (level.getEntity(id) instanceof DragonBase dragon) {
                REACHING.remove(id);
                // Any stored copy is discarded, as in call, so the body is not released a second
                // time.
                DragonRegistryData.get(server).take(id);
                // The player may have changed dimension while waiting.
                var call = online.level() == level
                        ? callLoaded(dragon, online, level)
                        : new Call(Outcome.OTHER_WORLD, dragon);
                tell(online, call, pending.name());
            } else if (level.getGameTime() > pending.until()) {
                REACHING.remove(id);
                tell(online, new Call(Outcome.LOST_TRAIL, null), pending.name());
            }
        }
    }

    /**
     * A loaded dragon: ordered to follow when it is within its follow reach, relocated behind the
     * player when it is farther away, or refused when it is elsewhere, carrying or incapacitated.
     */
    private static Call callLoaded(DragonBase dragon, ServerPlayer player, ServerLevel level) {
        if (dragon.level() != level) return new Call(Outcome.OTHER_WORLD, dragon);
        if (dragon.isVehicle() || dragon.isPassenger()) return new Call(Outcome.CARRYING, dragon);
        if (dragon.getSyncedIsIncapacitated()) return new Call(Outcome.DOWN, dragon);
        // Squared distances are compared to avoid a square root; a reach of 32 means following
        // within 32 blocks.
        double following = reach(dragon, player);
        if (dragon.distanceToSqr(player) <= following * following) {
            dragon.componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FOLLOW, Modifier.TRAIL);
            return new Call(Outcome.CALLED, dragon);
        }
        return relocate(dragon, player, level);
    }

    /**
     * A loaded dragon too far away: drop what it holds, store its body in the registry, and release
     * it behind the player like a stored one.
     */
    private static Call relocate(DragonBase dragon, ServerPlayer player, ServerLevel level) {
        // The hold is dropped even when the save below fails and the dragon stays.
        var grip = dragon.grip();
        if (grip != null) grip.release(GripComponent.Release.DROP);
        // A body that has no owner or will not save stays where it is.
        var body = new CompoundTag();
        if (dragon.getOwnerUUID() == null || !dragon.save(body)) {
            return new Call(Outcome.FAILED, dragon);
        }
        // The body is stored before the entity is removed, so there is no moment when it exists
        // nowhere.
        DragonRegistryData.get(level.getServer()).store(new DragonRegistryData.Stored(
                dragon.getUUID(), dragon.getOwnerUUID(), DragonNames.of(dragon), body));
        // CHANGED_DIMENSION removes the entity without saving it with its chunk, so the registry
        // copy is the only one left. It must be removed before release, since adding an entity
        // whose UUID is still loaded fails.
        dragon.remove(Entity.RemovalReason.CHANGED_DIMENSION);
        var arrived = release(player, level, dragon.getUUID());
        return new Call(arrived == null ? Outcome.FAILED : Outcome.CALLED, arrived);
    }

    /**
     * Takes the stored body out of the registry and spawns it behind the player, following.
     *
     * @return the live dragon, or null when it could not be loaded or added; the stored body is put
     *         back into the registry in that case.
     */
    @Nullable
    private static DragonBase release(ServerPlayer player, ServerLevel target, UUID id) {
        var registry = DragonRegistryData.get(target.getServer());
        // The body is taken out before loading; both failure paths below must store it back or the
        // dragon is lost.
        var stored = registry.take(id);
        if (stored == null) return null;
        var entity = EntityType.loadEntityRecursive(stored.body(), target, e -> e);
        if (!(entity instanceof DragonBase dragon)) {
            registry.store(stored);
            return null;
        }
        // The arrival point is computed after loading because it depends on the dragon's own
        // follow range and flight.
        Vec3 arrival = behind(dragon, player, target);
        // Face the way the player is looking.
        dragon.moveTo(arrival.x, arrival.y, arrival.z, player.getYRot(), 0f);
        // Clears any motion saved in the body so it does not drift from the arrival point.
        dragon.setDeltaMovement(Vec3.ZERO);
        if (!target.tryAddFreshEntityWithPassengers(dragon)) {
            registry.store(stored);
            return null;
        }
        // Flying dragons arrive in the air and take off straight away.
        if (dragon.canFly()) dragon.getLocomotionOrchestrator()
                .requestTransition(LocomotionTransition.TAKEOFF, ModeChangeCause.WHISTLE);
        // Set after adding, so the command applies to the body that is now in the world.
        dragon.componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FOLLOW, Modifier.TRAIL);
        return dragon;
    }

    /**
     * A spot behind the direction the player faces, snapped to clear ground, and raised for a dragon
     * that can fly.
     */
    private static Vec3 behind(DragonBase dragon, ServerPlayer player, ServerLevel level) {
        double following = reach(dragon, player);
        // Just inside the follow range but never closer than 10 blocks: range 32 gives 30, range 8
        // gives 10.
        double distance = Math.max(following - 2.0, 10.0);
        // Only the horizontal part of the look direction is kept.
        Vec3 behind = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        // Looking straight up or down leaves almost no horizontal direction, so +Z is used and the
        // dragon lands toward -Z.
        behind = behind.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : behind.normalize();
        Vec3 goal = new Vec3(
                player.getX() - behind.x * distance,
                player.getY(),
                player.getZ() - behind.z * distance);
        Vec3 ground = TerrainUtils.snapAndClear(level, goal, dragon, 1.0);
        // A flying dragon is placed 20 blocks above the snapped ground, where its takeoff starts.
        return dragon.canFly() ? new Vec3(ground.x, ground.y + ARRIVAL_HEIGHT, ground.z) : ground;
    }

    /** Tell the player a call's outcome as a strip line. */
    public static void tell(ServerPlayer player, Call call, @Nullable String asLastKnownAs) {
        // The switch covers every Outcome, so a new outcome will not compile without a key. Each
        // key needs an entry under item.bookofdragons.dragon_whistle.
        var key = switch (call.outcome()) {
            case CALLED -> "summoning";
            case REACHING -> "reaching";
            case NOT_FOUND -> "out_of_reach";
            case LOST_TRAIL -> "lost_trail";
            case OTHER_WORLD -> "other_world";
            case CARRYING -> "carrying";
            case DOWN -> "down";
            case FAILED -> "dragon_not_found";
        };
        // A live dragon is named by itself; otherwise the last known name is used.
        var who = call.dragon() != null ? call.dragon().getName() : DragonNames.shown(asLastKnownAs);
        // CALLED and REACHING are shown green, every refusal or failure yellow.
        var good = call.outcome() == Outcome.CALLED || call.outcome() == Outcome.REACHING;
        Strip.say(player, Component.translatable("item.bookofdragons.dragon_whistle." + key, who)
                .withStyle(good ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
    }

    /** The live dragon by id, in whichever level it is loaded. */
    @Nullable
    static DragonBase find(MinecraftServer server, UUID id) {
        // The first level holding an entity with this id wins.
        for (var level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof DragonBase dragon) return dragon;
        }
        return null;
    }

    /** The dragon's follow range, doubled at bond level 2 or higher with the player. */
    private static double reach(FaunaBase dragon, Player player) {
        // Bond level 2 or higher doubles the range: a follow range of 16 becomes 32.
        return dragon.getAttributeValue(Attributes.FOLLOW_RANGE)
                * (dragon.bondLevel(player.getUUID()) >= 2 ? 2.0 : 1.0);
    }
}
