/*
 * Implements ClientServices for NeoForge: it builds key mappings with NeoForge conflict contexts,
 * delegates arm poses to NeoForgeArmPoses, and adapts HandPose objects into client item
 * extensions. Standard key contexts map to NeoForge's built-in constants, while each custom
 * context gets one cached wrapper so conflict checks can compare by identity. itemHand is static
 * and is called from NeoForgeClientModBridge while client extensions are being registered.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.platform.client.ArmPoses;
import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.client.HandPose;
import net.lannefen.liberanimalium.platform.client.KeyContext;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

final class NeoForgeClientServices implements ClientServices {

    // One conflict context per custom key context, so the identity check in conflicts() holds.
    private final Map<KeyContext.Custom, IKeyConflictContext> customContexts = new ConcurrentHashMap<>();

    @Override
    public KeyMapping key(String name, KeyContext context,
                          InputConstants.Type type, int code, String category) {
        return new KeyMapping(name, conflictContext(context), type, code, category);
    }

    /**
     * A Custom context maps to its cached wrapper, and any other context is cast to Standard, so a
     * KeyContext that is neither throws ClassCastException.
     */
    private IKeyConflictContext conflictContext(KeyContext context) {
        if (context instanceof KeyContext.Custom custom) {
            // computeIfAbsent on the concurrent map creates at most one wrapper per equal Custom
            // key, so two key mappings sharing a Custom context get the same object and
            // conflicts() treats them as the same context.
            return customContexts.computeIfAbsent(custom, NeoForgeClientServices::customContext);
        }
        return switch ((KeyContext.Standard) context) {
            case UNIVERSAL -> KeyConflictContext.UNIVERSAL;
            case IN_GAME -> KeyConflictContext.IN_GAME;
            case GUI -> KeyConflictContext.GUI;
        };
    }

    /**
     * The wrapper forwards isActive to the custom context; two different custom contexts never
     * conflict with each other, since a wrapper only matches itself, IN_GAME or UNIVERSAL.
     */
    private static IKeyConflictContext customContext(KeyContext.Custom custom) {
        return new IKeyConflictContext() {
            @Override
            public boolean isActive() {
                return custom.isActive();
            }

            @Override
            public boolean conflicts(IKeyConflictContext other) {
                // Conflicts with itself and with the in-game and universal contexts.
                return other == this
                    || other == KeyConflictContext.IN_GAME
                    || other == KeyConflictContext.UNIVERSAL;
            }
        };
    }

    @Override
    public HumanoidModel.ArmPose armPose(String name, boolean twoHanded, ArmPoses.Transform transform) {
        return NeoForgeArmPoses.bind(name, twoHanded, transform);
    }

    /**
     * Registers one anonymous extension for the item on the event; both overrides pass their
     * arguments straight to the HandPose, and the boolean from applyHandTransform is returned to
     * NeoForge unchanged.
     */
    static void itemHand(RegisterClientExtensionsEvent event, Item item, HandPose pose) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand,
                                                    ItemStack itemStack) {
                return pose.getArmPose(entityLiving, hand, itemStack);
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm,
                                                   ItemStack itemInHand, float partialTick,
                                                   float equipProcess, float swingProcess) {
                return pose.applyHandTransform(poseStack, player, arm, itemInHand, partialTick, equipProcess,
                    swingProcess);
            }
        }, item);
    }
}
