/*
 * A dragon species with the base profile and attributes, jaws and breath, and a gas-ignite
 * secondary ability.
 */
package net.lannefen.bookofdragons.entity.custom.dragon;

import net.lannefen.bookofdragons.entity.ability.GasIgniteAbility;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class HideousZipplebackEntity extends DragonBase {
    public HideousZipplebackEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    /**
     * Uses the shared dragon attribute set with no species-specific values.
     */
    public static AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    @Override
    protected FaunaProfile buildProfile() {
        return dragonProfile().build();
    }

    @Override
    protected void registerSpeciesComponents(net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry caps) {
        registerJawsAndBreath(caps);
        // The secondary ability is set after the shared jaws-and-breath registration, with one new
        // instance per entity.
        setSecondaryAbility(new GasIgniteAbility());
    }

    @Override
    public DragonType getDragonType() {
        return DragonType.HIDEOUS_ZIPPLEBACK;
    }

    @Override
    public ItemStack getScaleItem() {
        // Builds a new one-item stack on every call, so callers cannot change a shared instance.
        return new ItemStack(ModItems.ZIPPLEBACK_SCALES.get());
    }
}
