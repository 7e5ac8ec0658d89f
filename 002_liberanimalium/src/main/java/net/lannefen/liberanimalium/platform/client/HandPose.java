package net.lannefen.liberanimalium.platform.client;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Behaviour contract for a held item's custom arm pose and first-person hand transform.
 */
public interface HandPose {

    /**
     * Null means this item supplies no custom arm pose for that hand.
     */
    default @Nullable HumanoidModel.ArmPose getArmPose(
            LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
        return null;
    }

    /**
     * @return true when a transform was applied; false by default.
     */
    default boolean applyHandTransform(
            PoseStack poseStack,
            LocalPlayer player,
            HumanoidArm arm,
            ItemStack itemInHand,
            float partialTick,
            float equipProcess,
            float swingProcess) {
        // False tells the caller no transform was applied; an implementation that applies one must
        // return true.
        return false;
    }
}
