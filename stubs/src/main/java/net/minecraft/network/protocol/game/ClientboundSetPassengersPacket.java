// Stand-in for the host API type net.minecraft.network.protocol.game.ClientboundSetPassengersPacket (skeleton; no registry serves it).
package net.minecraft.network.protocol.game;

public class ClientboundSetPassengersPacket {
}
