// Stand-in for the host API type net.neoforged.neoforge.event.server.ServerStoppingEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
