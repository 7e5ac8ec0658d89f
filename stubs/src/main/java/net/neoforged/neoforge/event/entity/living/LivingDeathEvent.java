// Stand-in for the host API type net.neoforged.neoforge.event.entity.living.LivingDeathEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
