package net.lannefen.liberanimalium.ride.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lannefen.liberanimalium.anim.rig.DampedSpring;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.interop.ForeignArms;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.HandRender;
import net.lannefen.liberanimalium.ride.touch.TouchEase;
import net.lannefen.liberanimalium.ride.touch.TouchTuning;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the first-person gripping arms while riding a fauna body with empty hands. The grip eases in and out with a
 * spring, and the mount's acceleration sways the arms through further springs.
 */
public final class RideHandRenderer {
    private RideHandRenderer() {}

    /** Registers the hand-render handler on the shared client event. */
    public static void clientInit() {
        ClientEvents.RENDER_HAND.register(RideHandRenderer::onRenderHand);
    }

    /**
     * The tunable grip pose of the first-person arm ({@link ArmPose}).
     */
    public static final ArmPose GRIP_POSE = new ArmPose(0.150f, 0.000f, 0.000f, 30.000f, -20.000f, 0.000f);

    /** The shoulder pivot the {@link #GRIP_POSE} rotation is applied about. */
    private static final float SHOULDER_X = 0.504f;
    private static final float SHOULDER_Y = -0.819f;
    private static final float SHOULDER_Z = -0.663f;

    private static final DampedSpring GRIP = new DampedSpring();
    private static final DampedSpring SURGE = new DampedSpring();
    private static final DampedSpring SWAY = new DampedSpring();
    private static final DampedSpring HEAVE = new DampedSpring();
    private static final RiderClock CLOCK = new RiderClock();
    private static Vec3 lastVelocity = Vec3.ZERO;
    private static int lastTick = Integer.MIN_VALUE;
    private static double forward;
    private static double right;
    private static double up;

    /**
     * Steps the springs and either draws the gripping arm for this hand (returning true) or leaves the hand to the
     * normal rendering (returning false).
     */
    public static boolean onRenderHand(HandRender event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        if (player == null) {
            return false;
        }

        float partial = event.getPartialTick();
        // The springs are stepped before any hand decision, so they keep settling even in frames
        // where nothing is drawn.
        float grip = step(player, partial);
        // no arms while the grip is fully released or the player is invisible
        boolean ours = grip > 0 && !player.isInvisible();

        if (ForeignArms.present()) {
            // with another arm renderer present, only take the hands when both are empty and no swing is running
            ours = ours && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
                    && player.getAttackAnim(partial) <= 0;
            if (ours) {
                ForeignArms.want();
            }
        }

        if (!ours) {
            return false;
        }

        boolean main = event.getHand() == InteractionHand.MAIN_HAND;

        // Each hand is checked on its own. Without another arm renderer, an item in one hand still
        // lets the empty hand grip.
        if (!player.getItemInHand(event.getHand()).isEmpty()) {
            return false;
        }

        // a rider can swing at things: leave the in-flight main-hand swing to the native path
        if (main && player.getAttackAnim(partial) > 0) {
            return false;
        }

        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
            return false;
        }

