package net.lannefen.liberanimalium.compat;

import net.lannefen.liberanimalium.compat.v21.ServersImpl;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Minecraft server-side queries. One call on this version; the version-specific code lives
 * entirely in {@code v21/ServersImpl}.
 */
public final class Servers {

    /**
     * Holds only static forwards into the version package, so callers can stay off the v21 types.
     */
    private Servers() {
    }

    /** The average time the server spends ticking, in milliseconds. */
    public static float averageTickMillis(MinecraftServer server) {
        return ServersImpl.averageTickMillis(server);
    }

    /** Whether {@code player} has earned the advancement with {@code id}. */
    public static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        return ServersImpl.hasAdvancement(player, id);
    }
}
