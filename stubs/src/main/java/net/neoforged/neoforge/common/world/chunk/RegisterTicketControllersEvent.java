// Stand-in for the host API type net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.common.world.chunk;

public class RegisterTicketControllersEvent {
}
