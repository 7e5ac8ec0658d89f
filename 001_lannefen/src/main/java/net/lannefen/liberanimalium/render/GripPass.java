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
 * grip — bends the limbs toward the grip box while a grip is shown, weighted by the
 * grip's shown weight, through {@link LimbReachComponent#applyGrip}.
 */
final class GripPass implements RigPass {

    @Override public String name() { return "grip"; }

    @Override
    public void solve(RigFrame frame) {
        // Only FaunaBase bodies grip; any other body is left as posed.
        if (!(frame.body instanceof FaunaBase body)) return;
        GripComponent grip = body.grip();
        if (grip == null) return;
        GripSpec spec = grip.spec();
        if (!spec.grips()) return;                       // this body does not grip
        float w = grip.shownWeight(frame.partialTick);
        // A zero weight returns before the debug override, so the override only applies while a
        // grip is shown.
        if (w <= 0f) return;
        // Debug override: NaN means "no override".
        float forced = GripWatch.weight;
        if (!Float.isNaN(forced)) w = forced;
        // The rotation of the model-to-world transform, shared by both box() calls.
        Quaternionf attitude =
                frame.modelToWorld.getNormalizedRotation(new Quaternionf());
        // No box means nothing to reach for. The supplier below recomputes the box with the same
        // attitude.
        if (grip.box(frame.partialTick, attitude) == null) return;
        LimbReachComponent reach = LimbReachComponent.of(body);
        if (reach == null) return;
        for (String bone : reach.applyGrip(frame.skeleton, frame.drawnPosition, frame.modelToWorld,
                spec, () -> grip.box(frame.partialTick, attitude), w, grip.closing(), frame.partialTick)) {
            FaunaProceduralAnimator.capture(frame, bone);
        }
        LocalPlayer me = Minecraft.getInstance().player;
        // The stance is reported under the local player's id, and only when one exists.
        if (me != null) grip.reportStance(me.getId());
    }
}
