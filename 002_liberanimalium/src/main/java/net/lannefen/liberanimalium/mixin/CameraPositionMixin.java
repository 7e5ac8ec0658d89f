package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.body.anim.extraction.CameraBoneExtractor;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.SurfaceFrame;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.render.AttitudePass;
import net.lannefen.liberanimalium.ride.client.CameraLeanData;
import net.lannefen.liberanimalium.ride.client.TurbulenceShake;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaCameraState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Syncs the camera orientation with the creature's visual orientation while riding.
 *
 * Before setup, the orientation quaternion (climb look, or rolling render orientation) and
 * the stable yaw/pitch/roll angles are cached in FaunaCameraState. After setup, the cached
 * quaternion replaces the camera rotation and its forwards/up/left vectors, and the camera
 * position is moved to the extracted saddle/camera bone of the model, plus lift, eye height,
 * lean and, in third person, the zoom distance back along the forward axis.
 */
@Mixin(Camera.class)
public abstract class CameraPositionMixin {

    @Shadow private Vector3f up;
    @Shadow private Vector3f forwards;
    @Shadow private Vector3f left;
    @Shadow private Quaternionf rotation;

    @Shadow public abstract void setPosition(double x, double y, double z);
    @Shadow public abstract void setPosition(Vec3 pos);
    @Shadow public abstract float getMaxZoom(float maxZoom);

    /**
     * While an orientation quaternion is cached, the camera returns it as its rotation,
     * turned 180 degrees about its local Y axis for third-person reverse.
     */
    @Inject(method = "rotation", at = @At("HEAD"), cancellable = true)
    private void liberanimalium$overrideCameraRotation(final CallbackInfoReturnable<Quaternionf> cir) {
        // A copy is returned, so callers that change the returned quaternion can't alter the
        // cached orientation.
        Quaternionf orient = FaunaCameraState.getOrientationQuaternion();
        if (orient != null) {
            Quaternionf cameraRot = new Quaternionf(orient);
            // rotateY turns about the quaternion's own Y axis, not world Y, so reverse view stays
            // level with a banked creature.
            if (FaunaCameraState.isThirdPersonReverse()) cameraRot.rotateY(Mth.PI);
            cir.setReturnValue(cameraRot);
        }
    }

    /**
     * Pre-setup hook: caches the per-mount camera state (stable angles, orientation quaternion
     * or plain roll) for the current frame.
     */
    @Inject(method = "setup", at = @At("HEAD"))
    private void preSetupSyncRoll(final BlockGetter level, final Entity entity,
                                   final boolean detached, final boolean thirdPersonReverse,
                                   final float partialTick, final CallbackInfo ci) {
        // This is stored on every setup, even when not riding, so the rotation() override and the
        // TAIL hook read this frame's flag.
        FaunaCameraState.setThirdPersonReverse(thirdPersonReverse);

        // Only the vehicle of the entity passed to setup counts; a null entity takes the reset
        // branch.
        if (entity != null && entity.getVehicle() instanceof FaunaBase body) {
            FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
            // Climb engine path: the look quaternion drives the camera directly.
            ClimbEngine climb = ClimbEngine.lookOf(body);
            // The climb path comes before the rolling path, so a climbing body never uses its
            // render orientation here.
            if (climb != null) {
                Quaternionf look = climb.look(partialTick);
                // Smoothing applies only in detached views; first person always uses the raw look.
                // The raw look is kept until a smoothed value exists.
                if (detached && RideSettings.isCameraLooseFollowEnabled()) {
                    Quaternionf smoothed = FaunaCameraState.getSmoothedOrientation();
                    if (smoothed != null) look = smoothed;
                }
                // Shake is added after the smoothed or raw quaternion is chosen, so it applies in
                // both cases.
                look = TurbulenceShake.onto(look);
                float[] pyr = FaunaFlightRotationComponent.decomposeSwingTwist(new Matrix3f().set(look));
                // The decomposition can yield NaN when looking straight along the vertical;
                // fall back to the entity yaw and zero roll.
                FaunaCameraState.setStableAngles(Float.isNaN(pyr[1]) ? entity.getYRot() : pyr[1],
                                                 pyr[0],
                                                 Float.isNaN(pyr[2]) ? 0f : pyr[2]);
                // A non-null quaternion makes the TAIL hook rebuild rotation and axes from it.
                FaunaCameraState.setOrientationQuaternion(look);
            } else if (rotComp != null && rotComp.isRolling()) {
                // Get the rebuilt camera angles from swing-twist decomposition
                float[] stable = rotComp.getStableCameraAngles();
                // The component returns the angles already in setStableAngles order, so they are
                // passed unchanged.
                FaunaCameraState.setStableAngles(stable[0], stable[1], stable[2]);
                
                // Apply smoothing for render-orientation path if enabled
                Quaternionf orient;
                if (detached && RideSettings.isCameraLooseFollowEnabled()) {
                    Quaternionf smoothed = FaunaCameraState.getSmoothedOrientation();
                    // Until smoothing has produced a value, the unsmoothed render orientation is
                    // used.
                    orient = (smoothed != null) ? smoothed : rotComp.getRenderOrientation(partialTick);
                } else {
                    orient = rotComp.getRenderOrientation(partialTick);
                }
                orient = TurbulenceShake.onto(orient);
                
                FaunaCameraState.setOrientationQuaternion(orient);
            } else {
                // Non-rolling path: use the wrapped roll so the raw accumulator doesn't tilt
                // the camera by a large angle instead of a small negative one.
                float rollDegrees = rotComp != null ? Mth.wrapDegrees(rotComp.getRoll(partialTick)) : 0f;
                // Negated because camera roll runs opposite to body roll. For example, an
                // accumulated 350 wraps to -10 and is stored as 10.
                FaunaCameraState.setCurrentRoll(-rollDegrees);
                // Clearing the quaternion makes rotation() and the TAIL hook keep vanilla
                // rotation, with only the roll applied.
                FaunaCameraState.setOrientationQuaternion(null);
            }
        } else {
            // Not riding a Fauna body: the roll state is reset for this frame.
            FaunaCameraState.clearRoll();
        }
    }
    
