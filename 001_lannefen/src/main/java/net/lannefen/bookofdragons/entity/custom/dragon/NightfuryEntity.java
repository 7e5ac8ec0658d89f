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
 * The Nightfury. Jaws and breath are registered through the shared dragon
 * setup; the secondary ability is
 * {@link net.lannefen.bookofdragons.entity.ability.LightningStrikeAbility}.
 * Lightning damage does not hurt it.
 */
public class NightfuryEntity extends DragonBase {

    private int diveStartSoundTicks = 0;
    private int continuousDiveTicks = 0;

    public static final int MIN_DIVE_TICKS_FOR_SOUND = 20;
    public static final int DIVE_START_DURATION_TICKS = 60;

    public int getDiveStartSoundTicks() { return diveStartSoundTicks; }
    public void setDiveStartSoundTicks(int ticks) { this.diveStartSoundTicks = ticks; }
    public int getContinuousDiveTicks() { return continuousDiveTicks; }
    public void setContinuousDiveTicks(int ticks) { this.continuousDiveTicks = ticks; }

    public NightfuryEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    public static AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    protected FaunaProfile buildProfile() {
        return dragonProfile().build();
    }

    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {
        registerJawsAndBreath(registry);
        // Lightning strike as the secondary ability.
        setSecondaryAbility(new net.lannefen.bookofdragons.entity.ability.LightningStrikeAbility());
    }

    /**
     * Diving means flying while moving almost straight down: the downward
     * share of the velocity must exceed 0.94.
     */
    public boolean isDiving() {
        if (!isFlying()) return false;
        net.minecraft.world.phys.Vec3 vel = getDeltaMovement();
        double total = vel.length();
        if (total <= 0.01) return false;

        double verticalRatio = vel.y / total;

        return verticalRatio < -0.94;
    }

    /** The species behind this entity — Nightfury. */
    @Override
    public DragonType getDragonType() {
        return DragonType.NIGHTFURY;
    }

    /** The scale item of this species. */
    @Override
    public ItemStack getScaleItem() {
        return new ItemStack(net.lannefen.bookofdragons.item.ModItems.NIGHTFURY_SCALES.get());
    }

    /** A Nightfury never takes lightning damage. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource pSource, float pAmount) {
        if (pSource.is(net.minecraft.tags.DamageTypeTags.IS_LIGHTNING)) {
            return false;
        }
        return super.hurt(pSource, pAmount);
    }
}
