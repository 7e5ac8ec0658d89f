/*
 * Wraps MouseHandler.turnPlayer so mouse turning can be redirected while riding. At HEAD it times
 * the call, snapshots the player's pitch and yaw (current and previous-tick), and picks at most
 * one mode: locked by HandHold, view turning for RideCamera, or capturing for a climb engine or a
 * rolling flight component. At RETURN it measures what the normal turn changed, restores the
 * snapshot so the player's own look is untouched, and hands the change to the chosen target. The
 * flags are set at HEAD and cleared at RETURN of the same call, so the two injections must pair
 * up.
 */
package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.ride.client.RideCamera;
import net.lannefen.liberanimalium.ride.touch.HandHold;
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

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {

    @Shadow(aliases = "f_91503_") @Final private Minecraft minecraft;
    /**
     * Time of the previous turnPlayer call in seconds, derived from nanoTime.
     */
    @Unique
    private double liberanimalium_lastEventTime = System.nanoTime() / 1e9;
    @Unique
    private boolean liberanimalium_capturing = false;
    @Unique
    private boolean liberanimalium_viewing = false;
    @Unique
    private float liberanimalium_preXRot;
    @Unique
    private float liberanimalium_preYRot;
    @Unique
    private boolean liberanimalium_locked = false;
    @Unique
    private float liberanimalium_preXRotO;
    @Unique
    private float liberanimalium_preYRotO;
    /**
     * Seconds since the previous call, replaced by 0.01 when above 0.05 or not positive.
     */
    @Unique
    private double liberanimalium_mouseDelta;
    @Unique
    private FaunaFlightRotationComponent liberanimalium_pendingRotComp;
    @Unique
    private ClimbEngine liberanimalium_pendingClimb;

    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void onTurnHead(CallbackInfo ci) {
        double currentTime = System.nanoTime() / 1e9;
        double mouseDelta = currentTime - liberanimalium_lastEventTime;
        liberanimalium_lastEventTime = currentTime;
        // Every call starts with no mode, so state from the previous call cannot leak.
        liberanimalium_capturing = false;
        liberanimalium_viewing = false;
        liberanimalium_pendingRotComp = null;
        liberanimalium_pendingClimb = null;
        liberanimalium_locked = false;
        if (minecraft.player == null) return;
        // The HandHold lock is checked before the mouse-grabbed and window-active checks, so it
        // applies even when those fail.
        if (HandHold.locks()) {
            liberanimalium_locked = true;
            liberanimalium_preXRot = minecraft.player.getXRot();
            liberanimalium_preYRot = minecraft.player.getYRot();
            liberanimalium_preXRotO = minecraft.player.xRotO;
            liberanimalium_preYRotO = minecraft.player.yRotO;
            // For example, 0.016 s is kept, while 0.2 s or 0 s becomes 0.01.
            liberanimalium_mouseDelta = (mouseDelta > 0.05 || mouseDelta <= 0.0) ? 0.01 : mouseDelta;
            return;
        }
        if (minecraft.mouseHandler.isMouseGrabbed() && minecraft.isWindowActive()) {
            Entity vehicle = minecraft.player.getVehicle();
            if (vehicle instanceof FaunaBase body) {
                if (RideCamera.turnsView(body)) {
                    liberanimalium_preXRot = minecraft.player.getXRot();
                    liberanimalium_preYRot = minecraft.player.getYRot();
                    liberanimalium_preXRotO = minecraft.player.xRotO;
                    liberanimalium_preYRotO = minecraft.player.yRotO;
                    liberanimalium_viewing = true;
                    return;
                }
                FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
                ClimbEngine climb = ClimbEngine.lookOf(body);
                // Without a climb engine or an active roll, the normal turn is left to apply.
                if (climb == null && (rotComp == null || !rotComp.isRolling())) return;
                liberanimalium_preXRot = minecraft.player.getXRot();
                liberanimalium_preYRot = minecraft.player.getYRot();
                liberanimalium_preXRotO = minecraft.player.xRotO;
                liberanimalium_preYRotO = minecraft.player.yRotO;
                liberanimalium_capturing = true;
                liberanimalium_pendingRotComp = rotComp;
                liberanimalium_pendingClimb = climb;
                if (climb != null) {
                    // Pitch starts at zero so the normal turn's pitch clamp of ±90 degrees is
                    // unlikely to cut the step short.
                    minecraft.player.setXRot(0);
                }
                if (mouseDelta > 0.05 || mouseDelta <= 0.0) mouseDelta = 0.01;
                liberanimalium_mouseDelta = mouseDelta;
            }
        }
    }

    @Inject(method = "turnPlayer", at = @At("RETURN"))
    private void onTurnReturn(CallbackInfo ci) {
        if (liberanimalium_locked) {
            liberanimalium_locked = false;
            if (minecraft.player == null) return;
            minecraft.player.setXRot(liberanimalium_preXRot);
            minecraft.player.setYRot(liberanimalium_preYRot);
            minecraft.player.xRotO = liberanimalium_preXRotO;
            minecraft.player.yRotO = liberanimalium_preYRotO;
            // The player's look is frozen and the clamped elapsed time goes to HandHold.ease
            // instead.
            HandHold.ease(minecraft.player, liberanimalium_mouseDelta);
            return;
        }
        if (liberanimalium_viewing) {
            liberanimalium_viewing = false;
            if (minecraft.player == null) return;

            float pitchStep = minecraft.player.getXRot() - liberanimalium_preXRot;
            // wrapDegrees keeps the yaw step in -180..180, so 350 becomes -10.
            float yawStep = Mth.wrapDegrees(minecraft.player.getYRot() - liberanimalium_preYRot);

            // The previous-tick values are restored too, so rendering does not interpolate across
            // the discarded turn.
            minecraft.player.setXRot(liberanimalium_preXRot);
            minecraft.player.setYRot(liberanimalium_preYRot);
            minecraft.player.xRotO = liberanimalium_preXRotO;
            minecraft.player.yRotO = liberanimalium_preYRotO;

            // The measured steps turn the ride camera instead of the player.
            RideCamera.turn(yawStep, pitchStep);
            return;
        }
        if (!liberanimalium_capturing) return;
        liberanimalium_capturing = false;
        FaunaFlightRotationComponent rotComp = liberanimalium_pendingRotComp;
        liberanimalium_pendingRotComp = null;
        ClimbEngine climb = liberanimalium_pendingClimb;
        liberanimalium_pendingClimb = null;

        if (minecraft.player != null && climb != null) {
            // pitch was zeroed at HEAD, so the current pitch is the step itself
            float pitchStep = minecraft.player.getXRot();
            float yawStep = Mth.wrapDegrees(minecraft.player.getYRot() - liberanimalium_preYRot);

            minecraft.player.setXRot(liberanimalium_preXRot);
            minecraft.player.setYRot(liberanimalium_preYRot);
            minecraft.player.xRotO = liberanimalium_preXRotO;
            minecraft.player.yRotO = liberanimalium_preYRotO;

            // The climb engine receives the step in degrees.
            climb.turnLook(yawStep, pitchStep);
        } else if (minecraft.player != null && rotComp != null) {
            float pitchDelta = minecraft.player.getXRot() - liberanimalium_preXRot;
            float yawDelta = Mth.wrapDegrees(minecraft.player.getYRot() - liberanimalium_preYRot);
            minecraft.player.setXRot(liberanimalium_preXRot);
            minecraft.player.setYRot(liberanimalium_preYRot);
            minecraft.player.xRotO = liberanimalium_preXRotO;
            minecraft.player.yRotO = liberanimalium_preYRotO;
            // The normal turn scales raw mouse movement by 0.15 to get degrees, so dividing by
            // 0.15 recovers raw units: a 1.5 degree pitch step becomes 10.
            rotComp.changeFlightLook(pitchDelta / 0.15, yawDelta / 0.15, 0.0, liberanimalium_mouseDelta);
        }
    }
}
