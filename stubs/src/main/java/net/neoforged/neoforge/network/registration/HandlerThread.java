// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.HandlerThread: which thread runs payload handlers.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
