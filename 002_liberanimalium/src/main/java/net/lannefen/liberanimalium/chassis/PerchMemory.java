package net.lannefen.liberanimalium.chassis;

import java.util.function.Consumer;

import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Remembers a pet perched on a player out of band, in the player's persistent data.
 *
 * <p>Periodically the perched body's save tree is stashed under one NBT key on the player;
 * on login a stashed body is rebuilt at the player's position.
 */
public final class PerchMemory {

    /** NBT key, on the player's persistent data, holding a stashed perch tree. */
    private static final String KEY = "liberanimalium:perched";

    /** Server ticks between stash passes. */
    private static final int EVERY = 100;

    private PerchMemory() {}

    public static void init() {
        CommonEvents.SERVER_TICK_END.register(PerchMemory::tick);
        CommonEvents.PLAYER_LOGOUT.register(PerchMemory::forget);
        CommonEvents.PLAYER_LOGIN.register(PerchMemory::restore);
    }

    /** Stash each player's perched pet, or clear the stash when there is none. */
    private static void tick(MinecraftServer server) {
        // A pass runs only once every 100 server ticks, so a stash can be up to 100 ticks stale.
        if (server.getTickCount() % EVERY != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = player.getPersistentData();
            CompoundTag pet = new CompoundTag();
            // Only the first passenger is checked. When saving declines, the stash is cleared, not
            // left stale.
            if (player.getFirstPassenger() instanceof FaunaBase perched
                    && perched.saveAsPassenger(pet)) {
                data.put(KEY, pet);
            } else {
                data.remove(KEY);
            }
        }
    }

    /** Drop the stash when the player logs out. */
    private static void forget(ServerPlayer player) {
        player.getPersistentData().remove(KEY);
    }

    /**
     * Rebuild the stashed body, if any, at the player's position, and add it unless an entity
     * with its UUID is already in the level.
     */
    private static void restore(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(KEY)) return;

        CompoundTag pet = data.getCompound(KEY);
        // The stash is consumed once read.
        data.remove(KEY);

        ServerLevel level = player.serverLevel();
        // Passengers in the tree load too. The callback places each one at the player with the
        // player's yaw and zero pitch.
        Entity body = EntityType.loadEntityRecursive(pet, level, loaded -> {
            loaded.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0f);
            return loaded;
        });
        if (body == null) return;

        // Skipped when an entity with a UUID of the tree is already loaded, so the level never
        // holds two copies.
        level.tryAddFreshEntityWithPassengers(body);
    }
}
