package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Leg reach.
 *
 * <p>All limb IK lives behind {@link LimbReachComponent}; this pass runs it and reports the bones it wrote as
 * captures.
 */
final class LimbsPass implements RigPass {
    @Override public String name() { return "limbs"; }

    @Override public void solve(RigFrame frame) {
        // Legs are skipped when the rig's level of detail turns them off.
        if (frame.body instanceof FaunaBase fauna) {
            // A FaunaBase uses its own level of detail. Other bodies use their animated entity's,
            // and without one the check is skipped.
            if (!RigLod.of(fauna).legsActive()) return;
        } else if (frame.body.animEntity() != null
                   && !RigLod.of(frame.body.animEntity()).legsActive()) {
            return;
        }
        // A body riding something other than a player, or held by a grip, does not step.
        Entity carried = frame.body.animEntity();
        // Riding a player still lets the legs step; riding anything else, or being held by a grip,
        // does not.
        if (carried != null
                && ((carried.isPassenger() && !(carried.getVehicle() instanceof Player))
                    || Grip.held(carried))) {
            return;
        }
        LimbReachComponent reach = LimbReachComponent.of(frame.body);
        if (reach == null) return;
        // Reach is solved in stand space, and the bones it reports are captured.
        for (String bone : reach.applyReach(frame.model, frame.drawnStand(),
                frame.modelToStand(), frame.partialTick)) {
            FaunaProceduralAnimator.capture(frame, bone);
        }
    }
}
