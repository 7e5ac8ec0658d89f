/*
 * Draws the local player's first-person hand during touch gestures and wires the related client
 * events. onRenderHand steps TouchEase every frame. It then either poses the bare arm for reach
 * and stroke through reach(), or swings the held item for brush through brush(). It returns true
 * only when it drew the hand itself. When ForeignArms animates, onRenderHand draws nothing, and
 * onClientTick instead picks a clip name from the live gesture. Unloading a client level clears
 * TouchGestures and HandHold state.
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

/**
 * Draws the local player's own reaching, stroking or brushing hand in first
 * person. When another mod animates the arms, it picks that mod's clip instead.
 */
public final class TouchHandRenderer
{

    private TouchHandRenderer()
    {
    }

    public static void clientInit()
    {
        // Loads TouchGestures so its arm pose is created.
        Objects.requireNonNull(TouchGestures.REACHING_POSE);
        ClientEvents.RENDER_HAND.register(TouchHandRenderer::onRenderHand);
        ClientEvents.CLIENT_TICK_END.register(TouchHandRenderer::onClientTick);
        CommonEvents.LEVEL_UNLOAD.register(TouchHandRenderer::onLevelUnload);
    }

    /**
     * Runs only while another mod animates the arms. Reach and stroke need an empty main hand, and
     * brush needs an item in it. When the gesture does not fit the hand, null is passed.
     */
    private static void onClientTick()
    {
        if (!ForeignArms.animates())
        {
            return;
        }
        final LocalPlayer player = Minecraft.getInstance().player;
        final TouchState.Gesture gesture =
                player == null ? TouchState.Gesture.NONE : TouchState.of(player);
        final boolean offered = player != null && player.getMainHandItem().isEmpty();
        final String wanted = switch (gesture)
        {
            case NONE -> null;
            case REACH -> offered ? "faunaengine_hand_out" : null;
            case STROKE -> offered ? "faunaengine_pet" : null;
            case BRUSH -> offered ? null
                    // Prefer the pack's own brush clip when it has one.
                    : (ForeignArms.knows("use_brush") ? "use_brush" : "faunaengine_brush");
        };
        ForeignArms.clip(wanted, InteractionHand.MAIN_HAND);
    }

    private static final String CLIP_REACH = "faunaengine_hand_out";
    private static final String CLIP_STROKE = "faunaengine_pet";
    private static final String CLIP_BRUSH = "faunaengine_brush";
    private static final String CLIP_PACK_BRUSH = "use_brush";

    /**
     * In reach(), every offset and angle of the shape is multiplied by the eased weight, so at
     * weight 0 the arm sits at the fixed base placement.
     */
    public static final ArmPose POSE =
            new ArmPose(0.0F, 0.0F, 0.5F, 0.0F, -10.0F, -20.0F);

    /** Arm pose for the stroke gesture. */
    public static final ArmPose STROKE_POSE =
            new ArmPose(-0.25F, -0.1F, 0.5F, 0.0F, -10.0F, -20.0F);

    /**
     * The brush swing repeats every 10 ticks, which is half a second at 20 ticks per second.
     */
    private static final int STROKE_TICKS = 10;

    public static boolean onRenderHand(final HandRender event)
    {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer player = mc.player;
        if (player == null)
        {
            return false;
        }
        // The ease is stepped every frame, whether or not the hand is drawn.
        final float weight = TouchEase.step(player, event.getPartialTick());
        if (weight <= 0.0F)
        {
            return false;
        }
        // When the pack is animating the hand, the renderer poses nothing here.
        if (ForeignArms.animates())
        {
            return false;
        }

        // Uses the eased kind, not the live state, so the gesture keeps drawing while its weight
        // fades out.
        final TouchState.Gesture gesture = TouchEase.kind(player.getUUID());
        if (event.getHand() != InteractionHand.MAIN_HAND)
        {
            return false;
        }
        final ItemStack held = player.getItemInHand(event.getHand());
        // Reach and stroke draw a bare arm and need an empty hand. Brush swings the held item and
        // needs one. Any other combination leaves the hand to vanilla.
        if (gesture != TouchState.Gesture.BRUSH && !held.isEmpty())
        {
            return false;
        }
        if (gesture == TouchState.Gesture.BRUSH && held.isEmpty())
        {
            return false;
        }
        final boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        final HumanoidArm arm = right ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        final PoseStack pose = event.getPoseStack();
        // The push and pop keep these transforms from leaking into later hand rendering.
        pose.pushPose();
        if (gesture == TouchState.Gesture.BRUSH)
        {
            brush(mc, player, held, arm, pose, event, weight);
        }
        else if (gesture == TouchState.Gesture.STROKE)
        {
            // t runs through 0 to 2π once per STROKE_PERIOD_TICKS, so lap stays between −1 and 1.
            // It slides the hand along its length and rocks its pitch in step with the swing drawn
            // on the third-person model.
            final float t = (float) (2.0 * Math.PI
                    * (player.tickCount + event.getPartialTick()) / TouchTuning.STROKE_PERIOD_TICKS);
            final float lap = Mth.sin(t);
            reach(mc, player, arm, pose, event, weight, STROKE_POSE,
                    TouchTuning.STROKE_DOWN, TouchTuning.STROKE_LENGTH * lap,
                    TouchTuning.STROKE_PITCH + TouchTuning.STROKE_ROCK * lap);
        }
        else
        {
            reach(mc, player, arm, pose, event, weight, POSE, 0.0F, 0.0F, 0.0F);
        }
        pose.popPose();
        ForeignArms.want();
        return true;
    }

