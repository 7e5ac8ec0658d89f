package net.lannefen.bookofdragons.entity.custom.dragon;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.melee.OmniMeleeAttackHandler;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Speed Stinger — a ground dragon that hops and cannot be ridden. Melee
 * comes from {@link OmniMeleeAttackHandler}; the secondary ability is
 * {@link net.lannefen.bookofdragons.entity.ability.StingAbility}.
 *
 * <ul>
 *   <li>On the server, an expression that plays on the {@code call} layer
 *       while hopping is held and played once the hop ends.</li>
 *   <li>A clip on the {@code pounce} layer cancels the {@code call} slot
 *       before playing.</li>
 *   <li>On the client, finished {@code call} and {@code pounce} clips are
 *       cleared every tick.</li>
 * </ul>
 */
public class SpeedStingerEntity extends DragonBase {

    private static final String CALL_LAYER = "call";
    private static final String POUNCE_LAYER = "pounce";

    /** Held call expression waiting for the current hop to finish. {@code null} = none. */
    private ExpressionKey heldCall = null;

    public SpeedStingerEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    protected FaunaProfile buildProfile() {
        return dragonProfile()
                .canFly(false)
                .canBeRidden(false)
                .canJump(true)
                .opensDoors(true)
                .build();
    }

    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {
        registry.register(OmniMeleeAttackHandler.fromGameplay());
        // Sting as the secondary ability.
        setSecondaryAbility(new net.lannefen.bookofdragons.entity.ability.StingAbility());
    }

    @Override
    public void express(ExpressionKey key) {
        // A call fired mid-hop is held (replacing any earlier held one) and
        // played after landing.
        if (!level().isClientSide()
                && hopping()
                && playsOn(key, CALL_LAYER)) {
            heldCall = key;
            return;
        }
        super.express(key);
    }

    /**
     * Clears the call slot when a pounce clip starts.
     */
    @Override
    public void playClip(String layer, String fullClip) {
        if (POUNCE_LAYER.equals(layer)) {
            clearSlot(CALL_LAYER);
        }
        super.playClip(layer, fullClip);
    }

    @Override
    public void tick() {
        super.tick();
        // Client: clear one-shot layers whose clip has stopped.
        if (level().isClientSide()) {
            clearIfDone(CALL_LAYER);
            clearIfDone(POUNCE_LAYER);
        } else {
            // Server: play a held call once the hop has ended.
            if (heldCall != null && !hopping()) {
                ExpressionKey key = heldCall;
                heldCall = null;
                super.express(key);
            }
        }
    }

    /** {@code true} iff the event map routes this expression to the named layer. */
    private boolean playsOn(ExpressionKey key, String layer) {
        net.lannefen.liberanimalium.anim.event.EventRow row = animEvents().row(key.key());
        return row != null && layer.equals(row.layer());
    }

    /** Clears the named layer once its clip has stopped. */
    private void clearIfDone(String layer) {
        net.lannefen.liberanimalium.chassis.FaunaAnimator<?> animator = getAnimatorOrNull();
        net.lannefen.liberanimalium.anim.clip.ClipPlayer.Layer slot = (animator == null) ? null : animator.player().layer(layer);
        if (slot == null) return;
        if (slot.clip() != null && slot.stopped()) {
            clearSlot(layer);
        }
    }

    /** Cancels the named slot through the dispatcher, if it is ready. */
    private void clearSlot(String layer) {
        net.lannefen.liberanimalium.chassis.FaunaDispatcher dispatcher = getDispatcher();
        if (dispatcher != null && dispatcher.ready()) dispatcher.cancelSlot(layer);
    }

    /** The species behind this entity — Speed Stinger. */
    @Override
    public DragonType getDragonType() {
        return DragonType.SPEED_STINGER;
    }

    /** The scale item of this species. */
    @Override
    public ItemStack getScaleItem() {
        return new ItemStack(net.lannefen.bookofdragons.item.ModItems.SPEED_STINGER_SCALES.get());
    }
}
