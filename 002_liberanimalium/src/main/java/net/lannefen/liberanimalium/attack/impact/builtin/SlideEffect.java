/*
 * Makes a projectile bounce off block surfaces. Each block hit reflects the velocity about the
 * struck face's world-space normal, and a real impact spends one of a limited number of bounces.
 * The remaining bounce count is stored on the projectile between hits. The effect can also light
 * fire beside the struck face, and any non-block hit removes the projectile.
 */
package net.lannefen.liberanimalium.attack.impact.builtin;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.data.impact.SlideImpact;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.attack.impact.ImpactEffect;
import net.lannefen.liberanimalium.config.WorldRules;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SlideEffect implements ImpactEffect {
    /**
     * Splits the velocity into its part along the normal and the rest, keeps the rest, and flips
     * the normal part scaled by bounciness. For example, (0.2, -0.3, 0) hitting an upward face (0,
     * 1, 0) with bounciness 0.5 gives (0.2, 0.15, 0). A unit-length normal is expected.
     */
    public static Vec3 reflect(Vec3 velocity, Vec3 faceNormal, float bounciness) {
        double dot = velocity.dot(faceNormal);
        Vec3 normalVel = faceNormal.scale(dot);
        Vec3 tangentVel = velocity.subtract(normalVel);
        return tangentVel.subtract(normalVel.scale(bounciness));
    }

    @Override
    public boolean apply(AttackProjectileEntity projectile, HitResult hit, ImpactConfig config) {
        if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
            SlideImpact slide = (SlideImpact) config;
            int bouncesLeft = projectile.getSlideBouncesRemaining();
            // A negative count means the projectile has not bounced yet, so it starts from the
            // configured maximum.
            if (bouncesLeft < 0) {
                bouncesLeft = slide.maxBounces();
            }

            BlockHitResult blockHit = (BlockHitResult) hit;
            // World-space face normal: turn the struck face's normal out through the sub-level pose.
            Vec3 faceNormal = SubLevels.turnOut(projectile.level(), Vec3.atCenterOf(blockHit.getBlockPos()),
                    Vec3.atLowerCornerOf(blockHit.getDirection().getNormal()));
            Vec3 velocity = projectile.getDeltaMovement();
            // Only an actual impact (moving into the surface) costs a bounce; a glancing hit just deflects.
            double dot = velocity.dot(faceNormal);
            // A projectile falling at -0.3 onto a floor gives dot -0.3 and costs a bounce, while a
            // skim at -0.02 costs nothing. A real impact with no bounces left removes the
            // projectile.
            if (dot < -0.05) {
                if (bouncesLeft <= 0) {
                    projectile.discard();
                    return true;
                }
                bouncesLeft--;
            }
            // Glancing hits are reflected as well.
            projectile.setDeltaMovement(reflect(velocity, faceNormal, slide.bounciness()));

            // Fire is placed only on the server, only when both config and world rule allow it,
            // and only into air on the struck face's side. Flag 11 notifies neighbours and
            // clients.
            if (!projectile.level().isClientSide && slide.setsFire() && WorldRules.maySetFire(projectile.level())) {
                BlockPos adjacentPos = blockHit.getBlockPos().relative(blockHit.getDirection());
                if (projectile.level().getBlockState(adjacentPos).isAir()) {
                    projectile.level().setBlock(adjacentPos, Blocks.FIRE.defaultBlockState(), 11);
                }
            }
            // The count is written back for glancing hits too, so the first block hit replaces the
            // negative starting value.
            projectile.setSlideBouncesRemaining(bouncesLeft);
            return true;
        }
        // Anything but a block hit: discard.
        projectile.discard();
        return true;
    }
}
