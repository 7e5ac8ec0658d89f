package net.lannefen.liberanimalium.compat.v21;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServersImpl {

    private ServersImpl() {}

    /** The server's average tick time, nanoseconds turned into milliseconds. */
    public static float averageTickMillis(MinecraftServer server) {
        return server.getAverageTickTimeNanos() / 1_000_000.0F;
    }

    /** False when the server knows no advancement with {@code id}. */
    public static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }
}