    /**
     * With weight 0, the first translate is (side × 0.64, −0.6, −0.72) and the weighted rotations
     * vanish. side flips x, yaw and roll for a left main arm. Without a PlayerRenderer nothing is
     * drawn, although onRenderHand still returns true.
     */
    private static void reach(
            final Minecraft mc,
            final AbstractClientPlayer player,
            final HumanoidArm arm,
            final PoseStack pose,
            final HandRender event,
            final float weight,
            final ArmPose shape,
            final float down,
            final float along,
            final float tip)
    {
        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof final PlayerRenderer renderer))
        {
            // Only a PlayerRenderer can draw the bare arm.
            return;
        }
        final float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        pose.translate(
                side * (0.64F + shape.x * weight),
                -0.6F + (shape.y - down) * weight,
                -0.72F - (shape.z + along) * weight);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45.0F));
        // Bind the player's own skin before the arm is drawn.
        RenderSystem.setShaderTexture(0, Skins.texture(player));
        // This fixed chain places the arm model. The weighted shape rotations come after it, so
        // they turn the arm in its own frame.
        pose.translate(side * -1.0F, 3.6F, 3.5F);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 120.0F));
        pose.mulPose(Axis.XP.rotationDegrees(200.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * -135.0F));
        pose.translate(side * 5.6F, 0.0F, 0.0F);
        // The held pose is scaled by the eased weight.
        pose.mulPose(Axis.YP.rotationDegrees(side * shape.yaw * weight));
        pose.mulPose(Axis.XP.rotationDegrees((shape.pitch + tip) * weight));
        pose.mulPose(Axis.ZP.rotationDegrees(side * shape.roll * weight));
        if (arm == HumanoidArm.RIGHT)
        {
            renderer.renderRightHand(pose, event.getMultiBufferSource(),
                    event.getPackedLight(), player);
        }
        else
        {
            renderer.renderLeftHand(pose, event.getMultiBufferSource(),
                    event.getPackedLight(), player);
        }
    }

    /**
     * The swing phase comes from game time. ticksLeft runs from 9 down to 0, and swingFraction
     * climbs from 0 towards 1 across the 10 ticks. At gameTime % 10 = 0 with partial 0, the
     * fraction is 0 and the angle is −15 + 75 = 60°. At gameTime % 10 = 5 it is 0.5, and the angle
     * is −15 − 75 = −90°.
     */
    private static void brush(
            final Minecraft mc,
            final AbstractClientPlayer player,
            final ItemStack held,
            final HumanoidArm arm,
            final PoseStack pose,
            final HandRender event,
            final float weight)
    {
        // Held item swung once every STROKE_TICKS ticks, scaled by the eased weight.
        final int side = (arm == HumanoidArm.RIGHT) ? 1 : -1;
        pose.translate(side * 0.56F, -0.52F, -0.72F);
        final float ticksLeft =
                (float) (STROKE_TICKS - 1L - player.level().getGameTime() % STROKE_TICKS);
        final float ticksElapsed = ticksLeft - event.getPartialTick() + 1.0F;
        final float swingFraction = 1.0F - ticksElapsed / (float) STROKE_TICKS;
        final float swingAngle = -15.0F
                + 75.0F * Mth.cos(swingFraction * 2.0F * (float) Math.PI);
        // The left arm uses mirrored offsets and a −90° yaw, plus one extra translate after the
        // swing.
        if (arm != HumanoidArm.RIGHT)
        {
            pose.translate(0.1 * weight, 0.83 * weight, 0.35 * weight);
            pose.mulPose(Axis.XP.rotationDegrees(-80.0F * weight));
            pose.mulPose(Axis.YP.rotationDegrees(-90.0F * weight));
            pose.mulPose(Axis.XP.rotationDegrees(swingAngle * weight));
            pose.translate(-0.3 * weight, 0.22 * weight, 0.35 * weight);
        }
        else
        {
            pose.translate(-0.25 * weight, 0.22 * weight, 0.35 * weight);
            pose.mulPose(Axis.XP.rotationDegrees(-80.0F * weight));
            pose.mulPose(Axis.YP.rotationDegrees(90.0F * weight));
            pose.mulPose(Axis.XP.rotationDegrees(swingAngle * weight));
        }
        // The item is drawn in the first-person display context of the chosen hand, with the
        // left-hand flag set for a left arm.
        mc.getEntityRenderDispatcher().getItemInHandRenderer()
                .renderItem(player, held,
                        arm == HumanoidArm.RIGHT
                                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                        arm != HumanoidArm.RIGHT, pose,
                        event.getMultiBufferSource(), event.getPackedLight());
    }

    /**
     * Server-side level unloads are ignored, so only a client world change clears gesture and hold
     * state.
     */
    public static void onLevelUnload(final LevelAccessor level)
    {
        if (level.isClientSide())
        {
            TouchGestures.clear();
            HandHold.clear();
        }
    }
}
