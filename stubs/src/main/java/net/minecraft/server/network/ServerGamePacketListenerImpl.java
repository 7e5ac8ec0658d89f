// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what this project calls.
// A player's connection: it keeps what was sent to the player, in order.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Packets or payloads; both are recorded. */
    public void send(Object packet) { sent.add(packet); }

    public List<Object> sent() { return sent; }

    public void clearSent() { sent.clear(); }
}
