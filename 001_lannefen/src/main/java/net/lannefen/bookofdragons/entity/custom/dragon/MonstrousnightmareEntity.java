/*
 * A dragon species that adds swimming, diving and climbing to the base profile and uses
 * self-immolation as its secondary ability. Whether it is burning is kept in a synchronized
 * entity-data boolean. The getter and setter read and write that flag, and the ability-loop query
 * reports it.
 */
package net.lannefen.bookofdragons.entity.custom.dragon;

import net.lannefen.bookofdragons.entity.ability.SelfImmolationAbility;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MonstrousnightmareEntity extends DragonBase {

    /**
     * The key is registered against this class and given its default of false in defineData; each
     * read and write below goes through entityData.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_SELF_IMMOLATING =
            SynchedEntityData.defineId(MonstrousnightmareEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineData(net.lannefen.liberanimalium.compat.SyncedDataSink data) {
        // The parent entries are defined first, so the base dragon data exists alongside this
        // flag.
        super.defineData(data);
        data.define(DATA_IS_SELF_IMMOLATING, false);
    }

    public MonstrousnightmareEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    public static AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    @Override
    protected FaunaProfile buildProfile() {
        // Adds swim, dive and climb locomotion, each at a factor of 1.0, to the base dragon
        // profile.
        return dragonProfile()
                .locomotion(LocomotionMode.SWIM, 1.0f)
                .locomotion(LocomotionMode.DIVE, 1.0f)
                .locomotion(LocomotionMode.CLIMB, 1.0f)
                .build();
    }

    @Override
    protected void registerSpeciesComponents(net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry caps) {
        registerJawsAndBreath(caps);
        setSecondaryAbility(new SelfImmolationAbility());
    }

    public boolean isSelfImmolating() {
        return this.entityData.get(DATA_IS_SELF_IMMOLATING);
    }

    public void setSelfImmolating(boolean isImmolating) {
        // A value set here is stored in synchronized entity data, so clients receive it through
        // vanilla data syncing.
        this.entityData.set(DATA_IS_SELF_IMMOLATING, isImmolating);
    }
    @Override
    public boolean abilityLoopActive() {
        // Reports the synchronized immolation flag, so this returns whatever value was last set
        // through setSelfImmolating.
        return isSelfImmolating();
    }

    @Override
    public DragonType getDragonType() {
        return DragonType.MONSTROUS_NIGHTMARE;
    }

    @Override
    public ItemStack getScaleItem() {
        return new ItemStack(ModItems.MONSTROUSNIGHTMARE_SCALES.get());
    }
}
