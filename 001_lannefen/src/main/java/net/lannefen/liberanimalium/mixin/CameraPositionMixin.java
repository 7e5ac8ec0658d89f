/*
 * Bends the vanilla camera to follow a rider whose vehicle is a FaunaBase body. The setup head
 * hook picks one source for the view: the climb engine's look, the flight component's render
 * orientation while rolling, or a plain roll. It stores the result in the static FaunaCameraState.
 * The rotation() override returns that stored quaternion for as long as it is non-null. The setup
 * tail hook rebuilds the rotation and the forwards, up and left vectors from the same quaternion,
 * then sets the camera position, so it depends on the head hook having run in the same setup call.
 */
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
import net.lannefen.liberanimalium.ride.client.PoseView;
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

@Mixin(Camera.class)
public abstract class CameraPositionMixin {

    /**
     * The tail hook rewrites these basis vectors from the ride's quaternion, so the eye height,
     * lean and third-person pullback below are applied along the ride's axes rather than the
     * vanilla yaw and pitch.
     */
    @Shadow private Vector3f forwards;
    @Shadow private Vector3f up;
    @Shadow private Vector3f left;
    @Shadow private Quaternionf rotation;

    /**
     * Camera's own setters and zoom clip; getMaxZoom returns the requested distance, shortened
     * where the view line from the current position would hit blocks.
     */
    @Shadow public abstract void setPosition(net.minecraft.world.phys.Vec3 pos);
    @Shadow public abstract void setPosition(double x, double y, double z);
    @Shadow protected abstract void setRotation(float yaw, float pitch);
    @Shadow public abstract float getMaxZoom(float maxZoom);

    /**
     * Returns the ride's orientation quaternion as the camera rotation whenever one is set,
     * turned half around for the reversed third-person view.
     */
    @Inject(method = "rotation", at = @At("HEAD"), cancellable = true)
    private void liberanimalium$overrideCameraRotation(CallbackInfoReturnable<Quaternionf> cir) {
        // A null quaternion leaves the return value unset, so vanilla's rotation is used.
        Quaternionf orient = FaunaCameraState.getOrientationQuaternion();
        if (orient != null) {
            Quaternionf cameraRot = new Quaternionf(orient);
            if (FaunaCameraState.isThirdPersonReverse()) {
                // A half turn of PI radians (180°) about Y makes the reverse third-person view
                // face back toward the rider.
                cameraRot.rotateY((float) Math.PI);
            }
            cir.setReturnValue(cameraRot);
        }
    }

    /**
     * Updates the shared camera state (angles, roll and orientation) before setup runs.
     */
    @Inject(method = "setup", at = @At("HEAD"))
    private void preSetupSyncRoll(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        // Stored before any early return, so the rotation override and the tail hook always see
        // this frame's reverse flag.
        FaunaCameraState.setThirdPersonReverse(thirdPersonReverse);
        if (PoseView.active() && detached && entity != null && entity.getVehicle() instanceof FaunaBase) {
            // In the pose view the head hook only clears roll; the tail hook sets the pose from
            // PoseView instead.
            FaunaCameraState.clearRoll();
            return;
        }

        if (entity != null && entity.getVehicle() instanceof FaunaBase body) {
            FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
            // While climbing, the camera takes the climb engine's look; otherwise the flight
            // rotation component drives it.
            ClimbEngine climb = ClimbEngine.lookOf(body);
            if (climb != null) {
                Quaternionf look = climb.look(partialTick);
                if (detached && RideSettings.isCameraLooseFollowEnabled()) {
                    Quaternionf smoothed = FaunaCameraState.getSmoothedOrientation();
                    if (smoothed != null) {
                        look = smoothed;
                    }
                }
                // The shake is added after the smoothed look is chosen, so it sits on top of the
                // smoothing rather than being smoothed away.
                look = TurbulenceShake.onto(look);
                // Stable angles are split out of the look by swing-twist decomposition.
                float[] pyr = FaunaFlightRotationComponent.decomposeSwingTwist(new Matrix3f().set(look));
                // The decomposition's first two outputs are passed in swapped order. A NaN at
                // index 1 falls back to the rider's yaw and a NaN at index 2 falls back to 0, so a
                // degenerate look never writes NaN into the shared state.
                FaunaCameraState.setStableAngles(Float.isNaN(pyr[1]) ? entity.getYRot() : pyr[1], pyr[0], Float.isNaN(pyr[2]) ? 0f : pyr[2]);
                FaunaCameraState.setOrientationQuaternion(look);
            } else if (rotComp != null && rotComp.isRolling()) {
                // While rolling, the component supplies ready-made stable angles, and only the
                // quaternion has to be chosen below.
                float[] stable = rotComp.getStableCameraAngles();
                FaunaCameraState.setStableAngles(stable[0], stable[1], stable[2]);
                
                Quaternionf orient;

                // In detached mode with loose follow, use the smoothed orientation when there is one.
                if (detached && RideSettings.isCameraLooseFollowEnabled()) {
                    Quaternionf smoothed = FaunaCameraState.getSmoothedOrientation();
                    if (smoothed != null) {
                        orient = smoothed;
                    } else {
                        orient = rotComp.getRenderOrientation(partialTick);
                    }
                } else {
                    orient = rotComp.getRenderOrientation(partialTick);
                }

                orient = TurbulenceShake.onto(orient);
                FaunaCameraState.setOrientationQuaternion(orient);

            } else {
                // This path stores roll only. wrapDegrees maps the roll into [-180, 180) and the
                // sign is flipped: a roll of 190 wraps to -170 and is stored as 170. The
                // quaternion is set to null so the override and the tail rewrite stand down.
                float rollDegrees = rotComp != null ? Mth.wrapDegrees(rotComp.getRoll(partialTick)) : 0.0F;
                FaunaCameraState.setCurrentRoll(-rollDegrees);
                FaunaCameraState.setOrientationQuaternion(null);
            }
        } else {
            // When not riding a FaunaBase, the shared state is reset so the last ride's roll does
            // not carry over.
            FaunaCameraState.clearRoll();
        }
    }

