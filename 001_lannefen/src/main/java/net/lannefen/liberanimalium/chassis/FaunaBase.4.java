package net.lannefen.liberanimalium.chassis;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.body.anim.DriveStage;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingResolver;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.chassis.component.melee.CombatReach;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public abstract class FaunaBase extends TamableAnimal
        implements Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    /** Registo dos componentes desta espécie. */
    public final FaunaComponentRegistry componentRegistry;

    /**
     * May be null; every reader here checks before use.
     */
    private FaunaMind faunaMind;
    private WorldSense worldSense;
    @Nullable
    private UnaryOperator<Vec3> groundRide;

    /**
     * Starts at Vec3.ZERO, so the first ground footing reads the origin until it is updated.
     */
    private Vec3 groundOld = Vec3.ZERO;

    // --- API de animação ---

    @Override
    public StepsSpec animSteps() {
        return AnimationBindingLoader.get(animBindingKey()).steps;
    }

    @Override
    public int animTick() {
        return this.tickCount;
    }

    @Override
    public boolean animStepsAllowed() {
        AnimationBindingResolver r = getStateContext().getBindingResolver();
        // Held feet veto steps from both the binding resolver and the drive stage.
        return (r.stepsAllowed() || DriveStage.stepsAllowed(this)) && !r.feetHeld();
    }

    @Override
    public boolean animStepsMoving() {
        AnimationBindingResolver r = getStateContext().getBindingResolver();
        return (r.stepsMoving() || DriveStage.stepsMoving(this)) && !r.feetHeld();
    }

    @Override
    public boolean animGrounded() {
        // Flying always rules out grounded, even while climbing.
        return !this.isFlying() && (this.getTransportMode() == TransportMode.GROUNDED
                || this.isClimbing());
    }

    /** Footing de chão; o ride prefere o do {@link ClimbEngine}, quando este o dá. */
    private final net.lannefen.liberanimalium.anim.rig.Footing groundFooting =
            new net.lannefen.liberanimalium.anim.rig.EntityFooting(this) {
                @Override
                public net.minecraft.world.phys.Vec3 groundOld() {
                    return FaunaBase.this.groundOld();
                }
                @Override
                public java.util.function.UnaryOperator<net.minecraft.world.phys.Vec3> ride() {
                    ClimbEngine climb = FaunaBase.this.componentRegistry.get(ClimbEngine.class);
                    java.util.function.UnaryOperator<net.minecraft.world.phys.Vec3> left =
                            climb == null ? null : climb.leftRide();
                    // The climb engine's leftRide is consulted whatever the climbing state, and
                    // any non-null value wins over groundRide.
                    return left != null ? left : FaunaBase.this.groundRide();
                }
            };

    /** Folga da caixa de colisão para catar da mão do jogador. */
    private static final double SNATCH_REACH = 1.0;

    /** Footing actual: ao ombro do jogador que o leva, o da escalada, ou o de chão. */
    public net.lannefen.liberanimalium.anim.rig.Footing footing() {
        // Being carried by a player takes precedence over climbing. Only a Player vehicle counts;
        // other vehicles fall through.
        if (this.getVehicle() instanceof net.minecraft.world.entity.player.Player owner) {
            return ShoulderFooting.of(this, owner);
        }
        if (this.isClimbing()) {
            ClimbEngine climb = this.componentRegistry.get(ClimbEngine.class);
            // A climber that is not footed falls back to the ground footing.
            if (climb != null && climb.footed())
                return climb.footing();
        }
        return this.groundFooting;
    }

    @Override
    public net.lannefen.liberanimalium.anim.rig.Footing animFooting() {
        return footing();
    }

    @Override
    public Object animAttitude() {
        return this.componentRegistry.get(net.lannefen.liberanimalium.chassis.component.AttitudeComponent.class);
    }

    @Override
    public Object animLimbReach() {
        return this.componentRegistry.get(LimbReachComponent.class);
    }

    /**
     * Salva o estado mental da criatura.
     *
     * @param tag a tag NBT a ser preenchida com o estado da mente
     */
    @Override
    public void saveMind(CompoundTag tag) {
        // With no mind, nothing is written and the tag is left as passed.
        if (faunaMind != null) {
            faunaMind.save(tag);
        }
    }

    /**
     * Carrega o estado mental da criatura.
     *
     * @param tag a tag NBT contendo o estado da mente
     */
    @Override
    public void loadMind(CompoundTag tag) {
        // With no mind, the stored mind data is ignored.
        if (faunaMind != null) {
            faunaMind.load(tag);
        }
    }

    /** Importa vínculos do formato antigo: {@code BondLedger} com uuid → int. */
    private void loadOldBond(CompoundTag tag) {
        // Without a mind, or without the old key, nothing is imported.
        if (faunaMind == null || !tag.contains("BondLedger"))
            return;
        CompoundTag dump = tag.getCompound("BondLedger");
        for (String key : dump.getAllKeys()) {
            try {
                // CompoundTag.getInt yields 0 for a key that is not an int, so such entries seed a
                // bond of 0.
                faunaMind.knowledge().social().seedBond(
                        UUID.fromString(key), dump.getInt(key));
            } catch (IllegalArgumentException torn) {
                // chave que não é um UUID: salta-se a entrada
            }
        }
    }

    /**
     * Actualiza o DynamicGameEventListener das orelhas (FaunaNoiseListener)
     * no sistema de eventos de jogo.
     *
     * @param consumer consumidor que recebe o listener de evento e o ServerLevel
     */
    public void updateDynamicGameEventListener(
            java.util.function.BiConsumer<net.minecraft.world.level.gameevent.DynamicGameEventListener<?>, net.minecraft.server.level.ServerLevel> consumer) {
        net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener ears = componentRegistry
                .get(net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener.class);
        if (ears != null) {
            // Without an ears component no listener is handed to the consumer.
            ears.updateDynamicGameEventListener(consumer);
        }
    }

    /** Corpos à volta, dentro do raio, pelo {@link WorldSense}. */
    @Override
    public List<SensedBody> scanNearby(double radius) {
        return worldSense().scanNearby(radius);
    }

    @Override
    public List<SensedItem> scanItems(double radius) {
        return worldSense().scanItems(radius);
    }

    /**
     * Se o bicho aceita o toque deste jogador: só um bicho não domado, em corte
     * com ele, e só no toque que o ladder pede.
     */
    private boolean wantsTouchFrom(LivingEntity who) {
        if (!(who instanceof Player p))
            return false;
        FaunaMind mind = faunaMind();
        if (mind == null || isTame())
            return false;
        Knowledge know = mind.knowledge();
        if (!know.courting(this, know.about(p.getUUID())))
            return false;
        Courtship court = know.courtship();
        // à montaria: só com a mão principal vazia
        if (court.atMount(p.getUUID(), rideable()))
            return p.getMainHandItem().isEmpty();
        if (!court.playing(p.getUUID()))
            return false;
        Ladder.StageDef st = mind.ladderFor().stageOf(Check.Engagement.TOUCH);
        if (st == null)
            return false;
        // A matrix that hates grooming refuses any touch, whatever the ladder stage asks.
        if (tamingMatrix().act("groom") == Valence.HATES)
            return false;
        // The player's current prompt must itself be a touch, not just any stage that has one.
        Check prompted = court.asking(p.getUUID());
        if (prompted == null || prompted.engages() != Check.Engagement.TOUCH)
            return false;
        if (st.crouched() && !p.isShiftKeyDown())
            return false;
        // Until the first touch lands, a hand-out stage defers to the petting component; without
        // that component the touch is refused.
        if (Courtship.handOut(st) && !court.touched(p.getUUID())) {
            net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent hand =
                    componentRegistry.get(
                            net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent.class);
            return hand != null && hand.handOut(p.getUUID());
        }
        // sem predicado no estágio, pede as duas mãos vazias
        net.lannefen.liberanimalium.body.gameplay.TamingPredicate given =
                net.lannefen.liberanimalium.body.gameplay.TamingPredicate.forKey(st.item());
        return given == null
                ? p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty()
                : given.test(this, p);
    }

    /** Se a marca de toque para este jogador é a da mão. */
    public boolean wantsHand(UUID courter) {
        net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent hand =
                componentRegistry.get(
                        net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent.class);
        // False without a petting component.
        return hand != null && hand.markFor(courter)
                == net.lannefen.liberanimalium.chassis.component.interaction.HoldMark.HAND;
    }

    /** {@link #craving} exposto. */
    public float cravingFor(ItemStack stack) { return craving(stack); }

    /** {@link #relish} exposto. */
    public float relishFor(ItemStack stack) { return relish(stack); }

    /** O prazer da comida; por omissão 1. */
    protected float relish(ItemStack food) { return 1f; }

    /** Começa a comer o item do chão; {@code true} só se o comer começou agora. */
    @Override
    public boolean eatItem(UUID itemId) {
        // All item and combat actions run only on the server; on the client they return false with
        // no effect.
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel sl))
            return false;
        if (!(sl.getEntity(itemId) instanceof ItemEntity ie) || !ie.isAlive())
            return false;
        // An animal already eating is not switched to a new item.
        if (isEating())
            return false;
        startEating(ie);
        // startEating may not begin a meal, so the result is read back from isEating rather than
        // assumed.
        return isEating();
    }

    /**
     * Cata a comida da mão de um jogador que esteja encostado: só com a boca
     * livre, e nunca de um jogador em criativo ou espectador.
     */
    @Override
    public boolean snatch(UUID holder) {
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel sl))
            return false;
        net.lannefen.liberanimalium.chassis.component.CarryComponent prey = componentRegistry
                .get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        // A full mouth blocks a snatch; a species without a carry component can never snatch.
        if (prey == null || prey.isCarrying())
            return false;
        if (!(sl.getEntity(holder) instanceof net.minecraft.world.entity.player.Player p)
                || !p.isAlive() || p.isCreative() || p.isSpectator())
            return false;
        // The box grows by SNATCH_REACH on every side, so a player up to one block from the
        // collision box can be robbed.
        if (!getBoundingBox().inflate(SNATCH_REACH).intersects(p.getBoundingBox()))
            return false;
        ItemStack food = heldFood(p);
        if (food.isEmpty() || !prey.takeFrom(food, p.getUUID()))
            return false;
        // The animal turns to the player only after the item was actually taken.
        getLookControl().setLookAt(p);
        return true;
    }

    /** O UUID de quem foi roubado o que o bicho leva na boca, se algum. */
    @org.jetbrains.annotations.Nullable
    @Override
    public UUID loot() {
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry =
                componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        // Null both without a carry component and when nothing carried was stolen.
        return carry == null ? null : carry.victim();
    }

    @Override
    public boolean eatLoot() {
        // Refused on the client, while already eating, or with an empty mouth.
        if (super.level().isClientSide() || isEating() || getCarriedItem().isEmpty())
            return false;
        UUID victim = loot();
        // cópia antes de comer: o comer gasta a stack
        ItemStack meal = getCarriedItem().copy();
        startEatingCarried();
        FaunaMind mind = faunaMind();
        // Kindness reaches the mind only if eating really started and the victim is still a player
        // present in this server level; an absent victim gives no credit.
        if (isEating() && victim != null && mind != null
                && super.level() instanceof net.minecraft.server.level.ServerLevel sl
                && sl.getEntity(victim) instanceof net.minecraft.world.entity.player.Player giver)
            mind.perception().deliver(this, new Kindness(victim, kindOfAttacker(giver),
                    giver.position(), mind.age(), Delivery.DROPPED, cravingFor(meal), relishFor(meal)));
        return isEating();
    }

    @Override
    public void dropLoot() {
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry =
                componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        if (carry != null)
            carry.dropHere();
    }

    /** Apanha um item do chão; {@code false} sem efeito se o item não existe ou o carry o recusa. */
    @Override
    public boolean takeItem(UUID itemId) {
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel sl))
            return false;
        if (!(sl.getEntity(itemId) instanceof ItemEntity ie) || !ie.isAlive())
            return false;
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry =
                componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        if (carry == null)
            return false;
        // copiado antes de o carry absorver a entidade
        ItemStack gift = ie.getItem().copy();
        net.minecraft.world.entity.Entity thrower = ie.getOwner();
        // A refused take leaves the item on the ground and sends nothing to the mind.
        if (!carry.take(ie))
            return false;
        // a dádiva só chega à mente se a posse passou de facto
        FaunaMind mind = faunaMind();
        // Owners that are missing or not living give no kindness, though the item is still taken.
        if (mind != null && thrower instanceof LivingEntity giver)
            mind.perception().deliver(this, new Kindness(giver.getUUID(), kindOfAttacker(giver),
                    giver.position(), mind.age(), Delivery.GIFT, cravingFor(gift)));
        return true;
    }

    /** Guarda o que transporta, salvo se o drive "bring" está desbloqueado. */
    @Override
    public void stash() {
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry =
                componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        // Species without a bring gate always stash; with the gate, stashing stops only once it is
        // unlocked.
        boolean bringing = faunaMind != null
                && species().drives().gates().containsKey("bring")
                && faunaMind.context().unlocked("bring");
        if (carry != null && !bringing)
            carry.stash();
    }

    /** O craving do item: a linha do {@code TamingMatrix} primeiro, o tier só se a matriz
     *  não tem linha para ele. */
    private float craving(ItemStack stack) {
        // An empty stack has no craving, whatever the matrix says.
        if (stack.isEmpty())
            return 0f;
        Valence row = tamingMatrix().row(
                Regs.itemKey(stack.getItem()),
                key -> stack.is(TagKey.create(Registries.ITEM, key)));
        // The tier value is used only when the matrix has no row, whether by item key or by item
        // tag.
        return row == null ? tierCraving(stack) : cravingOf(row);
    }

    /** Valência → craving: crava cheio, gosta bem, neutro ou respeita pouco,
     *  desgosta ou odeia nada. */
    private float cravingOf(Valence meaning) {
        // This switch has no default, so adding a Valence constant stops it compiling until a
        // craving is chosen for it.
        return switch (meaning) {
            case CRAVES -> 1.0f;
            case LIKES -> 0.66f;
            case NEUTRAL -> 0.12f;
            // DISLIKES and HATES both give nothing; RESPECTS weighs the same as NEUTRAL.
            case DISLIKES -> 0.0f;
            case RESPECTS -> 0.12f;
            case HATES -> 0.0f;
        };
    }

    /** A comida na mão do outro: com comida nas duas, a de maior craving (empate: a
     *  principal). Vazio se nenhuma é comida. */
    private ItemStack heldFood(LivingEntity player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        boolean m = isFood(main);
        boolean o = isFood(off);
        // Ties go to the main hand because of >=, so equal cravings never pick the offhand.
        if (m && o) return craving(main) >= craving(off) ? main : off;
        if (m) return main;
        return o ? off : ItemStack.EMPTY;
    }

    /** Classifica o atacante pelo {@link WorldSense}; {@code UNKNOWN} se nulo. */
    public Kind kindOfAttacker(@org.jetbrains.annotations.Nullable Entity attacker) {
        // A null attacker is UNKNOWN without asking the world sense.
        return attacker == null ? Kind.UNKNOWN : worldSense().kindOf(attacker);
    }

    @Override
    public boolean strike(UUID targetId) { return swingAt(targetId, false); }

    @Override
    public boolean shove(UUID targetId) { return swingAt(targetId, true); }

    /**
     * Golpe num alvo vivo: recusa sem se mover se o alvo está fora do alcance,
     * medido do focinho até ao ponto mais próximo do alvo. {@code flanked}
     * empurra em vez de atacar.
     */
    private boolean swingAt(UUID target, boolean flanked) {
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel sl))
            return false;
        // Dead targets and those that cannot be seen as enemies are refused before any component
        // is asked.
        if (!(sl.getEntity(target) instanceof LivingEntity foe)
                || !foe.isAlive() || !foe.canBeSeenAsEnemy())
            return false;
        IMeleeAttackHandler combat = componentRegistry.get(IMeleeAttackHandler.class);
        if (combat == null)
            return false; // a espécie não tem ataque corpo a corpo
        // The strike expression is sent before the reach checks, so it plays even when the swing
        // is then refused for zero or short reach.
        express(ExpressionKey.body(ExpressionKey.Body.STRIKE));
        double weapon = combat.meleeReach();
        if (weapon <= 0)
            return false;
        Vec3 jaw = CombatReach.biteOrigin(this, foe.position());
        Vec3 hit = CombatReach.closestPoint(foe, jaw);
        // Squared distances avoid a square root: a reach of 3 allows the jaw to be up to 3 blocks
        // from the target's nearest point, compared as 9.
        if (jaw.distanceToSqr(hit) > weapon * weapon)
            return false;
        // Turning is capped at 30 degrees per tick for both yaw and pitch.
        this.getLookControl().setLookAt(foe, 30.0F, 30.0F);
        return flanked
                ? combat.shove(foe)
                : combat.attack(foe);
    }

    /** O alcance do golpe, medido do centro: o alcance corpo a corpo mais a distância
     *  até à cabeça; {@code 0} se o bicho não ataca. */
    @Override
    public double strikeRange() {
        IMeleeAttackHandler combat = componentRegistry.get(IMeleeAttackHandler.class);
        if (combat == null)
            return 0;
        double reach = combat.meleeReach();
        if (reach <= 0)
            return 0;
        // Unlike swingAt, which measures from the bite origin, this is measured from the centre: a
        // reach of 2.0 plus a head 1.5 away gives 3.5.
        return reach + jawSpan();
    }

    /** Distância do centro à parte de cabeça mais afastada; sem partes, a dos olhos. */
    private double jawSpan() {
        double span = 0;
        for (net.lannefen.liberanimalium.body.part.FaunaPartEntity head : headParts()) {
            span = Math.max(span, head.position().distanceTo(position()));
        }
        // A span of 0 means there are no head parts or all sit on the centre, so the eye offset is
        // used instead.
        return span > 0 ? span : getEyePosition().distanceTo(position());
    }

    /** A presa morta alimenta: 100 pontos de comida por refeição inteira ({@code mealHealth},
     *  10 por omissão). */
    public void feedOnKill(float preyMaxHealth) {
        FaunaNeedsSystem needs = componentRegistry.get(FaunaNeedsSystem.class);
        if (needs == null)
            return;
        SpeciesGameplayProfile own = gameplay();
        float meal = own != null ? own.mealHealth() : 10f;
        // Food points scale with prey health over mealHealth: a 20-health kill with mealHealth 10
        // feeds 200, with 40 it feeds 50. A mealHealth of 0 gives an infinite ratio, which
        // Math.round turns into Integer.MAX_VALUE.
        needs.feed(Math.round(100f * preyMaxHealth / meal));
    }

    /** A fome em [0,1]: 1 − comida/100; 0 sem necessidades. */
    @Override
    public float hungerLevel() {
        FaunaNeedsSystem needs = componentRegistry.get(FaunaNeedsSystem.class);
        // Food level 100 gives hunger 0 and 25 gives 0.75. Without a needs system the animal
        // always reads as fully fed.
        return needs == null ? 0f : 1f - needs.getFoodLevel() / 100f;
    }

    /** Ordinal do comando livre. */
    public static final int COMMAND_FREE = Stance.FREE.ordinal();

    /** Intervalo entre ganhos de vínculo em montaria; por omissão 120. */
    protected int mountedBondInterval() {
        return 120;
    }

    /** Duração da montaria sem sela; por omissão 350. */
    protected int unsaddledRideTicks() {
        // At 20 ticks per second, 350 ticks is 17.5 seconds.
        return 350;
    }

    // --- Dados sincronizados ---

    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT_ID = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_MOTION = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TEMPERAMENT = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ANIM_SIGNALS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SOCIAL_SIGNALS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FAUNA_POSES = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND_MODIFIER = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ORDER_HELD = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SLEEP_DISTURB_TICKS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ABILITY_COOLDOWN_TICKS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_BOOSTING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_DIVE_BREAKING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_SPRINTING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_ROARING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<CompoundTag> DATA_GENOTYPE = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<ItemStack> DATA_CARRIED_ITEM = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Float> DATA_HEAD_YAW = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEAD_PITCH = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_LOOK_RUNG = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_PART_REPORTER = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HUNGER_LEVEL = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_ART_VERSION = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_STAMINA = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_MAX_STAMINA = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_QTE_ACTIVE = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN_MAX = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_INCAP_FLAGS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_INCAP_COUNT = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_INCAP_DEBUFF = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Optional<BlockPos>> DATA_ROOST_POS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.OPTIONAL_BLOCK_POS);
}
