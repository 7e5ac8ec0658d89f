package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes mouse-look while riding to whichever rotation engine owns it.
 *
 * <p>Two engines share the input:
 * <ul>
 *   <li>{@link FaunaFlightRotationComponent} - rolling in flight.
 *   <li>{@link ClimbEngine} - steering a climb.
 * </ul>
 * The climb engine takes precedence when both are present.
 *
 * <p>The rotation vanilla applies in {@code turnPlayer} is measured between HEAD and
 * RETURN, undone, and handed to the engine instead.
 */
@Mixin(MouseHandler.class)
public class MouseHandlerMixin {

    @Shadow(aliases = "f_91503_")
    @Final
    private Minecraft minecraft;

    /**
     * Seeded at construction so the first frame's delta is measured from when the handler was
     * created.
     */
    @Unique private double liberanimalium_lastEventTime = System.nanoTime() / 1e9;
    @Unique private boolean liberanimalium_capturing = false;
    @Unique private float liberanimalium_preXRot;
    @Unique private float liberanimalium_preYRot;
    @Unique private float liberanimalium_preXRotO;
    @Unique private float liberanimalium_preYRotO;
    @Unique private double liberanimalium_mouseDelta;
    /** The flight rotation component of the mount being ridden this frame. */
    @Unique private FaunaFlightRotationComponent liberanimalium_pendingRotComp;
    /** The climb engine of the mount, if climbing; checked first on return. */
    @Unique private ClimbEngine liberanimalium_pendingClimb;

    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void onTurnHead(CallbackInfo ci) {
        // The clock is converted from nanoseconds to seconds.
        double currentTime = System.nanoTime() / 1e9;
        double mouseDelta = currentTime - liberanimalium_lastEventTime;
        liberanimalium_lastEventTime = currentTime;
        // The state is reset on every call, so an early return below leaves RETURN nothing stale
        // to act on.
        liberanimalium_capturing = false;
        liberanimalium_pendingRotComp = null;
        liberanimalium_pendingClimb = null;

        if (minecraft.player == null) {
            return;
        }

        // Without a grabbed mouse in an active window nothing is captured, and vanilla turning is
        // left as is.
        if (!minecraft.mouseHandler.isMouseGrabbed() || !minecraft.isWindowActive()) {
            return;
        }

        Entity vehicle = minecraft.player.getVehicle();
        if (!(vehicle instanceof FaunaBase body)) {
            return;
        }

        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        ClimbEngine climb = ClimbEngine.lookOf(body);
        // Capture happens only while climbing or while the flight component is rolling.
        if (climb == null && (rotComp == null || !rotComp.isRolling())) {
            return; // free flight - vanilla mouse steering pitches / yaws
        }

        // The pre-turn angles are saved so RETURN can undo vanilla's turn.
        liberanimalium_preXRot = minecraft.player.getXRot();
        liberanimalium_preYRot = minecraft.player.getYRot();
        liberanimalium_preXRotO = minecraft.player.xRotO;
        liberanimalium_preYRotO = minecraft.player.yRotO;

        liberanimalium_capturing = true;
        liberanimalium_pendingRotComp = rotComp;
        liberanimalium_pendingClimb = climb;
        if (climb != null) {
            // Zero the pitch so that after vanilla's turn it holds the pitch step itself.
            minecraft.player.setXRot(0.0f);
        }

        // Replace implausible frame times with a nominal step.
        if (mouseDelta > 0.05 || mouseDelta <= 0.0) {
            // Accepted range is (0, 0.05] seconds. For example, a 0.2 s hitch or a zero delta both
            // become 0.01.
            mouseDelta = 0.01;
        }

        liberanimalium_mouseDelta = mouseDelta;
    }

    @Inject(method = "turnPlayer", at = @At("RETURN"))
    private void onTurnReturn(CallbackInfo ci) {
        // Nothing was captured at HEAD, so vanilla's rotation stays.
        if (!liberanimalium_capturing) {
            return;
        }
        // Cleared at once, so each capture is consumed by exactly one RETURN.
        liberanimalium_capturing = false;

        FaunaFlightRotationComponent rotComp = liberanimalium_pendingRotComp;
        liberanimalium_pendingRotComp = null;
        ClimbEngine climb = liberanimalium_pendingClimb;
        liberanimalium_pendingClimb = null;

        if (minecraft.player == null) {
            return;
        }

        // Climb is checked before roll, so it takes precedence when both are present.
        if (climb != null)
        {
            // First recover the deltas vanilla applied,
            // then undo its rotation, and finally feed the pair to the engine.
            float pitchStep = minecraft.player.getXRot();
            // The step is wrapped to [-180, 180). For example, 179 to -179 gives -358, which wraps
            // to 2.
            float yawStep = Mth.wrapDegrees(minecraft.player.getYRot() - liberanimalium_preYRot);

            minecraft.player.setXRot(liberanimalium_preXRot);
            minecraft.player.setYRot(liberanimalium_preYRot);
            minecraft.player.xRotO = liberanimalium_preXRotO;
            minecraft.player.yRotO = liberanimalium_preYRotO;

            climb.turnLook(yawStep, pitchStep);
            return;
        }
        if (rotComp != null)
        {
            // Pitch is not wrapped, unlike yaw.
            float pitchDelta = minecraft.player.getXRot() - liberanimalium_preXRot;
            float yawDelta = Mth.wrapDegrees(minecraft.player.getYRot() - liberanimalium_preYRot);

            // Both angles are restored before the engine is fed, so the player's own view does not
            // move from this turn.
            minecraft.player.setXRot(liberanimalium_preXRot);
            minecraft.player.setYRot(liberanimalium_preYRot);
            minecraft.player.xRotO = liberanimalium_preXRotO;
            minecraft.player.yRotO = liberanimalium_preYRotO;

            // Divide out the 0.15 factor vanilla applies when turning.
            rotComp.changeFlightLook(pitchDelta / 0.15, yawDelta / 0.15, 0, liberanimalium_mouseDelta);
        }
    }
}