        // The off hand is always drawn as the arm opposite the main arm.
        HumanoidArm arm = main ? player.getMainArm() : player.getMainArm().getOpposite();
        PoseStack pose = event.getPoseStack();
        // Push and pop keep the grip transforms from leaking into the caller's stack.
        pose.pushPose();
        boolean drawn = draw(renderer, player, arm, pose, event, grip);
        pose.popPose();
        return drawn;
    }

    /**
     * The per frame step of the springs. Returns the grip weight: easing towards 1 while riding without touching and
     * towards 0 otherwise, cut to 0 below a small threshold.
     */
    private static float step(AbstractClientPlayer player, float partial) {
        Entity vehicle = player.getVehicle();
        boolean riding = vehicle instanceof FaunaBase;

        // The tick count plus the partial tick gives fractional ticks.
        CLOCK.frame(player.tickCount + partial, System.nanoTime());
        // There are 20 ticks per second.
        double seconds = CLOCK.dtTicks() / 20.0;

        // Delta movement only changes per vehicle tick, so acceleration is sampled once per tick
        // rather than once per frame.
        if (riding && vehicle.tickCount != lastTick) {
            Vec3 velocity = vehicle.getDeltaMovement();

            // The first tick after mounting only records velocity, so a stale lastVelocity from an
            // earlier ride causes no jolt.
            if (lastTick != Integer.MIN_VALUE) {
                Vec3 accel = velocity.subtract(lastVelocity);
                double yaw = Math.toRadians(player.getViewYRot(partial));
                // This rotates world acceleration into the view. At yaw 0, forward is accel.z and
                // right is −accel.x.
                forward = -accel.x * Math.sin(yaw) + accel.z * Math.cos(yaw);
                right = -accel.x * Math.cos(yaw) - accel.z * Math.sin(yaw);
                up = accel.y;
            }

            lastVelocity = velocity;
            lastTick = vehicle.tickCount;
        } else if (!riding) {
            // These are cleared when not riding, so the next mount starts from rest.
            lastTick = Integer.MIN_VALUE;
            up = forward = right = 0;
        }

        // the grip releases while a touch is in progress
        boolean touching = TouchEase.weight(player.getUUID()) > 0;
        GRIP.step(riding && !touching ? 1 : 0, seconds, TouchTuning.GRIP_EASE_HZ, 1.0, 0);

        SURGE.step(forward * TouchTuning.SWAY_GAIN, seconds,
                TouchTuning.SWAY_HZ, TouchTuning.SWAY_DAMPING, TouchTuning.SWAY_LIMIT);
        SWAY.step(-right * TouchTuning.SWAY_GAIN, seconds,
                TouchTuning.SWAY_HZ, TouchTuning.SWAY_DAMPING, TouchTuning.SWAY_LIMIT);
        HEAVE.step(-up * TouchTuning.SWAY_GAIN, seconds,
                TouchTuning.SWAY_HZ, TouchTuning.SWAY_DAMPING, TouchTuning.SWAY_LIMIT);

        float weight = Mth.clamp((float) GRIP.value(), 0, 1);
        // Below 0.01 the grip counts as released, and the hand goes back to normal rendering.
        return weight < TouchTuning.EASED_OUT ? 0 : weight;
    }

    /** Applies the grip pose to the caller's pose stack and draws the arm. */
    private static boolean draw(PlayerRenderer renderer, AbstractClientPlayer player, HumanoidArm arm,
                                PoseStack pose, HandRender event, float w) {
        // side mirrors the x offsets, yaw and roll for the left arm. Pitch is not mirrored.
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;

        // acceleration sway, and a drop while the grip eases in or out
        pose.translate((float) SWAY.value() * w, (float) HEAVE.value() * w - (1 - w) * 0.8f, (float) SURGE.value() * w);

        // offset, then rotate yaw, pitch and roll about the shoulder pivot
        pose.translate(side * GRIP_POSE.x, GRIP_POSE.y, -GRIP_POSE.z);
        // Translating to the pivot, rotating and translating back makes the tunable rotation turn
        // about the shoulder, in yaw, pitch, roll order.
        pose.translate(side * SHOULDER_X, SHOULDER_Y, SHOULDER_Z);
        pose.mulPose(Axis.YP.rotationDegrees(side * GRIP_POSE.yaw));
        pose.mulPose(Axis.XP.rotationDegrees(GRIP_POSE.pitch));
        pose.mulPose(Axis.ZP.rotationDegrees(side * GRIP_POSE.roll));
        pose.translate(-side * SHOULDER_X, -SHOULDER_Y, -SHOULDER_Z);
        // This fixed chain places the model arm in grip position. Each step depends on the ones
        // before it, so reordering moves the arm.
        pose.translate(side * 0.640f, -0.6f, -0.720f);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45));
        pose.translate(side * -1.0f, 3.6f, 3.5f);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 120));
        pose.mulPose(Axis.XP.rotationDegrees(200));
        pose.mulPose(Axis.YP.rotationDegrees(side * -135));
        pose.translate(side * 5.6f, 0.0f, 0.0f);

        if (arm == HumanoidArm.RIGHT) {
            renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        } else {
            renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        }

        return true;
    }
}
