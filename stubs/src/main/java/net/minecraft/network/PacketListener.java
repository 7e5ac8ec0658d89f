// Stand-in for Minecraft's net.minecraft.network.PacketListener: the receiver side of a packet.
package net.minecraft.network;

public interface PacketListener {
}
