// Stand-in for the host API type net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent {
}
