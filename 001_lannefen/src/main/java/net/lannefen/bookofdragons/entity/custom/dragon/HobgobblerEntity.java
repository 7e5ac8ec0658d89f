/*
 * A dragon species with jaws and breath but no secondary ability, whose profile switches off
 * riding and perching.
 */
package net.lannefen.bookofdragons.entity.custom.dragon;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class HobgobblerEntity extends DragonBase {
    public HobgobblerEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    public static AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    @Override
    protected FaunaProfile buildProfile() {
        // Riding and perching are turned off on top of the base dragon profile; every other
        // profile value is the base one.
        return dragonProfile().canBeRidden(false).canPerch(false).build();
    }

    @Override
    protected void registerSpeciesComponents(net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry caps) {
        // Only jaws and breath are registered; no secondary ability is set for this species.
        registerJawsAndBreath(caps);
    }

    @Override
    public DragonType getDragonType() {
        return DragonType.HOBGOBBLER;
    }

    @Override
    public ItemStack getScaleItem() {
        // Builds a new one-item stack on every call.
        return new ItemStack(ModItems.HOBGOBBLER_SCALES.get());
    }
}
