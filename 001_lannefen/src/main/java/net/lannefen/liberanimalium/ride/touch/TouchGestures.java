package net.lannefen.liberanimalium.ride.touch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.network.TouchGestureMessage;
import net.lannefen.liberanimalium.platform.client.ArmPoses;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side record of the touch gestures other players report, and the arm
 * pose that draws them on player models.
 */
public final class TouchGestures
{

    private TouchGestures()
    {
    }

    /**
     * Player entity id to UUID, kept only while that player reports a gesture other than NONE.
     */
    private static final Map<Integer, UUID> BY_ENTITY_ID = new HashMap<>();

    /** Arm raised level in front of the body. */
    private static final float ARM_LEVEL = (float) (-Math.PI / 2.0);
    /** How far the arm turns inward. */
    private static final float ARM_INWARD = 0.31415927F;

    public static final HumanoidModel.ArmPose REACHING_POSE =
            ArmPoses.custom("faunaengine:touch_reach", false, TouchGestures::pose);

    /**
     * Blends the model's own arm rotation toward the gesture pose by the eased weight. Weight 0
     * leaves the arm untouched and weight 1 replaces it; roll always heads toward 0.
     */
    private static void pose(
            final HumanoidModel<?> model,
            final LivingEntity entity,
            final HumanoidArm side)
    {
        final ModelPart arm = side == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        final float weight = TouchEase.weight(entity.getUUID());
        final TouchState.Gesture kind = TouchEase.kind(entity.getUUID());
        final boolean brush = kind == TouchState.Gesture.BRUSH;
        // Mirrored so each arm turns toward the body's middle.
        final float inward = side == HumanoidArm.RIGHT ? ARM_INWARD : -ARM_INWARD;
        final float rotX, rotY;
        if (kind == TouchState.Gesture.STROKE)
        {
            // One stroke per second, swinging around a slightly raised arm.
            final float t = (float) (2.0 * Math.PI * (entity.tickCount + ClientFrame.partialTick())
                    / TouchTuning.STROKE_PERIOD_TICKS);
            rotX = TouchTuning.STROKE_ARM + TouchTuning.STROKE_SWING * Mth.sin(t);
            // The stroke turns the arm half as far inward as the reach.
            rotY = inward * 0.5F;
        }
        else
        {
            // The brush keeps half of the model's own swing, lowered; the reach holds the arm level.
            rotX = brush ? arm.xRot * 0.5F - 0.62831855F : ARM_LEVEL;
            rotY = brush ? 0.0F : inward;
        }
        arm.xRot = Mth.lerp(weight, arm.xRot, rotX);
        arm.yRot = Mth.lerp(weight, arm.yRot, rotY);
        arm.zRot = Mth.lerp(weight, arm.zRot, 0.0F);
    }

    /** The player's current touch gesture. */
    public static TouchState.Gesture gesture(final Player player)
    {
        return TouchState.of(player);
    }

    /** Whether the player is reaching. */
    public static boolean reaching(final Player player)
    {
        return TouchState.of(player) == TouchState.Gesture.REACH;
    }

    /** Whether the player with this entity id is reaching, as last reported. */
    public static boolean reaching(final int entityId)
    {
        final UUID player = BY_ENTITY_ID.get(entityId);
        return player != null && TouchState.of(player, true) == TouchState.Gesture.REACH;
    }

    public static void accept(final TouchGestureMessage msg)
    {
        final Minecraft mc = Minecraft.getInstance();
        final Entity found = mc.level == null ? null : mc.level.getEntity(msg.playerId());
        // Messages for entities that are not loaded players are dropped.
        if (!(found instanceof final Player player))
        {
            return;
        }
        // Stored as reported state, so gestures from other players are kept apart from this
        // client's own.
        TouchState.set(player.getUUID(), true, msg.gesture());
        if (msg.gesture() == TouchState.Gesture.NONE)
        {
            BY_ENTITY_ID.remove(msg.playerId());
        }
        else
        {
            BY_ENTITY_ID.put(msg.playerId(), player.getUUID());
        }
    }

    /**
     * Clears the id map, the reported gestures and the eased weights together.
     */
    public static void clear()
    {
        BY_ENTITY_ID.clear();
        TouchState.clear(true);
        TouchEase.clear();
    }
}
