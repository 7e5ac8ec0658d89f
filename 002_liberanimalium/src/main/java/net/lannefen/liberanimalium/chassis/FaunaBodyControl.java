package net.lannefen.liberanimalium.chassis;

import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

/**
 * Body rotation from {@link WalkEngine}: the body faces the travel facing,
 * and while moving the head is pulled to within its max yaw of the body.
 */
public class FaunaBodyControl extends BodyRotationControl {
    private final Mob mob;

    public FaunaBodyControl(Mob mob) {
        super(mob);
        this.mob = mob;
    }

    @Override
    public void clientTick() {
        // The body yaw is set outright each tick, with no easing. A controlling passenger changes
        // which facing WalkEngine returns.
        mob.yBodyRot = WalkEngine.travelFacing(mob, mob.getControllingPassenger() != null);
        if (isMoving()) {
            // Turns the head just enough to sit within the max head yaw of the body.
            mob.yHeadRot = Mth.rotateIfNecessary(
                    mob.yHeadRot, mob.yBodyRot, mob.getMaxHeadYRot());
        }
    }

    private boolean isMoving() {
        // Only horizontal position counts, so purely vertical motion leaves the head free of the
        // body.
        return mob.getX() != mob.xOld || mob.getZ() != mob.zOld;
    }
}
