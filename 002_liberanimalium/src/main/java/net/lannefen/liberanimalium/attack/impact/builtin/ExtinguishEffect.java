/*
 * Puts out a projectile that touches water, either because it is in water or because it struck a
 * water block. On the server it then shows smoke and plays a hiss, and it removes the projectile
 * on either side. Without water it returns false and leaves everything as it was.
 */
package net.lannefen.liberanimalium.attack.impact.builtin;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.attack.impact.ImpactEffect;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ExtinguishEffect implements ImpactEffect {
    @Override
    public boolean apply(AttackProjectileEntity projectile, HitResult hit, ImpactConfig config) {
        // Extinguish by water contact: the projectile being in water, or water in the struck block.
        boolean inWater = projectile.isInWater();
        // The block lookup runs only when the projectile is not already wet and the hit is a block
        // hit, which makes the cast below valid. Entity hits and null hits depend on isInWater
        // alone.
        if (!inWater && hit != null && hit.getType() == HitResult.Type.BLOCK) {
            BlockHitResult blockHit = (BlockHitResult) hit;
            inWater = projectile.level().getFluidState(blockHit.getBlockPos()).is(FluidTags.WATER);
        }
        if (!inWater) {
            return false;
        }
        // Particles and sound are sent only from the server level, but the discard below runs on
        // both sides.
        if (projectile.level() instanceof ServerLevel serverLevel) {
            Vec3 pos = hit != null ? hit.getLocation() : projectile.position();
            serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    pos.x, pos.y + 0.1, pos.z, 18, 0.30, 0.10, 0.30, 0.04);
            serverLevel.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 1.0f, 0.9f + serverLevel.random.nextFloat() * 0.2f);
        }
        projectile.discard();
        return true;
    }
}
