package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.grip.GripSpec;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.debug.client.GripWatch;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Quaternionf;

/**
 * Gripping.
 *
 * <p>Poses the gripping limbs onto the grip box, weighted by the grip's shown weight, and captures the bones it
 * wrote.
 */
final class GripPass implements RigPass {
    @Override public String name() { return "grip"; }

    @Override public void solve(RigFrame frame) {
        if (!(frame.body instanceof FaunaBase body)) return;
        GripComponent grip = body.grip();
        if (grip == null) return;

        GripSpec spec = grip.spec();
        if (!spec.grips()) return;
        float weight = grip.shownWeight(frame.partialTick);
        // With no shown weight, nothing is posed or captured and no stance is reported.
        if (weight <= 0.0F) return;
        // A debug override of the shown weight; NaN means none.
        float forced = GripWatch.weight;
        // The override is read only after the shown weight is positive, so it can change a running
        // grip's weight but never start one.
        if (!Float.isNaN(forced)) weight = forced;
        // The model's world attitude, handed to the grip box.
        Quaternionf attitude = frame.modelToWorld.getNormalizedRotation(new Quaternionf());
        // The box is checked once here. applyGrip then gets a supplier that recomputes it with the
        // same tick and attitude.
        if (grip.box(frame.partialTick, attitude) == null) return;

        LimbReachComponent reach = LimbReachComponent.of(body);
        if (reach == null) return;

        for (String bone : reach.applyGrip(frame.model, frame.drawnPosition, frame.modelToWorld,
                spec, () -> grip.box(frame.partialTick, attitude), weight, grip.closing(),
                frame.partialTick)) {
            // Only the bones applyGrip reports as written are captured.
            FaunaProceduralAnimator.capture(frame, bone);
        }

        // Report the stance on behalf of the local player.
        LocalPlayer me = Minecraft.getInstance().player;
        // The stance is reported only when a local player exists.
        if (me != null) grip.reportStance(me.getId());
    }
}
