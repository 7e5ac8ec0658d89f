// Stand-in for the host API type net.neoforged.neoforge.event.entity.EntityMountEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
