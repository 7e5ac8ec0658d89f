// Stand-in for the host API type net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
