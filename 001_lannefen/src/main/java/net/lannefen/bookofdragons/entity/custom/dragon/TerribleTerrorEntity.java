package net.lannefen.bookofdragons.entity.custom.dragon;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Terrible Terror — a small dragon that can perch but carries no riders.
 * Jaws and breath are registered through the shared dragon setup.
 */
public class TerribleTerrorEntity extends DragonBase {

    public TerribleTerrorEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    protected FaunaProfile buildProfile() {
        return dragonProfile()
                .canBeRidden(false)
                .canPerch(true)
                .build();
    }

    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {
        registerJawsAndBreath(registry);
    }

    /** The species behind this entity — Terrible Terror. */
    @Override
    public DragonType getDragonType() {
        return DragonType.TERRIBLE_TERROR;
    }

    /** The scale item of this species. */
    @Override
    public ItemStack getScaleItem() {
        return new ItemStack(net.lannefen.bookofdragons.item.ModItems.TERRIBLE_TERROR_SCALES.get());
    }
}
