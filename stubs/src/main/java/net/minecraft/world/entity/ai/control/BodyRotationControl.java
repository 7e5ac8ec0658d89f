// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.BodyRotationControl: keeps body and head rotation together.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Body follows yaw while moving and, when still, follows the head, easing in after ten stable
 * ticks.
 */
public class BodyRotationControl implements Control {
    private final Mob mob;
    private int headStableTime;
    private float lastStableYHeadRot;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void clientTick() {
        double dx = mob.getX() - mob.xo;
        double dz = mob.getZ() - mob.zo;
        if (dx * dx + dz * dz > 2.5E-7) {
            mob.yBodyRot = mob.getYRot();
            mob.yHeadRot = Mth.rotateIfNecessary(mob.yHeadRot, mob.yBodyRot, mob.getMaxHeadYRot());
            lastStableYHeadRot = mob.yHeadRot;
            headStableTime = 0;
            return;
        }
        // Vanilla leaves the body unchanged while a mob rides this one; here it turns toward the
        // head.
        if (mob.getFirstPassenger() instanceof Mob) {
            mob.yBodyRot = Mth.rotateIfNecessary(mob.yBodyRot, mob.yHeadRot, mob.getMaxHeadYRot());
            return;
        }
        if (Math.abs(mob.yHeadRot - lastStableYHeadRot) > 15.0F) {
            headStableTime = 0;
            lastStableYHeadRot = mob.yHeadRot;
            mob.yBodyRot = Mth.rotateIfNecessary(mob.yBodyRot, mob.yHeadRot, mob.getMaxHeadYRot());
        } else {
            headStableTime++;
            if (headStableTime > 10) {
                int t = headStableTime - 10;
                float f = Mth.clamp(t / 10.0F, 0.0F, 1.0F);
                float max = mob.getMaxHeadYRot() * (1.0F - f);
                mob.yBodyRot = Mth.rotateIfNecessary(mob.yBodyRot, mob.yHeadRot, max);
            }
        }
    }
}
