/*
 * Draws the local player's first-person main hand during a touch gesture: an empty hand reaching
 * out for REACH, or the held item stroking back and forth for BRUSH. onRenderHand advances the
 * TouchEase weight, picks the case and returns true only when it drew; reach and brush scale their
 * offsets and turns by that weight so the pose grows in and out. Gesture state is cleared when a
 * client level unloads.
 */
package net.lannefen.liberanimalium.ride.touch;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Objects;

import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.compat.Skins;
import net.lannefen.liberanimalium.interop.ForeignArms;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.event.HandRender;
import net.lannefen.liberanimalium.ride.render.ArmPose;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public final class TouchHandRenderer {

    private TouchHandRenderer() {}

    public static void clientInit() {
        // Reading REACHING_POSE forces TouchGestures to initialise, so its arm pose is built
        // during client setup.
        Objects.requireNonNull(TouchGestures.REACHING_POSE);
        ClientEvents.RENDER_HAND.register(TouchHandRenderer::onRenderHand);
        CommonEvents.LEVEL_UNLOAD.register(TouchHandRenderer::onLevelUnload);
    }

    /**
     * reach reads its x, y and z offsets and its yaw, pitch and roll in degrees, each scaled by
     * weight.
     */
    public static final ArmPose POSE =
        new ArmPose(0.0f, 0.0f, 0.5f, 0.0f, -10.0f, -20.0f);

    private static final int STROKE_TICKS = 10;

    public static boolean onRenderHand(final HandRender event) {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer player = mc.player;
        if (player == null) return false;

        // step runs before the hand check so the ease keeps moving; 0 comes back when no gesture
        // is held or easing out.
        final float weight = TouchEase.step(player, event.getPartialTick());
        if (weight <= 0.0f) return false;

        final TouchState.Gesture gesture = TouchEase.kind(player.getUUID());

        if (event.getHand() != InteractionHand.MAIN_HAND) return false;
        final ItemStack held = player.getItemInHand(event.getHand());
        // Reach is drawn only with an empty main hand and brush only with something in it.
        if (gesture == TouchState.Gesture.REACH && !held.isEmpty()) return false;
        if (gesture == TouchState.Gesture.BRUSH && held.isEmpty()) return false;

        final boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        final HumanoidArm arm = right ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        final PoseStack pose = event.getPoseStack();

        pose.pushPose();

        if (gesture == TouchState.Gesture.BRUSH)
            brush(mc, player, held, arm, pose, event, weight);
        else
            reach(mc, player, arm, pose, event, weight);
        pose.popPose();

        ForeignArms.want();
        return true;
    }

    private static void reach(final Minecraft mc, final AbstractClientPlayer player,
                              final HumanoidArm arm, final PoseStack pose,
                              final HandRender event, final float weight) {

        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof final PlayerRenderer renderer))
            return;

        // side mirrors x shifts and Y and Z turns for a left main arm.
        final float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        // At weight 0 the hand starts at (0.64·side, -0.6, -0.72); POSE's offsets are added as
        // weight rises, with z taken away from depth.
        final float reach = 0.64f + POSE.x * weight;
        final float dip = -0.6f + POSE.y * weight;
        final float depth = -0.72f - POSE.z * weight;
        pose.translate(side * reach, dip, depth);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45.0f));

        RenderSystem.setShaderTexture(0, Skins.texture(player));

        // A fixed chain of shifts and turns lines the arm model up with the view before POSE's
        // weighted turns are added.
        pose.translate(side * -1.0f, 3.6f, 3.5f);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 120.0f));
        pose.mulPose(Axis.XP.rotationDegrees(200.0f));
        pose.mulPose(Axis.YP.rotationDegrees(side * -135.0f));
        pose.translate(side * 5.6f, 0.0f, 0.0f);
        pose.mulPose(Axis.YP.rotationDegrees(side * POSE.yaw * weight));
        pose.mulPose(Axis.XP.rotationDegrees(POSE.pitch * weight));
        pose.mulPose(Axis.ZP.rotationDegrees(side * POSE.roll * weight));

        if (arm == HumanoidArm.RIGHT)
            renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        else
            renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
    }

    private static void brush(final Minecraft mc, final AbstractClientPlayer player,
                              final ItemStack held,
                              final HumanoidArm arm, final PoseStack pose,
                              final HandRender event, final float weight) {

        final int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        final float beneath = -0.52f;
        pose.translate(side * 0.56f, beneath, -0.72f);

        // The stroke repeats every STROKE_TICKS game ticks: with gameTime % 10 at 0 and partial
        // tick 0, progress is 0 and swing is 60 degrees; at 5 it is 0.5 and swing is -90. At
        // remainder 9 with partial tick 1 progress reaches 1, matching the next tick's start.
        final float cycle = (STROKE_TICKS - 1.0f)
            - player.level().getGameTime() % STROKE_TICKS;
        final float elapsed = cycle - event.getPartialTick() + 1.0f;
        final float progress = 1.0f - elapsed / STROKE_TICKS;
        final float swing = -15.0f + 75.0f * Mth.cos(progress * 2.0f * (float) Math.PI);

        // The two arms use mirrored turns; the left arm adds shifts before and after the swing,
        // all scaled by weight so weight 0 leaves only the base offset.
        if (arm != HumanoidArm.RIGHT) {
            pose.translate(0.1 * weight, 0.83 * weight, 0.35 * weight);
            pose.mulPose(Axis.XP.rotationDegrees(-80.0f * weight));
            pose.mulPose(Axis.YP.rotationDegrees(-90.0f * weight));
            pose.mulPose(Axis.XP.rotationDegrees(swing * weight));
            pose.translate(-0.3 * weight, 0.22 * weight, 0.35 * weight);
        } else {
            pose.translate(-0.25 * weight, 0.22 * weight, 0.35 * weight);
            pose.mulPose(Axis.XP.rotationDegrees(-80.0f * weight));
            pose.mulPose(Axis.YP.rotationDegrees(90.0f * weight));
            pose.mulPose(Axis.XP.rotationDegrees(swing * weight));
        }

        mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
            player, held,
            arm == HumanoidArm.RIGHT
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
            arm != HumanoidArm.RIGHT, pose, event.getMultiBufferSource(),
            event.getPackedLight());
    }

    public static void onLevelUnload(final LevelAccessor level) {
        // Only client-side unloads clear gesture state; server-side level unloads leave it.
        if (level.isClientSide()) TouchGestures.clear();
    }
}
