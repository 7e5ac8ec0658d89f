package net.lannefen.liberanimalium.chassis;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * The engine's way to speak to a player, without naming the channel.
 *
 * <p>Every line goes through one replaceable sink, so a host that wants the messages
 * somewhere else intercepts a single call. The default sink is the action bar.
 */
public final class Notices {

    private Notices() {}

    /** Where a line addressed to a player goes. */
    @FunctionalInterface
    public interface Sink {
        void tell(Player player, Component line);
    }

    /**
     * The true flag sends the line to the action bar instead of chat.
     */
    private static final Sink ACTION_BAR =
            (player, line) -> player.displayClientMessage(line, true);

    /**
     * Volatile, so a sink set on one thread is seen by the threads that call tell.
     */
    private static volatile Sink sink = ACTION_BAR;

    /** Reroute the engine's lines; {@code null} restores the action bar. */
    public static void sink(Sink host) {
        // A null resets to the default, so tell never meets a null sink.
        sink = host == null ? ACTION_BAR : host;
    }

    /** Say a line to a player — wherever the host has put such words. */
    public static void tell(Player player, Component line) {
        sink.tell(player, line);
    }
}
