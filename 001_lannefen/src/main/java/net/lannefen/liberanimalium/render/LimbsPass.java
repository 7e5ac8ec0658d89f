package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * limbs — limb-reach placement through {@link LimbReachComponent#applyReach}, from the
 * frame's drawn stand, model-to-stand transform and partial tick.
 *
 * <p>Skipped while the legs are inactive at the current level of detail, for a passenger
 * of anything but a player, and for a held body.
 */
final class LimbsPass implements RigPass {
    @Override public String name() { return "limbs"; }

    @Override
    public void solve(RigFrame frame) {
        // Level of detail: no reach while the legs are inactive.
        if (frame.body instanceof FaunaBase f) {
            // FaunaBase bodies use their own level of detail. Other bodies use their entity's, and
            // a body without an entity skips the check.
            if (!RigLod.of(f).legsActive()) return;
        } else if (frame.body.animEntity() != null && !RigLod.of(frame.body.animEntity()).legsActive()) {
            return;
        }
        // A passenger (unless carried by a player) keeps its limbs still.
        Entity driver = frame.body.animEntity();
        // A body carried by a player still places its limbs.
        if (driver != null && driver.isPassenger()
                && !(driver.getVehicle() instanceof Player)) return;
        // A held body keeps its limbs still.
        if (driver != null && Grip.held(driver)) return;
        LimbReachComponent reach = LimbReachComponent.of(frame.body);
        if (reach == null) return;
        // Every bone the reach moved is captured.
        for (String bone : reach.applyReach(frame.skeleton, frame.drawnStand(), frame.modelToStand(), frame.partialTick)) {
            FaunaProceduralAnimator.capture(frame, bone);
        }
    }
}
