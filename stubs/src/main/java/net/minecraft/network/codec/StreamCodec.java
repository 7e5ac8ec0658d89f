// Stand-in for the host API type net.minecraft.network.codec.StreamCodec (skeleton; no registry serves it).
package net.minecraft.network.codec;

public class StreamCodec {
}
