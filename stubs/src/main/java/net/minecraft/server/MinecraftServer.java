// Stand-in for the host API type net.minecraft.server.MinecraftServer (skeleton; no registry serves it).
package net.minecraft.server;

public class MinecraftServer {
}
