// Stand-in for the host API type net.neoforged.neoforge.network.PacketDistributor (skeleton; no registry serves it).
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
