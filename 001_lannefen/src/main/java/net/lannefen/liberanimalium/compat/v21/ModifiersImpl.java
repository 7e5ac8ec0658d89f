/*
 * Adds or removes a flying-speed multiplier on a living entity, identified by a
 * faunaengine-namespaced id built from the given name.
 */
package net.lannefen.liberanimalium.compat.v21;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Applies or removes a named flying-speed multiplier using the 1.21 attribute API. */
public final class ModifiersImpl {
    private ModifiersImpl() {}

    public static void scaleFlyingSpeed(LivingEntity body, String name, double share, boolean on) {
        AttributeInstance speed = body.getAttribute(Attributes.FLYING_SPEED);
        // Entities without a flying-speed attribute are left unchanged.
        if (speed == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("faunaengine", name);
        // Removing first means a repeated call with a new share replaces the old modifier, and
        // on=false leaves it removed.
        speed.removeModifier(id);
        if (on) {
            // ADD_MULTIPLIED_TOTAL scales the total by 1 plus the amount, so share 0.6 gives
            // amount -0.4, and flying speed becomes 0.6 times its value.
            speed.addTransientModifier(new AttributeModifier(id, share - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
