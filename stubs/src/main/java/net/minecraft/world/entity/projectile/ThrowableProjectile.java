// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableProjectile: only what this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1F, shooter.getZ(), level);
        setOwner(shooter);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        double size = getBoundingBox().getSize() * 4.0;
        if (Double.isNaN(size)) size = 4.0;
        size *= 64.0;
        return distSqr < size * size;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        if (level() == null) return;
        HitResult hit = findHit();
        // Every non-miss hit goes straight to onHit here, unlike Minecraft, which first handles
        // portal and end gateway blocks and may deflect the projectile instead.
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement();
        double x = getX() + v.x, y = getY() + v.y, z = getZ() + v.z;
        updateRotation();
        float drag = isInWater() ? 0.8F : 0.99F;
        setDeltaMovement(v.scale(drag));
        applyGravity();
        setPos(x, y, z);
    }
}
