// Stand-in for the host API type net.minecraft.network.protocol.common.custom.CustomPacketPayload (skeleton; no registry serves it).
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type {
    }
}
