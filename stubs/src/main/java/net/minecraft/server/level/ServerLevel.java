// Stand-in for the host API type net.minecraft.server.level.ServerLevel (skeleton; no registry serves it).
package net.minecraft.server.level;

public class ServerLevel {
}
