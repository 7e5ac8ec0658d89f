// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: only what this project calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** The entity the shape is asked for, or null for the empty context. */
    Entity getEntity();

    static CollisionContext empty() {
        return () -> null;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }
}
