package net.lannefen.bookofdragons.compat.v21;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * MC 1.21: a {@link AttributeModifier.Operation#ADD_MULTIPLIED_TOTAL ADD_MULTIPLIED_TOTAL} modifier of -1
 * on {@link Attributes#MOVEMENT_SPEED}, {@link Attributes#FLYING_SPEED} and
 * {@link Attributes#JUMP_STRENGTH} brings each of them to zero.
 */
public final class StillnessImpl {

    private StillnessImpl() {
    }

    public static void addTo(MobEffect effect, String key) {
        // One id can serve all three attributes, because modifier ids only need to be unique
        // within each attribute.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("bookofdragons", key);
        AttributeModifier.Operation total = AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount). With -1.0 that factor is 0,
        // so a speed of 0.1 becomes 0 whatever other modifiers add.
        effect.addAttributeModifier(Attributes.MOVEMENT_SPEED, id, -1.0D, total);
        effect.addAttributeModifier(Attributes.FLYING_SPEED, id, -1.0D, total);
        effect.addAttributeModifier(Attributes.JUMP_STRENGTH, id, -1.0D, total);
    }
}
