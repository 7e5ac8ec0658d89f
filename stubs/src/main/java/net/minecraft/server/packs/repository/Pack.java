// Stand-in for the host API type net.minecraft.server.packs.repository.Pack (skeleton; no registry serves it).
package net.minecraft.server.packs.repository;

public class Pack {
    public static class Position {
    }
}