    /**
     * Position and rotation shift - runs AFTER setup() has set rotation/forwards/up/left.
     * When an orientation quaternion is cached, it replaces the camera rotation and axes.
     * The position is then moved to the saddle/camera attachment point of the body; in
     * third person the camera is moved back from that pivot along the forward axis by the
     * resolved zoom distance.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void postSetupSaddlePosition(final BlockGetter level, final Entity entity,
                                          final boolean detached, final boolean thirdPersonReverse,
                                          final float partialTick, final CallbackInfo ci) {
        // This reads the quaternion cached by the HEAD hook of the same setup call.
        Quaternionf orient = FaunaCameraState.getOrientationQuaternion();
        if (orient != null) {
            // Third-person reverse: turn 180 degrees about the local up axis to face the creature.
            Quaternionf cameraRot = new Quaternionf(orient);
            if (FaunaCameraState.isThirdPersonReverse()) cameraRot.rotateY(Mth.PI);
            this.rotation.set(cameraRot);

            // left/forwards/up derived from the orientation (vanilla convention: forwards=(0,0,±1),
            // left=(±1,0,0), up=(0,1,0)).
            float fDir = thirdPersonReverse? 1f : -1f;
            float lDir = thirdPersonReverse? 1f : -1f;
            // The axes come from orient, not cameraRot. Flipping the sign of forward and left
            // matches the 180-degree Y turn, and up is unchanged by it.
            this.forwards.set(0f, 0f, fDir).rotate(orient);
            this.up.set(0f, 1f, 0f).rotate(orient);
            this.left.set(lDir, 0f, 0f).rotate(orient);
        }

        // Positioning runs on every path, including the non-rolling one that keeps vanilla
        // rotation.
        boolean leanApplied = false;
        if (entity != null && entity.getVehicle() instanceof FaunaBase body) {
            Vec3 saddleOffset = CameraBoneExtractor.get(body.getId());
            // Ignore missing or implausibly large bone offsets.
            if (saddleOffset != null && Math.abs(saddleOffset.y) < 20 && Math.abs(saddleOffset.x) < 20 && Math.abs(saddleOffset.z) < 20) {
                // Interpolating between the previous and current tick matches where the body is
                // drawn this frame.
                double interpX = Mth.lerp(partialTick, body.xo, body.getX());
                double interpY = Mth.lerp(partialTick, body.yo, body.getY());
                double interpZ = Mth.lerp(partialTick, body.zo, body.getZ());

                // Loose follow: use the smoothed body position when available.
                if (detached && RideSettings.isCameraLooseFollowEnabled()) {
                    Vector3d smoothedPos = FaunaCameraState.getSmoothedPosition();
                    // The interpolated position is kept until a smoothed position exists.
                    if (smoothedPos != null) {
                        interpX = smoothedPos.x();
                        interpY = smoothedPos.y();
                        interpZ = smoothedPos.z();
                    }
                }

                // The eye sits eye-height along the camera `up` axis above the saddle point; the
                // attitude lift is applied along world up, or along the surface normal while climbing.
                double lift = AttitudePass.shiftAt(body, partialTick);
                // The climb engine is looked up only while climbing; otherwise the lift goes along
                // world up.
                ClimbEngine climbEngine = body.isClimbing() ? body.componentRegistry.get(ClimbEngine.class) : null;
                Vector3f liftUp = climbEngine == null ? new Vector3f(0, 1, 0)
                        : SurfaceFrame.up(climbEngine.attitude(partialTick));
                // Example: up = (0,1,0), saddle y 2.0, lift 0.5, eye height 1.62 gives pivot y =
                // body y + 4.12.
                Vec3 pivot = new Vec3(
                        interpX + saddleOffset.x + liftUp.x() * lift + up.x() * entity.getEyeHeight(),
                        interpY + saddleOffset.y + liftUp.y() * lift + up.y() * entity.getEyeHeight(),
                        interpZ + saddleOffset.z + liftUp.z() * lift + up.z() * entity.getEyeHeight());

                // Camera lean: shift the pivot by the lean offsets along the camera axes.
                double leanX = CameraLeanData.getLeanX();   // right/left
                double leanY = CameraLeanData.getLeanY();   // up/down
                double leanZ = CameraLeanData.getLeanZ();   // forward/back
                // Lean below 0.001 on every axis counts as none. leanX runs along `left`, leanY
                // along `up`, leanZ along `forwards`.
                if (Math.abs(leanX) > 0.001 || Math.abs(leanY) > 0.001 || Math.abs(leanZ) > 0.001) {
                    leanApplied = true;
                    pivot = pivot.add(
                            forwards.x() * leanZ + up.x() * leanY + left.x() * leanX,
                            forwards.y() * leanZ + up.y() * leanY + left.y() * leanX,
                            forwards.z() * leanZ + up.z() * leanY + left.z() * leanX
                    );
                }
                
                // Apply pivot with lean offsets
                this.setPosition(pivot);

                // Only detached views are pushed back; first person stays at the pivot.
                if (detached) {
                    double targetDist = RideSettings.getThirdPersonDistance();
                    // The physics sheet may not be loaded; then the configured distance is used as is.
                    if (PhysicsSheet.loaded()) {
                        // Example: a configured distance of 4 with cameraDistance 1.5 gives 6,
                        // before terrain shortening.
                        targetDist *= PhysicsSheet.of(body).weight(body.getWeightClass()).cameraDistance();
                    }
                    // getMaxZoom shortens the distance so the camera doesn't clip into terrain.
                    double actualDist = this.getMaxZoom((float) targetDist);

                    // Move back from the pivot along the forward axis.
                    Vec3 thirdPersonPos = pivot.add(
                        forwards.x() * -actualDist,
                        forwards.y() * -actualDist,
                        forwards.z() * -actualDist
                    );
                    // The camera ends on the forward axis through the pivot, so it keeps the pivot
                    // centred.
                    this.setPosition(thirdPersonPos);
                }
            }
        }

        // This runs after the position steps unless the lean was already added to the pivot. It
        // checks the local player's vehicle itself, not the entity passed to setup.
        if (!leanApplied) liberanimalium$rideLean();
    }

    /**
     * Applies the camera lean offset along the current camera axes while the local player
     * rides a FaunaBase.
     */
    @Unique
    private void liberanimalium$rideLean() {
        Player player = Minecraft.getInstance().player;

        if (player != null && player.getVehicle() instanceof FaunaBase) {
            double leanX = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanX();
            double leanY = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanY();
            double leanZ = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanZ();
            if (Math.abs(leanX) > 0.001 || Math.abs(leanY) > 0.001 || Math.abs(leanZ) > 0.001) {
                double dx = forwards.x() * leanZ + up.x() * leanY + left.x() * leanX;
                double dy = forwards.y() * leanZ + up.y() * leanY + left.y() * leanX;
                double dz = forwards.z() * leanZ + up.z() * leanY + left.z() * leanX;
                // This adds to whatever position setup and the steps above left.
                Vec3 at = ((Camera)(Object)this).getPosition();
                this.setPosition(new Vec3(at.x + dx, at.y + dy, at.z + dz));
            }
        }
    }
}
