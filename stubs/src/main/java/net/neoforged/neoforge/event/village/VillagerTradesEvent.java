// Stand-in for the host API type net.neoforged.neoforge.event.village.VillagerTradesEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.village;

public class VillagerTradesEvent {
}
