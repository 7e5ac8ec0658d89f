// Stand-in for the host API type net.neoforged.neoforge.event.OnDatapackSyncEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent {
}