    /**
     * Locks the rider's camera center to the interpolated saddle attach bone.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void postSetupSaddlePosition(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        // The rider point is interpolated by partialTick and lifted to 60% of the bounding-box
        // height, for example 1.08 for a height of 1.8.
        if (PoseView.active() && detached && entity != null && entity.getVehicle() instanceof FaunaBase) {
            net.minecraft.world.phys.Vec3 rider = new net.minecraft.world.phys.Vec3(
                    net.minecraft.util.Mth.lerp(partialTick, entity.xo, entity.getX()),
                    net.minecraft.util.Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getBbHeight() * 0.6,
                    net.minecraft.util.Mth.lerp(partialTick, entity.zo, entity.getZ()));
            this.setRotation(PoseView.yaw(), PoseView.pitch());
            this.setPosition(PoseView.eye(rider));
            // Returning here skips both the saddle placement and the ride lean.
            return;
        }

        // Re-apply the orientation quaternion to the camera rotation and view vectors after setup.
        Quaternionf orient = FaunaCameraState.getOrientationQuaternion();
        if (orient != null) {
            Quaternionf cameraRot = new Quaternionf(orient);
            if (FaunaCameraState.isThirdPersonReverse()) {
                cameraRot.rotateY((float) Math.PI);
            }
            // setup has just written its own rotation and basis from yaw and pitch, so they are
            // overwritten here to match the quaternion.
            this.rotation.set(cameraRot);
            
            // The basis is rotated by orient, not by the turned cameraRot, so the reverse view's
            // half turn is made by sign flips. A half turn about Y takes forwards (0,0,-1) to
            // (0,0,1) and left (-1,0,0) to (1,0,0), and leaves up unchanged.
            float fDir = thirdPersonReverse ? 1.0f : -1.0f;
            float lDir = thirdPersonReverse ? 1.0f : -1.0f;

            this.forwards.set(0.0f, 0.0f, fDir).rotate(orient);
            this.up.set(0.0f, 1.0f, 0.0f).rotate(orient);
            this.left.set(lDir, 0.0f, 0.0f).rotate(orient);
        }

        if (entity != null && entity.getVehicle() instanceof FaunaBase body) {
            Vec3 saddleOffset = CameraBoneExtractor.get(body.getId());
            // The bone offset is used only when every axis is under 20 blocks, so an offset of 25
            // on any axis is ignored. A missing or out-of-range offset falls through to the plain
            // lean at the end.
            if (saddleOffset != null && Math.abs(saddleOffset.y) < 20.0 && Math.abs(saddleOffset.x) < 20.0 && Math.abs(saddleOffset.z) < 20.0) {
                // Smoothed root following for loose camera follow.
                double interpX = net.minecraft.util.Mth.lerp(partialTick, body.xo, body.getX());
                double interpY = net.minecraft.util.Mth.lerp(partialTick, body.yo, body.getY());
                double interpZ = net.minecraft.util.Mth.lerp(partialTick, body.zo, body.getZ());

                // The smoothed position replaces the interpolated root only when it exists, so the
                // first frames still follow the body.
                if (detached && RideSettings.isCameraLooseFollowEnabled()) {
                    Vector3d smoothedPos = FaunaCameraState.getSmoothedPosition();
                    if (smoothedPos != null) {
                        interpX = smoothedPos.x();
                        interpY = smoothedPos.y();
                        interpZ = smoothedPos.z();
                    }
                }
                
                // The attitude lift follows the body's own up while climbing, and world up otherwise.
                Vector3f upVec = this.up;
                // The pivot is the body root plus the saddle offset, plus the lift along liftUp,
                // plus the eye height along the camera's up. When a quaternion is set, that up is
                // the ride-rotated one.
                float eyeHeight = entity.getEyeHeight();
                double lift = AttitudePass.shiftAt(body, partialTick);
                net.lannefen.liberanimalium.body.locomotion.ClimbEngine climbing = body.isClimbing()
                        ? body.componentRegistry.get(net.lannefen.liberanimalium.body.locomotion.ClimbEngine.class) : null;
                Vector3f liftUp = climbing == null
                        ? new Vector3f(0f, 1f, 0f)
                        : net.lannefen.liberanimalium.body.locomotion.SurfaceFrame.up(climbing.attitude(partialTick));
                net.minecraft.world.phys.Vec3 pivot = new net.minecraft.world.phys.Vec3(
                        interpX + saddleOffset.x + liftUp.x() * lift + upVec.x() * eyeHeight,
                        interpY + saddleOffset.y + liftUp.y() * lift + upVec.y() * eyeHeight,
                        interpZ + saddleOffset.z + liftUp.z() * lift + upVec.z() * eyeHeight);

                // Apply rider headbob/seat lean by sliding anchor position along basis vectors
                double leanX = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanX();
                double leanY = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanY();
                double leanZ = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanZ();
                
                // Leans below 0.001 on every axis are skipped as noise.
                if (Math.abs(leanX) > 0.001 || Math.abs(leanY) > 0.001 || Math.abs(leanZ) > 0.001) {
                    Vector3f leftVec = this.left;
                    Vector3f forwardVec = this.forwards;
                    pivot = pivot.add(forwardVec.x() * leanZ + upVec.x() * leanY + leftVec.x() * leanX,
                            forwardVec.y() * leanZ + upVec.y() * leanY + leftVec.y() * leanX,
                            forwardVec.z() * leanZ + upVec.z() * leanY + leftVec.z() * leanX);
                }
                
                // getMaxZoom measures from the camera's current position, so the pivot must be set
                // before the pullback distance is clipped.
                this.setPosition(pivot);

                // --- THIRD PERSON DETACHED COORDINATES ---
                // In third person, pull the camera back from the pivot along the view direction by the
                // configured distance, scaled per weight class when the physics sheet is loaded.
                if (detached) {
                    double thirdPersonDistance;
                    if (net.lannefen.liberanimalium.body.physics.PhysicsSheet.loaded()) {
                        // With the physics sheet loaded, the weight class's factor scales the
                        // configured distance; for example, a distance of 4 with a factor of 1.5
                        // pulls back 6 blocks before clipping.
                        double factor = net.lannefen.liberanimalium.body.physics.PhysicsSheet.of(body)
                                .weight(body.getWeightClass()).cameraDistance();
                        thirdPersonDistance = RideSettings.getThirdPersonDistance() * factor;
                    } else {
                        thirdPersonDistance = RideSettings.getThirdPersonDistance();
                    }

                    double actualDist = this.getMaxZoom((float) thirdPersonDistance);
                    // The camera moves backward along the negated forwards vector, away from the
                    // pivot.
                    net.minecraft.world.phys.Vec3 thirdPersonPos = pivot
                            .add(forwards.x() * -actualDist, forwards.y() * -actualDist, forwards.z() * -actualDist);
                    this.setPosition(thirdPersonPos);
                }
                // Returning here keeps the lean, already added into the pivot, from being applied
                // a second time.
                return;
            }
        }

        // This runs on every path except the pose view and the saddle path, and it adds to
        // whatever position the camera now has.
        liberanimalium$rideLean();
    }

    /**
     * Applies rider movement-lean (seat strafe/headbob) to the camera position when riding,
     * projected onto the camera's forwards/up/left basis vectors.
     */
    @Unique
    private void liberanimalium$rideLean() {
        // This reads the local player rather than the setup entity, so it only acts when the
        // player is the one riding.
        Player player = Minecraft.getInstance().player;
        if (player == null || !(player.getVehicle() instanceof FaunaBase)) {
            return;
        }
        double leanX = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanX();
        double leanY = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanY();
        double leanZ = net.lannefen.liberanimalium.ride.client.CameraLeanData.getLeanZ();
        if (Math.abs(leanX) > 0.001 || Math.abs(leanY) > 0.001 || Math.abs(leanZ) > 0.001) {
            double dx = forwards.x() * leanZ + up.x() * leanY + left.x() * leanX;
            double dy = forwards.y() * leanZ + up.y() * leanY + left.y() * leanX;
            double dz = forwards.z() * leanZ + up.z() * leanY + left.z() * leanX;
            // getPosition is reached through a cast, because the mixin class is not itself a
            // Camera at compile time.
            net.minecraft.world.phys.Vec3 camPos = ((Camera) (Object) this).getPosition();
            this.setPosition(new net.minecraft.world.phys.Vec3(camPos.x + dx, camPos.y + dy, camPos.z + dz));
        }
    }

}
