// Stand-in for Minecraft's net.minecraft.world.level.gameevent.EntityPositionSource: only what this project calls.
package net.minecraft.world.level.gameevent;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EntityPositionSource implements PositionSource {
    private final Entity entity;
    private final float yOffset;

    public EntityPositionSource(Entity entity, float yOffset) {
        this.entity = entity;
        this.yOffset = yOffset;
    }

    @Override
    public Optional<Vec3> getPosition(Level level) {
        if (entity.isRemoved()) return Optional.empty();
        return Optional.of(entity.position().add(0.0, yOffset, 0.0));
    }
}
