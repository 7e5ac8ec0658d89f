// Stand-in for the host API type net.neoforged.neoforge.event.RegisterCommandsEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
