// Stand-in for the host API type com.mojang.serialization.MapCodec (skeleton; no registry serves it).
package com.mojang.serialization;

public class MapCodec {
    public static class MapCodecCodec {
    }
}
