package net.lannefen.bookofdragons.entity.custom.dragon;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.compat.SyncedDataSink;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Skrill. Its secondary ability is {@link
 * net.lannefen.bookofdragons.entity.ability.LightningShieldAbility}; while the
 * shield is active, incoming damage is first passed through the shield.
 */
public class SkrillEntity extends DragonBase {

    private static final EntityDataAccessor<Boolean> DATA_LIGHTNING_SHIELD_ACTIVE =
            SynchedEntityData.defineId(SkrillEntity.class, EntityDataSerializers.BOOLEAN);

    public SkrillEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    protected void defineData(SyncedDataSink data) {
        super.defineData(data);
        data.define(DATA_LIGHTNING_SHIELD_ACTIVE, false);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    protected FaunaProfile buildProfile() {
        return dragonProfile().build();
    }

    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {
        registerJawsAndBreath(registry);
        // Lightning shield as the secondary ability.
        setSecondaryAbility(new net.lannefen.bookofdragons.entity.ability.LightningShieldAbility());
    }

    public boolean isLightningShieldActive() { return entityData.get(DATA_LIGHTNING_SHIELD_ACTIVE); }
    public void setLightningShieldActive(boolean active) { entityData.set(DATA_LIGHTNING_SHIELD_ACTIVE, active); }

    /**
     * While the shield is active, {@code LightningShieldAbility} handles the
     * hit first and returns the amount that is then applied as usual.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isLightningShieldActive()
                && getSecondaryAbility() instanceof net.lannefen.bookofdragons.entity.ability.LightningShieldAbility shield) {
            net.minecraft.world.entity.LivingEntity attacker =
                    (source.getEntity() instanceof net.minecraft.world.entity.LivingEntity la) ? la : null;
            amount = shield.onDamaged(this, source, attacker, amount);
        }
        return super.hurt(source, amount);
    }

    /** The species behind this entity — Skrill. */
    @Override
    public DragonType getDragonType() {
        return DragonType.SKRILL;
    }

    /** The scale item of this species. */
    @Override
    public ItemStack getScaleItem() {
        return new ItemStack(net.lannefen.bookofdragons.item.ModItems.SKRILL_SCALES.get());
    }
}
