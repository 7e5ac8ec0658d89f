/*
 * Tracks touch gestures on the client and turns them into a third-person arm pose. accept stores
 * each network gesture in TouchState and keeps an entity id to UUID map so reaching can be asked
 * by id; pose blends the arm toward a reach or brush angle by the weight TouchEase eased. clear
 * resets all of this state together.
 */
package net.lannefen.liberanimalium.ride.touch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lannefen.liberanimalium.body.touch.TouchState;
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

public final class TouchGestures {

    private TouchGestures() {}

    private static final Map<Integer, UUID> BY_ENTITY_ID = new HashMap<>();

    /**
     * ARM_LEVEL is -π/2 (about -1.571 rad) of pitch and ARM_INWARD π/10 (about 0.314 rad) of yaw,
     * negated for the left arm.
     */
    private static final float ARM_LEVEL, ARM_INWARD;

    static {
        final float HALF_PI = (float) (Math.PI / 2.0f);
        final float TENTH_PI = (float) (Math.PI / 10.0f);
        ARM_LEVEL = -HALF_PI;

        ARM_INWARD = TENTH_PI;
    }

    public static final HumanoidModel.ArmPose REACHING_POSE =
        ArmPoses.custom("liberanimalium:touch_reach", false, TouchGestures::pose);

    private static void pose(final HumanoidModel<?> model, final LivingEntity entity,
                             final HumanoidArm arm) {
        final ModelPart limb =
            arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        final float weight = TouchEase.weight(entity.getUUID());
        final boolean brush =
            TouchEase.kind(entity.getUUID()) == TouchState.Gesture.BRUSH;
        // Brush keeps the vanilla swing at half size shifted by -0.2π, so xRot 0.4 gives 0.2 -
        // 0.628 = -0.428; reach ignores vanilla and uses ARM_LEVEL.
        final float x = brush ? limb.xRot * 0.5f - 0.2f * (float) Math.PI : ARM_LEVEL;
        final float y = brush ? 0.0f
            : arm == HumanoidArm.RIGHT ? ARM_INWARD : -ARM_INWARD;
        // Weight 0 leaves the vanilla angles and 1 gives the target; roll always goes toward 0.
        limb.xRot = Mth.lerp(weight, limb.xRot, x);
        limb.yRot = Mth.lerp(weight, limb.yRot, y);
        limb.zRot = Mth.lerp(weight, limb.zRot, 0.0f);
    }

    public static TouchState.Gesture gesture(final Player player) {
        return TouchState.of(player);
    }

    public static boolean reaching(final Player player) {
        return TouchState.of(player) == TouchState.Gesture.REACH;
    }

    public static boolean reaching(final int entityId) {
        final UUID id = BY_ENTITY_ID.get(entityId);
        return id != null && TouchState.of(id, true) == TouchState.Gesture.REACH;
    }

    public static void accept(final TouchGestureMessage msg) {
        final Minecraft mc = Minecraft.getInstance();
        final Entity entity = mc.level == null ? null : mc.level.getEntity(msg.playerId());
        // Messages for players not loaded in the client level are dropped.
        if (!(entity instanceof final Player player)) {
            return;
        }

        TouchState.set(player.getUUID(), true, msg.gesture());
        // NONE removes the id so the map holds only players with an active gesture.
        if (msg.gesture() == TouchState.Gesture.NONE) {
            BY_ENTITY_ID.remove(msg.playerId());
        } else {
            BY_ENTITY_ID.put(msg.playerId(), player.getUUID());
        }
    }

    public static void clear() {
        BY_ENTITY_ID.clear();
        TouchState.clear(true);
        TouchEase.clear();
    }
}
