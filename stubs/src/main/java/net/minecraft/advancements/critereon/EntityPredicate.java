// Stand-in for Minecraft's net.minecraft.advancements.critereon.EntityPredicate: only what this project calls.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;

public class EntityPredicate {
    /** Entity-condition JSON is not modelled: any value decodes to a predicate that always matches. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.unit(ContextAwarePredicate.ANY);
}
