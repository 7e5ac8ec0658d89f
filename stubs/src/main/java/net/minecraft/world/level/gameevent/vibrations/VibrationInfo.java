// Stand-in for Minecraft's net.minecraft.world.level.gameevent.vibrations.VibrationInfo: only what this project calls.
package net.minecraft.world.level.gameevent.vibrations;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public record VibrationInfo(Holder<GameEvent> gameEvent, float distance, Vec3 pos, UUID uuid, UUID projectileOwnerUuid, Entity entity) {
    public VibrationInfo(Holder<GameEvent> gameEvent, float distance, Vec3 pos, Entity entity) {
        this(gameEvent, distance, pos, entity == null ? null : entity.getUUID(), ownerUuid(entity), entity);
    }

    private static UUID ownerUuid(Entity entity) {
        return entity instanceof Projectile p && p.getOwner() != null ? p.getOwner().getUUID() : null;
    }

    public Optional<Entity> getEntity(ServerLevel level) {
        if (entity != null) return Optional.of(entity);
        return uuid == null ? Optional.empty() : Optional.ofNullable(level.getEntity(uuid));
    }

    public Optional<Entity> getProjectileOwner(ServerLevel level) {
        Optional<Entity> source = getEntity(level);
        if (source.isPresent() && source.get() instanceof Projectile p && p.getOwner() != null) return Optional.of(p.getOwner());
        return projectileOwnerUuid == null ? Optional.empty() : Optional.ofNullable(level.getEntity(projectileOwnerUuid));
    }
}
