// Stand-in for the host API type net.minecraft.network.FriendlyByteBuf (skeleton; no registry serves it).
package net.minecraft.network;

public class FriendlyByteBuf {
}
