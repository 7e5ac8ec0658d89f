// Stand-in for the host API type net.neoforged.neoforge.event.entity.player.AttackEntityEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
