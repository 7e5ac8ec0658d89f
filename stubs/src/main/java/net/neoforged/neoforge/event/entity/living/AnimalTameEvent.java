// Stand-in for the host API type net.neoforged.neoforge.event.entity.living.AnimalTameEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity.living;

public class AnimalTameEvent {
}
