// Stand-in for the host API type net.neoforged.neoforge.network.registration.HandlerThread (skeleton; no registry serves it).
package net.neoforged.neoforge.network.registration;

public class HandlerThread {
}
