/*
 * Defines the Whispering Death dragon using only the shared dragon defaults: base fauna
 * attributes, an unmodified dragon profile and the shared jaws-and-breath components, adding just
 * its species type and scale item.
 */
package net.lannefen.bookofdragons.entity.custom.dragon;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Whispering Death. Jaws and breath are registered through the shared
 * dragon setup.
 */
public class WhisperingDeathEntity extends DragonBase {

    public WhisperingDeathEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    public static AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    protected FaunaProfile buildProfile() {
        // The builder's defaults are kept as they are, unlike species such as the Speed Stinger or
        // Terrible Terror that adjust flags before building.
        return dragonProfile().build();
    }

    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {
        // No secondary ability is set here, unlike the Nightfury and Skrill.
        registerJawsAndBreath(registry);
    }

    /** The species behind this entity — Whispering Death. */
    @Override
    public DragonType getDragonType() {
        return DragonType.WHISPERING_DEATH;
    }

    /** The scale item of this species. */
    @Override
    public ItemStack getScaleItem() {
        // A new stack is built on each call, so a caller changing it does not affect later calls.
        return new ItemStack(net.lannefen.bookofdragons.item.ModItems.WHISPERINGDEATH_SCALES.get());
    }
}
