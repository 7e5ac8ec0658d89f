// Stand-in for the host API type net.minecraft.client.multiplayer.ClientLevel (skeleton; no registry serves it).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
