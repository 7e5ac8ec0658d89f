/*
 * Abstract dragon entity built on the FaunaBase chassis. It adds synced flags for the taming
 * ritual, saddle, chest, paint and wound grounding. It sorts items into food tiers and hoard items
 * using the species gameplay profile, builds an ordered chain of interaction handlers, and picks
 * the phrase keys a dragon offers a player during courtship. On the server, tickHost drives ride
 * milestones, the wound timer and the refusal of disliked items dropped nearby. Several accessors
 * reach into components registered in registerHostComponents. Paralysis and wound grounding gate
 * movement, flight, attacks, calls and the trigger, and losing the owner, dying or being removed
 * takes the dragon out of the registry component.
 */
package net.lannefen.bookofdragons.entity.base.dragon;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.entity.component.FeedingComponent;
import net.lannefen.bookofdragons.entity.component.InventoryComponent;
import net.lannefen.bookofdragons.entity.component.PaintComponent;
import net.lannefen.bookofdragons.entity.component.RegistryComponent;
import net.lannefen.bookofdragons.entity.component.ShearingComponent;
import net.lannefen.bookofdragons.entity.component.TamingComponent;
import net.lannefen.bookofdragons.entity.component.interaction.FeedingInteractionHandler;
import net.lannefen.bookofdragons.entity.component.interaction.SaddleInteractionHandler;
import net.lannefen.bookofdragons.entity.component.interaction.ShearingInteractionHandler;
import net.lannefen.bookofdragons.entity.component.interaction.SpeciesChannelInteractionHandler;
import net.lannefen.bookofdragons.entity.component.interaction.TamingInteractionHandler;
import net.lannefen.bookofdragons.entity.component.interaction.WashingInteractionHandler;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.bookofdragons.item.custom.RattlestaffItem;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.nature.Nature;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.lannefen.liberanimalium.render.FaunaRenderer;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public abstract class DragonBase extends FaunaBase {
    /**
     * Speed factor for the SWIM locomotion mode in dragonProfile, set against a walking factor of
     * 1.0.
     */
    public static final float DRAGON_SWIM = 0.60F;

    /**
     * The texture cache for this entity id is cleared only when the genotype key changes, the
     * level is client-side and the platform reports a client, so a new genotype is redrawn rather
     * than kept stale.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (getGenotypeData().equals(key)
                && level().isClientSide() && net.lannefen.liberanimalium.platform.Services.platform().isClient()) {
            FaunaRenderer.clearTextureCache(getId());
        }
    }

    /**
     * Speaks only when the owner is a ServerPlayer; the ServerLevel cast is reached only after
     * that test succeeds. The other UUID must resolve to a living entity in this level, whose
     * display name fills the "bout_opens" or "bout_ends" line.
     */
    public void tellBout(java.util.UUID other, boolean opening) {
        if (getOwner() instanceof net.minecraft.server.level.ServerPlayer owner
                && ((net.minecraft.server.level.ServerLevel) level()).getEntity(other) instanceof net.minecraft.world.entity.LivingEntity rival) {
            AskReading.say(this, owner, opening ? "bout_opens" : "bout_ends", rival.getDisplayName().getString());
        }
    }

    /**
     * Hook for what counts as treasure, which by default is any hoard item; carriesTreasure uses
     * it to choose the GIFT ask variant.
     */
    protected boolean treasures(net.minecraft.world.item.ItemStack stack) { return isHoardItem(stack); }

    @Nullable
    String askFor(net.minecraft.server.level.ServerPlayer player) {
        net.lannefen.liberanimalium.fauna.core.FaunaMind mind = faunaMind();
        net.lannefen.liberanimalium.fauna.know.Representation rep = mind == null ? null : mind.knowledge().of(player.getUUID());
        net.lannefen.liberanimalium.fauna.api.Check asked = rep == null ? null : rep.asked();
        // A null mind gives a null rep and a null ask, so past this return mind and rep are known
        // to be non-null.
        if (asked == null) return null;
        String id = asked.id();
        String word = id.substring(id.indexOf(':') + 1);
        var holder = mind.holder();
        // With no holder the id is "", which matches none of the named holders below.
        String holderId = holder == null ? "" : holder.id();
        // A hostile holder offers no ask at all.
        if (holderId.equals("enmity") || holderId.equals("rival") || holderId.equals("threat")) return null;
        net.lannefen.liberanimalium.fauna.know.Courtship.Act act =
                net.lannefen.liberanimalium.fauna.know.Courtship.actOf(asked);
        if (act == null) return word;
        // When the act cannot happen in the current sleep state, a sleeping dragon answers "rest"
        // and an awake one offers nothing.
        if (!net.lannefen.liberanimalium.fauna.know.Courtship.possible(act, asleep(), false))
            return asleep() ? "rest" : null;
        // In HEED, "sniff" wins first and any holder other than "warn" gives ".still". Under
        // "warn", ".back" needs both tooClose and pressedIn. Otherwise ".close" needs the courter
        // off the line and nervousness below 0.5, so a nervousness of exactly 0.5 falls through to
        // ".still".
        return switch (act) {
            case HEED -> holderId.equals("sniff") ? word + ".sniff"
                    // Under "warn", "back" is offered only once the courter has pressed in too close.
                    : !holderId.equals("warn") ? word + ".still"
                    : word + (rep.tooClose() && rep.pressedIn() ? ".back"
                            : !rep.atLine() && !(mind.temper().get(
                                    net.lannefen.liberanimalium.fauna.identity.Trait.NERVOUSNESS) >= 0.5f)
                              // Not at the line and not nervous: offer to let the courter closer.
                            ? ".close"
                            : ".still");
            // The ".hand" variant is offered only when wantsHand holds for this player's UUID.
            case TOUCH -> wantsHand(player.getUUID()) ? word + ".hand" : word;
            // The ".carried" variant appears when the player already holds a treasure, so the ask
            // points at something they can hand over.
            case GIFT -> carriesTreasure(player) ? word + ".carried" : word;
            // "friend" asks to trail; otherwise only a dominant enough dragon asks to walk.
            case WALK -> holderId.equals("friend") ? word + ".trail"
                    : mind.temper().get(net.lannefen.liberanimalium.fauna.identity.Trait.DOMINANCE) < 0.5f
                            ? null : word;
            // Acts without a dedicated branch keep the bare word.
            default -> word;
        };
    }

    /**
     * What the dragon says about waiting on this player, or null when there is nothing to wait
     * on: a hostile holder waits warily, an unasked one waits near.
     */
    @org.jetbrains.annotations.Nullable
    String waitFor(net.minecraft.server.level.ServerPlayer player) {
        net.lannefen.liberanimalium.fauna.core.FaunaMind mind = faunaMind();
        net.lannefen.liberanimalium.fauna.know.Representation rep =
                mind == null ? null : mind.knowledge().of(player.getUUID());
        // Without a representation of this player there is nothing to say, even when the holder is
        // hostile.
        if (rep == null) return null;
        var holder = mind.holder();
        String h = holder == null ? "" : holder.id();
        // Hostility is tested before the outstanding ask, so a hostile holder gives "waits.wary"
        // even while an ask is pending.
        if (h.equals("enmity") || h.equals("rival") || h.equals("threat")) return "waits.wary";
        // An outstanding ask is answered by askFor, not by waiting.
        if (rep.asked() != null) return null;
        return "waits.near";
    }

    private boolean carriesTreasure(net.minecraft.server.level.ServerPlayer player) {
        // Only the main item list of the inventory is scanned, not the armour or offhand slots.
        for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && treasures(stack)) return true;
        }
        return false;
    }

    /**
     * Reports buck progress as "landed/target", so 3 landed of 5 reads "3/5". This does nothing
     * when the courter is not a server player in this level.
     */
    public void tellBucks(java.util.UUID courter, int landed, int target) {
        if (level().getPlayerByUUID(courter) instanceof net.minecraft.server.level.ServerPlayer player) {
            AskReading.say(this, player, "bucks", landed + "/" + target);
        }
    }

    protected void sayToCourter(net.minecraft.world.entity.player.Player who, String kind,
            @org.jetbrains.annotations.Nullable net.lannefen.liberanimalium.fauna.api.Check check,
            net.minecraft.network.chat.Component line) {
        // Only server players are told. A null check becomes "", so substring(0) yields an empty
        // detail rather than failing.
        if (who instanceof net.minecraft.server.level.ServerPlayer player) {
            // A sniff passes without remark.
            if (kind.equals("sniff")) return;
            String cid = check == null ? "" : check.id();
            net.lannefen.bookofdragons.entity.base.dragon.AskReading.say(this, player, kind,
                    cid.substring(cid.indexOf(':') + 1));
        }
    }

    /**
     * For a server player and a non-empty stack, the discovery is recorded as "gift:<item id>"
     * when delivered as GIFT and as "food:<item id>" for any other delivery, before the chassis
     * handles the gift.
     */
    @Override
    public void awardGift(net.minecraft.world.entity.LivingEntity giver, net.minecraft.world.item.ItemStack stack,
            net.lannefen.liberanimalium.fauna.api.Delivery delivery) {
        if (giver instanceof net.minecraft.server.level.ServerPlayer player && !stack.isEmpty()) {
            boolean gift = delivery == net.lannefen.liberanimalium.fauna.api.Delivery.GIFT;
            net.lannefen.bookofdragons.discovery.DiscoveryManager.learn(player, getDragonType(),
                    (gift ? "gift:" : "food:") + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        super.awardGift(giver, stack, delivery);
    }

    /**
     * Dragon path costs are applied after the chassis constructor has run.
     */
    public DragonBase(EntityType<? extends net.minecraft.world.entity.TamableAnimal> entityType, net.minecraft.world.level.Level level) {
        super(entityType, level);

        // Apply the dragon path costs
        net.lannefen.bookofdragons.compat.PathCosts.applyDragon(this);
    }

    /**
     * Starting builder for each species profile: flying, rideable and tameable, walking at factor
     * 1.0 and swimming at DRAGON_SWIM.
     */
    protected static FaunaProfile.Builder dragonProfile() {
        return FaunaProfile.builder()
                .canFly(true).canBeRidden(true).tameable(true)
                .locomotion(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.WALK, 1.0f)
                .locomotion(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.SWIM, DRAGON_SWIM);
    }

    /**
     * Final so every species gets the same pair: a melee handler built from gameplay data and an
     * omnidirectional ranged handler. Species that want jaws and breath call it from their own
     * registration.
     */
    protected final void registerJawsAndBreath(net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry registry) {
        registry.register(net.lannefen.liberanimalium.chassis.component.melee.OmniMeleeAttackHandler
                .fromGameplay());
        registry.register(new net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler());
    }

    public boolean canFreeze() { return false; }

    /**
     * These three ritual keys, with the cooldown key below, get their defaults (false, 0, false,
     * 0) in defineData.
     */
    private static final EntityDataAccessor<Boolean> DATA_AWAITING_TAMING_RITUAL =
            SynchedEntityData.defineId(DragonBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_TAMING_RITUAL_TIMER =
            SynchedEntityData.defineId(DragonBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_TAMING_RITUAL_COMPLETED =
            SynchedEntityData.defineId(DragonBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SHEARING_COOLDOWN_TICKS =
            SynchedEntityData.defineId(DragonBase.class, EntityDataSerializers.INT);

    /**
     * The instance getter and setter for shearing cooldown go through ShearingComponent, not this
     * key; the key itself is exposed here for outside use.
     */
    public static EntityDataAccessor<Integer> getShearingCooldownTicksData() {
        return DATA_SHEARING_COOLDOWN_TICKS;
    }

    /**
     * Tameness needs both an owner UUID and a completed ritual. An owner without the ritual does
     * not count, which also blocks isSaddleable and the owner pass-through in mobInteract.
     */
    @Override
    public boolean isTame() {
        return this.getOwnerUUID() != null && this.isTamingRitualCompleted();
    }

    /**
     * The ritual flag is set before delegating, so tameness reflects it once the chassis records
     * the courter as owner.
     */
    @Override
    public void adopt(java.util.UUID courter) {
        // Only the server marks the ritual as completed.
        if (!level().isClientSide()) this.setTamingRitualCompleted(true);
        super.adopt(courter);
    }

    public boolean isAwaitingTamingRitual() {
        return this.entityData.get(DATA_AWAITING_TAMING_RITUAL);
    }

    public void setAwaitingTamingRitual(boolean awaiting) {
        this.entityData.set(DATA_AWAITING_TAMING_RITUAL, awaiting);
    }

    public int getTamingRitualTimer() {
        return this.entityData.get(DATA_TAMING_RITUAL_TIMER);
    }

    public void setTamingRitualTimer(int timer) {
        this.entityData.set(DATA_TAMING_RITUAL_TIMER, timer);
    }

    public boolean isTamingRitualCompleted() {
        return this.entityData.get(DATA_TAMING_RITUAL_COMPLETED);
    }

    public void setTamingRitualCompleted(boolean completed) {
        this.entityData.set(DATA_TAMING_RITUAL_COMPLETED, completed);
    }

        /**
         * The species id is the dragon type's serialized name; weight fallback and wound lookup
         * key off it.
         */
        @Override public String speciesId() { return getDragonType().getSerializedName(); }

public abstract net.lannefen.bookofdragons.entity.data.DragonType getDragonType();

    /**
     * The profile's own weight class is preferred; with no profile, or a profile whose weight
     * class is null, the registry is asked by species id.
     */
    public net.lannefen.liberanimalium.body.data.FaunaWeightClass getWeightClass() {
        SpeciesGameplayProfile p = gameplay();
        return p != null && p.weightClass() != null
                ? p.weightClass() : SpeciesGameplayRegistry.weightOf(speciesId());
    }

    @Nullable
    public SpeciesGameplayProfile.SpeciesChannel speciesChannel() {
        SpeciesGameplayProfile p = gameplay();
        // Null when this species has no gameplay profile.
        return p == null ? null : p.channel();
    }

    /**
     * Species with scales to shed override this; the base dragon yields nothing.
     */
    public ItemStack getScaleItem() {
        return ItemStack.EMPTY;
    }

    /**
     * The base dragon never produces offspring through the vanilla breeding path.
     */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.entity.AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel serverLevel,
            net.minecraft.world.entity.AgeableMob ageableMob) {
        return null;
    }

    /**
     * False for an empty stack or a missing profile; otherwise the item's registry key must be on
     * the profile's favourite list.
     */
    public boolean isFavoriteFood(ItemStack stack) {
        SpeciesGameplayProfile p = gameplay();
        return p != null && !stack.isEmpty() &&
                p.favoriteFoods().contains(Regs.itemKey(stack.getItem()));
    }

    /**
     * Same test as favourites, but against the profile's special list.
     */
    public boolean isSpecialFood(ItemStack stack) {
        SpeciesGameplayProfile p = gameplay();
        return p != null && !stack.isEmpty() &&
                p.specialFoods().contains(Regs.itemKey(stack.getItem()));
    }

    /**
     * Items carrying the bookofdragons:dragon_food tag are general food for every species, even
     * one without a gameplay profile.
     */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> STAPLE =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                    net.minecraft.resources.ResourceLocation.tryParse("bookofdragons:dragon_food"));
    /**
     * Assigned in buildInteractionHandlers; tickHostInteractions and touchHold dereference it, so
     * the chain must be built before they run.
     */
    private TamingInteractionHandler touchHandler;

    public boolean isGeneralFood(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // The tag is checked before the profile, so tagged items pass even when the profile lookup
        // returns null.
        if (stack.is(STAPLE)) return true;
        SpeciesGameplayProfile p = gameplay();
        return p != null && p.generalFoods().contains(Regs.itemKey(stack.getItem()));
    }

    /**
     * Disliked items override every other list in isFood and tierCraving.
     */
    public boolean isDislikedFood(ItemStack stack) {
        SpeciesGameplayProfile p = gameplay();
        return p != null && !stack.isEmpty() &&
                p.dislikedFoods().contains(Regs.itemKey(stack.getItem()));
    }

    /**
     * Acts only for server players. It plays the refusal telegraph, records "dislike:<item id>" as
     * a discovery and sends a "refuses" book strip naming the item.
     */
    public void refuse(net.minecraft.world.entity.player.Player who, ItemStack stack) {
        if (who instanceof net.minecraft.server.level.ServerPlayer player) {
            // A refusal doubles as discovery: the player learns this dragon dislikes the item.
            net.lannefen.bookofdragons.sound.RefusalTelegraph.emit(this);
            String item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            net.lannefen.bookofdragons.discovery.DiscoveryManager.learn(player, getDragonType(), "dislike:" + item);
            net.lannefen.bookofdragons.network.ControlNetwork.sendToPlayer(
                    new net.lannefen.bookofdragons.network.message.BookStripMessage(getId(), "refuses", item), player);
        }
    }

    /**
     * Special is tested before favourite, so an item on both lists relishes at 2.0. Any other
     * item, food or not, gets 1.0.
     */
    protected float relish(net.minecraft.world.item.ItemStack stack) {
        if (isSpecialFood(stack)) return 2.0F;
        if (isFavoriteFood(stack)) return 1.5F;
        return 1.0F;
    }

    public boolean isHoardItem(ItemStack stack) {
        SpeciesGameplayProfile p = gameplay();
        return p != null && !stack.isEmpty() &&
                p.hoardItems().contains(Regs.itemKey(stack.getItem()));
    }

    /**
     * Dislike vetoes first: an item on both the favourite and disliked lists is not food.
     */
    @Override
    public boolean isFood(ItemStack stack) {
        if (isDislikedFood(stack)) return false;
        return isFavoriteFood(stack) || isSpecialFood(stack) || isGeneralFood(stack);
    }

    /**
     * An ordered ladder where the first match wins: disliked 0, favourite or hoard 1, special
     * 0.66, general 0.33, anything else 0.12. Unlike relish, favourite ranks above special here,
     * so an item on both lists craves at 1.
     */
    protected float tierCraving(ItemStack stack) {
        if (isDislikedFood(stack)) return 0f;
        if (isFavoriteFood(stack) || isHoardItem(stack)) return 1f;
        if (isSpecialFood(stack)) return 0.66f;
        if (isGeneralFood(stack)) return 0.33f;
        return 0.12f; // unlisted items
    }

    public Nature nature() {
        // The nature is fixed per dragon type, not per individual.
        return DragonNatures.of(getDragonType());
    }

    public int getShearingCooldownTicks() {
        // Reads the cooldown from ShearingComponent, so that component must be registered.
        return this.componentRegistry.get(ShearingComponent.class).getShearingCooldownTicks();
    }

    public void setShearingCooldownTicks(int ticks) {
        this.componentRegistry.get(ShearingComponent.class).setShearingCooldownTicks(ticks);
    }

    /**
     * These components back the delegating accessors in this class (inventory, feeding, shearing,
     * registry), so a host must register them before those accessors are used.
     */
    protected void registerHostComponents(net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry registry) {
        registry.register(new InventoryComponent());
        registry.register(new TamingComponent());
        registry.register(new FeedingComponent());
        registry.register(new RegistryComponent());
        registry.register(new ShearingComponent());
        registry.register(new PaintComponent());
    }

    // First-choice interaction handlers, evaluated before this family's own handlers.
    public static final java.util.List<java.util.function.Supplier<net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler>>
            FIRST_HANDLERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Disliked dropped items are scanned every 20 ticks within 3.0 blocks of the bounding box on
     * every side.
     */
    private static final int GROUND_REFUSAL_TICKS = 20;
    private static final double GROUND_REFUSAL_REACH = 3.0;

    @Override
    protected java.util.List<net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler> buildInteractionHandlers() {
        java.util.List<net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler> chain =
                new java.util.ArrayList<>();
        // Suppliers are called on every build, so each dragon gets its own handler instances. The
        // copy-on-write list allows registration while a build iterates it.
        for (var first : FIRST_HANDLERS) chain.add(first.get());
        chain.add(new ShearingInteractionHandler());
        chain.add(new WashingInteractionHandler());
        // Handlers run in order: outside first handlers, shearing, washing, saddle (only for
        // rideable dragons), chassis handlers, feeding, species channel, and taming last.
        if (supportsRiding()) chain.add(
                new SaddleInteractionHandler());
        chain.addAll(super.buildInteractionHandlers());
        chain.add(new FeedingInteractionHandler());
        // Each species' own channel interaction.
        chain.add(new SpeciesChannelInteractionHandler());
        // A new taming handler is made on each build and kept, so ticking and touchHold reach the
        // instance that is in the chain.
        this.touchHandler = new TamingInteractionHandler();
        chain.add(touchHandler);
        return chain;
    }

    // Ticks the taming handler's held interactions.
    protected void tickHostInteractions() {
        // Fails if the handler chain has not been built yet, since touchHandler is still null.
        this.touchHandler.tickHolds(this);
    }

    /**
     * Runs only on the server. The refusal scan fires when tickCount is a multiple of 20, for
     * example at 0, 20 and 40.
     */
    protected void tickHost() {
        if (!level().isClientSide()) {
            tickRideMilestones();
            tickWound();
            // Periodically refuse disliked items dropped nearby.
            if (this.tickCount % GROUND_REFUSAL_TICKS == 0) refuseOnTheGround();
        }
    }

    /**
     * UUIDs of item entities already handled, so each dropped item is refused once rather than
     * every scan.
     */
    private final java.util.Set<java.util.UUID> refusedOnTheGround = new java.util.HashSet<>();

    /** Refuses disliked items lying near the dragon that a player dropped, once per item entity. */
    private void refuseOnTheGround() {
        // The set is emptied once it holds more than 32 UUIDs; after that, a disliked item still
        // lying nearby can be refused again.
        if (refusedOnTheGround.size() > 32) refusedOnTheGround.clear();
        for (ItemEntity item : level().getEntitiesOfClass(
                ItemEntity.class, getBoundingBox().inflate(GROUND_REFUSAL_REACH))) {
            // Items that are not disliked are skipped without being recorded. A disliked item is
            // recorded even when its owner is not a player, so it is never refused later either.
            if (!isDislikedFood(item.getItem()) || !refusedOnTheGround.add(item.getUUID())) continue;
            if (item.getOwner() instanceof net.minecraft.world.entity.player.Player dropper) {
                refuse(dropper, item.getItem());
            }
        }
    }

    /**
     * Previous-tick values. Milestones fire only on a false-to-true edge, and these update every
     * tick even with no rider, so mounting a dragon already in the air does not award "takeoff".
     */
    private boolean wasFlying; // edges, not levels
    private boolean wasDodging;

    private void tickRideMilestones() {
        boolean flying = isFlying();
        var roll = this.componentRegistry
                .get(net.lannefen.liberanimalium.chassis.component.RollComponent.class);
        // Without a RollComponent the dragon is never treated as dodging.
        boolean dodging = roll != null && roll.dodging();
        if (getControllingPassenger() instanceof net.minecraft.world.entity.player.Player rider) {
            if (flying && !wasFlying) {
                net.lannefen.bookofdragons.advancement.DragonMilestones.reach(rider, "takeoff", this);
            }
            if (dodging && !wasDodging) {
                net.lannefen.bookofdragons.advancement.DragonMilestones.reach(rider, "dodge", this);
            }
        }
        wasFlying = flying;
        wasDodging = dodging;
    }

    // Per-species weak spot: enough damage there grounds the dragon until the timer elapses.
    private static final EntityDataAccessor<Boolean> DATA_WOUND_GROUNDED =
            SynchedEntityData.defineId(DragonBase.class, EntityDataSerializers.BOOLEAN);
    /**
     * Damage gathered on the species' wound part. It is server-only, kept out of sync, and decays
     * while the dragon is not grounded.
     */
    private float woundDamage;
    /**
     * Ticks of grounding left. They are meaningful only while the synced grounded flag is set and
     * are saved as 0 otherwise.
     */
    private int woundGroundedTicks;

    /**
     * Null for species with no wound entry; hurtThrough and tickWound then ignore or zero the
     * damage.
     */
    @org.jetbrains.annotations.Nullable
    private net.lannefen.bookofdragons.entity.data.PartWounds.Wound wound() {
        return net.lannefen.bookofdragons.entity.data.PartWounds.of(speciesId());
    }

    public boolean isGroundedByWound() {
        return this.entityData.get(DATA_WOUND_GROUNDED);
    }

    @Override
    public boolean hurtThrough(net.lannefen.liberanimalium.body.part.FaunaPartEntity part,
            net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Only damage the chassis accepted counts, and only on the server while not already
        // grounded, so hits taken while grounded never carry over.
        boolean hurt = super.hurtThrough(part, source, amount);
        if (!hurt || level().isClientSide() || isGroundedByWound()) return hurt;
        var wound = wound();
        if (wound == null || !part.partName.equals(wound.part())) return hurt;
        woundDamage += amount;
        // With a limit of 10, hits of 4 and then 7 on the named part total 11, which grounds the
        // dragon for the wound's groundedTicks and sends the "lame" line.
        if (woundDamage >= wound.limit()) {
            woundGroundedTicks = wound.groundedTicks();
            this.entityData.set(DATA_WOUND_GROUNDED, true);
            tellWound(wound, "lame");
        }
        return hurt;
    }

    private void tickWound() {
        if (isGroundedByWound()) {
            // The counter is pre-decremented, so groundedTicks of 100 keeps the dragon grounded
            // for 100 server ticks. Recovery zeroes the damage, clears the flag and sends
            // "mended".
            if (--woundGroundedTicks <= 0) {
                woundDamage = 0f;
                this.entityData.set(DATA_WOUND_GROUNDED, false);
                var wound = wound();
                if (wound != null) tellWound(wound, "mended");
            }
        } else if (woundDamage > 0f) {
            // Outside grounding the damage mends by mendPerTick, floored at 0: 3.0 mending 0.5 per
            // tick is gone after 6 ticks. Species without a wound entry drop it to 0 at once.
            var wound = wound();
            woundDamage = wound == null ? 0f
                    : Math.max(0f, woundDamage - wound.mendPerTick());
        }
    }

    private void tellWound(net.lannefen.bookofdragons.entity.data.PartWounds.Wound wound, String state) {
        // The translation key has the form book.bookofdragons.strip.<line>.<state>, with the
        // dragon's display name as its argument.
        var line = net.minecraft.network.chat.Component.translatable(
                "book.bookofdragons.strip." + wound.line() + "." + state, getDisplayName());
        // Tell the rider, and the owner too unless the owner is the rider.
        net.minecraft.world.entity.player.Player told = getControllingPassenger()
                instanceof net.minecraft.world.entity.player.Player rider ? rider : null;
        if (told != null) net.lannefen.bookofdragons.network.Strip.say(told, line);
        if (getOwner() instanceof net.minecraft.world.entity.player.Player owner && owner != told) {
            net.lannefen.bookofdragons.network.Strip.say(owner, line);
        }
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("WoundDamage", woundDamage);
        // Ticks are saved only while grounded, so loading restores the grounded flag from a
        // positive tick count alone.
        tag.putInt("WoundGroundedTicks", isGroundedByWound() ? woundGroundedTicks : 0);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        woundDamage = tag.getFloat("WoundDamage");
        woundGroundedTicks = tag.getInt("WoundGroundedTicks");
        // The synced flag is rebuilt here because only the tick count is stored.
        this.entityData.set(DATA_WOUND_GROUNDED, woundGroundedTicks > 0);
    }

    // Paralysis blocks takeoff, movement and attacks.
    public boolean isParalysed() {
        return net.lannefen.bookofdragons.effect.Paralysis.is(this);
   }

    @Override
    public void applyMove(
            @org.jetbrains.annotations.Nullable net.lannefen.liberanimalium.fauna.api.MoveIntent intent) {
        // While paralysed the chassis receives a null intent in place of the requested move.
        super.applyMove(isParalysed() ? null : intent);
    }

    @Override
    public boolean isModeAvailable(net.lannefen.liberanimalium.body.locomotion.LocomotionMode mode) {
        // Paralysis only prevents taking off; a paralysed dragon already flying keeps FLY. A wound
        // refuses FLY even when airborne. Other modes pass to the chassis unchanged.
        if (mode == net.lannefen.liberanimalium.body.locomotion.LocomotionMode.FLY
                && isParalysed() && !isFlying()) return false; // takeoff impossible; airborne may be held
        // A wound grounds the dragon until it mends.
        if (mode == net.lannefen.liberanimalium.body.locomotion.LocomotionMode.FLY
                && isGroundedByWound()) return false;
        return super.isModeAvailable(mode);
    }

    /**
     * Held still exactly while paralysed.
     */
    protected boolean heldStill() { return isParalysed(); }

    /**
     * Paralysis short-circuits, so the chassis strike is never attempted.
     */
    @Override
    public boolean strike(java.util.UUID targetId) { return !isParalysed() && super.strike(targetId); }

    /**
     * Hops are likewise refused outright while paralysed.
     */
    @Override
    public boolean hop(double rise) { return !isParalysed() && super.hop(rise); }

    /**
     * Calling needs the chassis permission and no paralysis.
     */
    @Override
    protected boolean canCall() { return super.canCall() && !isParalysed(); }

    // Releasing the trigger is always allowed, even while paralysed.
    @Override
    public void holdTrigger(boolean pressed) {
        // A press while paralysed returns before the chassis and before the milestone, so it
        // neither opens the breath nor counts toward "breath".
        if (pressed && isParalysed()) return;
        super.holdTrigger(pressed);
        // Milestone: a rider opens the dragon's breath.
        if (pressed && !level().isClientSide()
                && getControllingPassenger() instanceof net.minecraft.world.entity.player.Player rider) {
            // The milestone is reached on every server-side press by a controlling player, not
            // only the first one.
            net.lannefen.bookofdragons.advancement.DragonMilestones.reach(rider, "breath", this);
        }
    }

    public int touchHold(java.util.UUID courter) {
        // Delegates to the kept taming handler, so it needs the interaction chain to have been
        // built.
        return touchHandler.holdFor(courter);
    }

    public void startEating(ItemEntity foodItem) {
        // Feeding calls delegate to FeedingComponent, which owns the eating state.
        this.componentRegistry.get(FeedingComponent.class).startEating(foodItem);
    }

    public void startEatingCarried() {
        this.componentRegistry.get(FeedingComponent.class).startEatingCarried();
    }

    public boolean isEating() {
        return this.componentRegistry.get(FeedingComponent.class).isEating();
    }

    /**
     * Chest and saddle flags are synced so clients can show the equipment.
     */
    private static final EntityDataAccessor<Boolean> DATA_HAS_CHEST =
            SynchedEntityData.defineId(DragonBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_SADDLED =
            SynchedEntityData.defineId(DragonBase.class, EntityDataSerializers.BOOLEAN);
    /** The paint colour the dragon wears, -1 when unpainted; synced so clients can draw it. */
    private static final EntityDataAccessor<Integer> DATA_PAINT =
            SynchedEntityData.defineId(DragonBase.class, EntityDataSerializers.INT);

    /**
     * Each key this class reads or writes gets its default here, including wound grounding false
     * and paint -1; SynchedEntityData rejects access to a key that was never defined.
     */
    @Override
    protected void defineData(net.lannefen.liberanimalium.compat.SyncedDataSink data) {
        super.defineData(data);
        data.define(DATA_AWAITING_TAMING_RITUAL, false);
        data.define(DATA_TAMING_RITUAL_TIMER, 0);
        data.define(DATA_TAMING_RITUAL_COMPLETED, false);
        data.define(DATA_SHEARING_COOLDOWN_TICKS, 0);
        data.define(DATA_HAS_CHEST, false);
        data.define(DATA_IS_SADDLED, false);
        data.define(DATA_WOUND_GROUNDED, false);
        data.define(DATA_PAINT, -1);
    }

    /** The paint colour the dragon wears, or -1 when it wears none. */
    public int paint() {
        return this.entityData.get(DATA_PAINT);
    }

    public void setPaint(int argb) {
        this.entityData.set(DATA_PAINT, argb);
    }

    /**
     * Static accessors expose the chest and saddle keys by identity for code outside the entity.
     */
    public static EntityDataAccessor<Boolean> getHasChestData() {
        return DATA_HAS_CHEST;
    }

    public static EntityDataAccessor<Boolean> getIsSaddledData() {
        return DATA_IS_SADDLED;
    }

    public boolean isSaddled() {
        return this.entityData.get(DATA_IS_SADDLED);
    }

    public void setSaddled(boolean saddled) {
        this.entityData.set(DATA_IS_SADDLED, saddled);
    }

    public boolean hasChest() {
        return this.entityData.get(DATA_HAS_CHEST);
    }

    public void setHasChest(boolean hasChest) {
        this.entityData.set(DATA_HAS_CHEST, hasChest);
    }

    /**
     * Saddling needs a rideable species that does not refuse tack, and full tameness (owner plus
     * completed ritual).
     */
    public boolean isSaddleable() {
        return supportsRiding() && !refusesTack() && this.isTame();
    }

    /**
     * A null source sets the saddle silently. Otherwise the horse saddle sound plays at volume 0.5
     * and pitch 1.0, with a null player so it is not withheld from anyone.
     */
    public void equipSaddle(@org.jetbrains.annotations.Nullable net.minecraft.sounds.SoundSource source) {
        this.setSaddled(true);
        if (source != null) {
            this.level().playSound(null, this, net.minecraft.sounds.SoundEvents.HORSE_SADDLE, source, 0.5F, 1.0F);
        }
    }

    public net.minecraft.world.SimpleContainer getInventory() {
        return this.componentRegistry.get(InventoryComponent.class).getInventory();
    }

    public void openGui(net.minecraft.world.entity.player.Player player) {
        // Only server players get the GUI; a call with a client player does nothing.
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            this.componentRegistry.get(InventoryComponent.class).openGui(serverPlayer);
        }
    }

    /**
     * Only the saddle is dropped, through the inventory component.
     */
    protected void shedTack() {
        this.componentRegistry.get(InventoryComponent.class).dropSaddle();
    }

    @Override
    protected void dropEquipment() {
        // Chassis equipment drops first, then the dragon inventory's own contents.
        super.dropEquipment();
        this.componentRegistry.get(InventoryComponent.class).dropEquipment();
    }

    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
                                                             net.minecraft.world.InteractionHand hand) {
        ItemStack itemstack = player.getItemInHand(hand);
        // False when there is no owner, so an untamed dragon never counts the player as owner.
        boolean isOwner = this.getOwnerUUID() != null && player.getUUID().equals(this.getOwnerUUID());

        // Owner's book passes through: the book opens this dragon's page, or its GUI when sneaking
        if (itemstack.is(ModItems.BOOK_OF_DRAGONS.get()) && isTame() && isOwner) {
            return net.minecraft.world.InteractionResult.PASS;
        }

        // Owner's rattlestaff passes through
        if (itemstack.getItem() instanceof RattlestaffItem && isTame() && isOwner) {
            return net.minecraft.world.InteractionResult.PASS;
        }

        return super.mobInteract(player, hand);
    }

    protected void onOwnerChanged(java.util.UUID was, @org.jetbrains.annotations.Nullable java.util.UUID now) {
        var registry = this.componentRegistry.get(RegistryComponent.class);
        // Losing the owner untames the dragon: both ritual flags are cleared so isTame turns
        // false, equipment drops and the registry entry under the previous owner is removed. A new
        // owner instead triggers a hand-over from the previous one.
        if (now == null) {
            this.setTamingRitualCompleted(false);
            this.setAwaitingTamingRitual(false);
            this.componentRegistry.get(InventoryComponent.class).dropEquipment();
            registry.removeFromRegistry(was);
        } else {
            registry.handedOver(was);
        }
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource damageSource) {
        // A blow the incapacitation component spares keeps the dragon in the registry.
        var incap = this.componentRegistry.get(
                net.lannefen.liberanimalium.chassis.component.IncapacitationComponent.class);
        // With no incapacitation component every death removes the registry entry; a spared blow
        // keeps it.
        if (incap == null || !incap.spares(damageSource)) {
            this.componentRegistry.get(RegistryComponent.class).removeFromRegistry();
        }
        super.die(damageSource);
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Only KILLED and DISCARDED remove the registry entry; other removal reasons, such as
        // unloading, keep it.
        if (reason == net.minecraft.world.entity.Entity.RemovalReason.KILLED ||
                reason == net.minecraft.world.entity.Entity.RemovalReason.DISCARDED) {
            this.componentRegistry.get(RegistryComponent.class).removeFromRegistry();
        }
        super.remove(reason);
    }
}
