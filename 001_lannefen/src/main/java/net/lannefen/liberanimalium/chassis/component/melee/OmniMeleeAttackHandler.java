package net.lannefen.liberanimalium.chassis.component.melee;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.part.Parts;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class OmniMeleeAttackHandler implements IMeleeAttackHandler {

    public static EntityDataAccessor<Integer> EDA_MELEE_PHASE;
    public static EntityDataAccessor<Integer> EDA_MELEE_SLOT;

    public static final int PHASE_IDLE = 0;
    public static final int PHASE_WINDUP = 1;
    public static final int PHASE_ACTIVE = 2;
    public static final int PHASE_RECOVERY = 3;

    private FaunaBase body;
    /** Primary attack first, then the alternatives; every per-attack array below is
     *  indexed the same way. */
    private List<ResourceLocation> attackIds;
    private int phaseTicks = 0;
    /** Per-attack cooldown, in index space matching {@link #attackIds}. Carried over by
     *  id whenever the menu is retuned. */
    private int[] cooldowns;
    /** Charges already spent in the current salvo, per attack, in the same index space
     *  as {@link #cooldowns}. */
    private int[] spent;
    /** Remaining salvo pause, counted down each tick; reaching zero restores the charges. */
    private int[] refill;
    private boolean hitDealtThisCycle = false;
    /** The creature the current strike is committed to. It is sorted first when the hit
     *  resolves. Null = the strike is undirected. */
    @Nullable
    private LivingEntity victim;
    /** The current swing is playful: its hit only knocks the target back instead of
     *  harming it. Cleared by every {@link #attack} and when the swing ends. */
    private boolean inPlay;
    /** Multiplier on the attack's knockback for a playful hit, clamped to the bounds below. */
    private static final float PLAY_KNOCKBACK = 2.5f;
    private static final float PLAY_KNOCKBACK_MIN = 0.8f;
    private static final float PLAY_KNOCKBACK_MAX = 1.6f;
    /** Rest after a swing whose attack definition is missing. */
    private static final int DEFAULT_COOLDOWN_TICKS = 40;
    /** At most this many creatures take damage from one strike. */
    private static final int MAX_BITTEN = 2;

    /** Placeholder attack for a handler that follows the gameplay profile, until the
     *  profile names its own attacks. */
    static final ResourceLocation NO_ATTACK =
            ResourceLocation.fromNamespaceAndPath("liberanimalium", "no_attack");
    /** True when the menu is taken from the body's gameplay profile. */
    private boolean fromGameplay;
    private final java.util.Set<Integer> reserved = new java.util.HashSet<>();

    public OmniMeleeAttackHandler(ResourceLocation attackId, ResourceLocation... alternatives) {
        List<ResourceLocation> built = new ArrayList<>();
        built.add(attackId);
        built.addAll(List.of(alternatives));
        // List.copyOf rejects null ids. Duplicates are kept, but indexOf finds only the first, so
        // a later duplicate can be chosen by selection and never addressed by id.
        this.attackIds = List.copyOf(built);
        this.cooldowns = new int[attackIds.size()];
        this.spent = new int[attackIds.size()];
        this.refill = new int[attackIds.size()];
    }

    /** A handler that takes its menu from the body's gameplay profile. It is built with
     *  the placeholder attack only; the real list is pulled in once a body is attached
     *  and its profile names melee attacks. */
    public static OmniMeleeAttackHandler fromGameplay() {
        // Unless a definition is registered under NO_ATTACK, configOf returns null for it.
        // readySlot then finds nothing, and the handler cannot self-select until the profile
        // supplies attacks.
        OmniMeleeAttackHandler hand = new OmniMeleeAttackHandler(NO_ATTACK);
        hand.fromGameplay = true;
        return hand;
    }

    /** Bring the menu to the profile's current answer. Nothing changes unless the handler
     *  follows the profile and the profile lists melee attacks. */
    private void resolveDefaults() {
        // This runs at the top of nearly every entry point, so the menu follows the profile as it
        // changes. Nothing happens until a body is attached.
        if (!fromGameplay || body == null) return;
        net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile p = body.gameplay();
        if (p == null || p.melee().isEmpty()) return;
        retune(p.melee(), p.meleeReserved());
    }

    /** Move the menu to a new set of attacks, carrying every cooldown and salvo counter
     *  that is already running: each follows its attack id to the attack's new index. */
    void retune(List<ResourceLocation> newAttacks,
                java.util.Set<ResourceLocation> newReserved) {
        java.util.Set<Integer> newReservedIdx = new java.util.HashSet<>();
        for (ResourceLocation id : newReserved) {
            int i = newAttacks.indexOf(id);
            if (i >= 0) newReservedIdx.add(i);
        }
        // reserved holds indices, so it is rebuilt from ids against the new list, and reserved ids
        // absent from newAttacks drop out. The early return keeps the per-tick call from
        // reallocating when nothing changed.
        if (newAttacks.equals(attackIds) && newReservedIdx.equals(reserved)) return;

        int[] cd = new int[newAttacks.size()];
        int[] sp = new int[newAttacks.size()];
        int[] rf = new int[newAttacks.size()];
        for (int i = 0; i < cd.length; i++) {
            int old = attackIds.indexOf(newAttacks.get(i));
            cd[i] = old >= 0 ? cooldowns[old] : 0;
            sp[i] = old >= 0 ? spent[old] : 0;
            rf[i] = old >= 0 ? refill[old] : 0;
        }
        // Capture the running attack before replacing the list, so the slot can follow
        // it to its index in the new menu.
        net.minecraft.resources.ResourceLocation running =
                (body != null && EDA_MELEE_SLOT != null)
                        ? attackIds.get(slotIndex()) : null;
        this.attackIds = List.copyOf(newAttacks);
        this.cooldowns = cd;
        this.spent = sp;
        this.refill = rf;
        this.reserved.clear();
        this.reserved.addAll(newReservedIdx);
        // running is null when the slot is not synced. If the running attack left the menu,
        // indexOf gives -1 and the slot falls back to 0, even mid-swing.
        if (running != null) {
            int i = attackIds.indexOf(running);
            setSlot(Math.max(0, i));
        }
    }

    /** The slot index, read straight off the synced data. Unlike {@link #slot()} it does
     *  not call {@code resolveDefaults()} first, so it is safe inside {@link #retune}. */
    private int slotIndex() {
        // body must be attached whenever the slot accessor is registered.
        int s = EDA_MELEE_SLOT != null ? body.getData(EDA_MELEE_SLOT) : 0;
        return (s >= 0 && s < attackIds.size()) ? s : 0;
    }

    /** Keep one attack out of automatic selection: it still fires when asked by id, but
     *  never self-selects. */
    public OmniMeleeAttackHandler reserve(ResourceLocation attackId) {
        int i = attackIds.indexOf(attackId);
        if (i < 0) throw new IllegalArgumentException("not one of this handler's attacks: " + attackId);
        // A reservation is an index. On a handler whose profile lists attacks, the next retune
        // replaces the whole set with the profile's, so a reservation made here does not survive
        // it.
        reserved.add(i);
        return this;
    }

    /** A command: plays the named attack with its full wind-up and recovery, skipping
     *  only the selection. The attack fires if the handler is idle, the body is not
     *  incapacitated, the attack is off cooldown and stamina allows. Returns whether it played. */
    public boolean attackWith(ResourceLocation attackId, @Nullable LivingEntity intended) {
        resolveDefaults();
        int i = attackIds.indexOf(attackId);
        // Unlike attack(), this ignores reservations and selection order but still respects the
        // attack's own cooldown.
        if (i < 0 || isAttacking() || body.getSyncedIsIncapacitated() || cooldowns[i] > 0) return false;
        net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config =
                configOf(i);
        if (config == null || !body.getStaminaSystem().tryConsume(config.staminaCost())) return false;

        // inPlay is not set here. It is already false, because enterIdle clears it and this only
        // runs when idle.
        this.victim = intended;
        setSlot(i);
        enterWindup(config);
        body.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        config.swingSound().ifPresent(this::playSound);
        return true;
    }

    /** The authored attack behind an id. Null for an id that is not this handler's. */
    @Nullable
    public net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition
            definitionOf(ResourceLocation attackId) {
        resolveDefaults();
        int i = attackIds.indexOf(attackId);
        return i < 0 ? null : configOf(i);
    }

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
        resolveDefaults();
    }

    @Override
    public void serverTick() {
        resolveDefaults();
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) cooldowns[i]--;
            // Charges come back only on the tick refill passes from 1 to 0, so a refill already at
            // 0 leaves spent alone. Cooldowns and refills run even while idle, before the phase
            // check.
            if (refill[i] > 0 && --refill[i] == 0) spent[i] = 0;
        }

        int phase = getPhase();
        if (phase == PHASE_IDLE) return;

        // phaseTicks drops before the phase tests, so a phase of N ticks advances on the Nth
        // server tick after it began. An authored 0 acts like 1: it goes to -1 and advances on the
        // first tick.
        phaseTicks--;

        if (phase == PHASE_WINDUP) {
            if (phaseTicks <= 0) {
                enterActive();
            }
        } else if (phase == PHASE_ACTIVE) {
            // The hit is tried on every active tick until one lands, so a target that enters the
            // cone late in the window is still struck. With activeTicks 4 there are up to four
            // tries, and at most one landed hit per swing.
            if (!hitDealtThisCycle) {
                boolean hit = dealHit();
                if (hit) hitDealtThisCycle = true;
            }
            if (phaseTicks <= 0) {
                enterRecovery();
            }
        } else if (phase == PHASE_RECOVERY) {
            if (phaseTicks <= 0) {
                enterIdle();
            }
        }
    }

    @Override
    public boolean isAttacking() {
        return getPhase() != PHASE_IDLE;
    }

    @Override
    public void handlePlayerAttack(boolean pressed) {
        if (!pressed) return;
        attack(null);
    }

    @Override
    public boolean attack(@Nullable LivingEntity intended) {
        resolveDefaults();
        return begin(intended, false);
    }

    /** A playful strike at the given creature: the full swing, but its hit only knocks
     *  that creature back and harms no one. */
    @Override
    public boolean shove(LivingEntity intended) {
        resolveDefaults();
        return intended != null && begin(intended, true);
    }

    @Override
    public boolean ready() {
        resolveDefaults();
        return !isAttacking() && !body.getSyncedIsIncapacitated() && readySlot() >= 0;
    }

    /** The shared swing — only the committed victim and the strike's character
     *  separate a real attack from a playful one. */
    private boolean begin(@Nullable LivingEntity intended, boolean play) {
        if (isAttacking() || body.getSyncedIsIncapacitated()) return false;
        int slot = readySlot();
        if (slot < 0) return false;
        net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config =
                configOf(slot);
        // readySlot returns only slots with a definition, so config is not null here.
        if (!body.getStaminaSystem().tryConsume(config.staminaCost())) return false;

        this.victim = intended;
        this.inPlay = play;
        setSlot(slot);
        enterWindup(config);
        body.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        config.swingSound().ifPresent(this::playSound);
        return true;
    }

    /** The creature the current strike is committed to; null once it dies or the
     *  swing ends. */
    @Override
    @Nullable
    public LivingEntity committedVictim() {
        return victim != null && victim.isAlive() && getPhase() != PHASE_IDLE
                ? victim : null;
    }

    @Override
    public boolean canAttack() {
        resolveDefaults();
        if (isAttacking()) return false;
        if (body.getSyncedIsIncapacitated()) return false;
        return readySlot() >= 0;
    }

    /** First menu index that is off cooldown, not reserved, registered and affordable;
     *  -1 if there is none. */
    private int readySlot() {
        // usable ignores cooldowns; firstReady combines the two. Stamina is only checked here, and
        // begin's tryConsume can still refuse.
        boolean[] usable = new boolean[attackIds.size()];
        for (int i = 0; i < usable.length; i++) {
                net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition cfg = configOf(i);
            usable[i] = !reserved.contains(i)
                    && cfg != null
                    && body.getStaminaSystem().hasStamina(cfg.staminaCost());
        }
        return firstReady(cooldowns, usable);
    }

    /** Pure selection: the first index that is off cooldown and usable, or -1. */
    static int firstReady(int[] cooldowns, boolean[] usable) {
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] <= 0 && usable[i]) return i;
        }
        return -1;
    }

    /** The first ready slot, or else the unreserved slot closest to coming off
     *  cooldown; 0 if every slot is reserved. */
    private int upcomingSlot() {
        int ready = readySlot();
        if (ready >= 0) return ready;
        int soonest = -1;
        for (int i = 0; i < cooldowns.length; i++) {
            if (reserved.contains(i)) continue;
            if (soonest < 0 || cooldowns[i] < cooldowns[soonest]) soonest = i;
        }
        // 0 only when every slot is reserved, so the result may name a reserved attack.
        return soonest >= 0 ? soonest : 0;
    }

    private void enterWindup(
            net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config) {
        this.hitDealtThisCycle = false;
        this.phaseTicks = config.windupTicks();
        setPhase(PHASE_WINDUP);
    }

    private void enterActive() {
        net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config = getConfig();
        // Fallback durations, here and in enterRecovery, for an attack whose definition is gone
        // when the phase changes.
        this.phaseTicks = config != null ? config.activeTicks() : 4;
        setPhase(PHASE_ACTIVE);
    }

    private void enterRecovery() {
        net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config = getConfig();
        this.phaseTicks = config != null ? config.recoveryTicks() : 10;
        setPhase(PHASE_RECOVERY);
    }

    private void enterIdle() {
        net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config = getConfig();
        // restAfterUse also moves the salvo counters, so it must run exactly once per finished
        // swing. Its result is scaled by temper here; the mid-salvo refill is scaled inside it.
        cooldowns[slot()] = pacedByTemper(restAfterUse(slot(), config));
        phaseTicks = 0;
        victim = null;
        inPlay = false;
        setPhase(PHASE_IDLE);
    }

    /** The cooldown this swing costs. An attack with more than one charge spends one per
     *  swing, starts the salvo pause, and takes the recharge time once every charge is
     *  spent. A single charge is no salvo at all. */
    private int restAfterUse(int slot,
            @Nullable net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config) {
        if (config == null) return DEFAULT_COOLDOWN_TICKS;
        net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition.Charges chain =
                config.charges().orElse(null);
        // Example with count 3: swings one and two each add to spent, take cooldownTicks and
        // restart the refill timer. The third swing zeroes spent and refill and takes
        // rechargeTicks. If the refill timer runs out between swings, spent returns to 0 and the
        // salvo starts over.
        if (chain != null && chain.count() > 1) {
            spent[slot]++;
            if (spent[slot] >= chain.count()) {
                spent[slot] = 0;
                refill[slot] = 0;
                return chain.rechargeTicks();
            }
            refill[slot] = pacedByTemper(chain.rechargeTicks());
            return config.cooldownTicks();
        }
        return config.cooldownTicks();
    }

    /** Ticks until an attack can swing again — 0 when ready or for an id that is not
     *  this handler's. For callers that need timing, not just {@link #canAttack()}'s yes/no. */
    public int remainingCooldown(ResourceLocation attackId) {
        resolveDefaults();
        int i = attackIds.indexOf(attackId);
        return i < 0 ? 0 : cooldowns[i];
    }

    /** Charges still spendable before this attack next cools off: none while it is
     *  recharging a finished salvo, otherwise the count minus what the current salvo
     *  has already spent. */
    public int chargesLeft(ResourceLocation attackId) {
        resolveDefaults();
        int i = attackIds.indexOf(attackId);
        if (i < 0) return 0;
        net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config = configOf(i);
        // An attack without charges counts as one, and so does an id with no definition.
        int count = config == null ? 1 : config.charges().map(c -> c.count()).orElse(1);
        // A cooldown with nothing spent is a finished salvo recharging, or the plain cooldown of a
        // single-charge attack, so nothing is spendable. Mid-salvo cooldowns keep spent above 0
        // and still report the rest.
        return cooldowns[i] > 0 && spent[i] == 0 ? 0 : Math.max(0, count - spent[i]);
    }

    /** Scales an authored duration by the pace of the body's ENERGY temper; unchanged
     *  when there is no mind. Never below one tick. */
    private int pacedByTemper(int authored) {
        if (body == null || body.faunaMind() == null) return authored;
        float amp = net.lannefen.liberanimalium.fauna.identity.TemperTuning
                .paceMultiplier(body.faunaMind().temper()
                        .get(net.lannefen.liberanimalium.fauna.identity.Trait.ENERGY));
        // Example: 40 ticks at a pace of 1.5 gives round(26.67) = 27, and at 0.5 gives 80. Because
        // of the floor of 1, even a zero authored duration costs one tick once a mind is present.
        return Math.max(1, Math.round(authored / amp));
    }

    private boolean dealHit() {
        // Hits resolve only on the server; on the client this always reports no hit.
        if (body.level().isClientSide()) return false;
                net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config = getConfig();
        if (config == null) return false;

        Vec3 look = body.getHeadTrackingSystem().headLookDirection();
        double reach = config.reach();
        Vec3 bite = net.lannefen.liberanimalium.chassis.component.melee.CombatReach.biteOrigin(body, body.position());
        // The search box also covers the distance from the feet to the mouth, so the
        // neck's length is not taken out of the reach.
        double neck = bite.distanceTo(body.position());
        AABB box = body.getBoundingBox().inflate(reach + neck);
        java.util.List<Entity> nearby = new java.util.ArrayList<>(
                body.level().getEntities(body, box));
        // Commitment first: the committed victim is checked before anything else,
        // then the rest by distance to the mouth.
        nearby.sort(java.util.Comparator.comparingDouble(e ->
                e == victim ? -1.0 : e.distanceToSqr(bite)));

        // A swing is a cone around the head's look direction.
        float halfAngle = (float) Math.toRadians(config.hitboxAngleDegrees() * 0.5f);

        var combat = body.componentRegistry.get(
                net.lannefen.liberanimalium.chassis.component.CombatComponent.class);
        boolean hit = false;
        int bitten = 0;
        java.util.Set<Integer> struck = new java.util.HashSet<>();
        for (Entity found : nearby) {
            if (bitten >= MAX_BITTEN) break;
            Entity candidate = found;
            // A strike that touches a body part has touched the creature it belongs to.
            if (Parts.isPart(candidate)) {
                candidate = Parts.parentOf(candidate);
            }
            if (candidate == null || candidate == body || !(candidate instanceof LivingEntity other)) continue;
            // One strike meets a creature once, however many of its parts are nearby.
            if (!other.isAlive() || !struck.add(other.getId())) continue;
            // A playful swing reaches only the creature it was committed to.
            if (inPlay && other != victim) continue;
            // A tamed body never harms a friendly target.
            if (!inPlay && body.isTame() && body.isFriendlyTarget(other)) continue;
            // Incidental contact spares a fellow — unless it was chosen as the victim.
            if (other != victim && body.spares(other, victim)) continue;

            // Reach is measured from the strike's own origin to the nearest point of the
            // target, and the line between them must be unblocked.
            Vec3 origin = net.lannefen.liberanimalium.chassis.component.melee.CombatReach.biteOrigin(
                    body, other.position());
            Vec3 facePoint = net.lannefen.liberanimalium.chassis.component.melee.CombatReach.closestPoint(
                    other, origin);
            Vec3 toOther = facePoint.subtract(origin);
            double distance = toOther.length();
            if (distance > reach
                    || !net.lannefen.liberanimalium.chassis.component.melee.CombatReach.unblocked(
                            body, origin, other)) continue;

            // The target's nearest point must lie inside the cone seen from the aim origin.
            Vec3 eye = net.lannefen.liberanimalium.chassis.component.melee.CombatReach.aimOrigin(body);
            Vec3 aimed = net.lannefen.liberanimalium.chassis.component.melee.CombatReach
                    .closestPoint(other, eye).subtract(eye);
            // 1.0E-4 is a squared length, 0.01 blocks. Closer than that there is no usable
            // direction, so the cone test is skipped and the target counts as inside the cone.
            if (aimed.lengthSqr() > 1.0E-4) {
                float angle = (float) Math.acos(Mth.clamp(look.dot(aimed.normalize()), -1.0, 1.0));
                if (angle > halfAngle) continue;
            }

            if (inPlay) {
                // A pat: knockback away from the body and nothing else — no damage,
                // no effects.
                float yaw = body.getYRot() * Mth.DEG_TO_RAD;
                // Example: knockback 0.4 gives 1.0, 0 gives the 0.8 floor, and 1.0 gives the 1.6
                // cap. A pat never counts against MAX_BITTEN, and only the victim can receive it,
                // once.
                other.knockback(
                        net.minecraft.util.Mth.clamp(
                                config.knockback() * PLAY_KNOCKBACK,
                                PLAY_KNOCKBACK_MIN, PLAY_KNOCKBACK_MAX),
                        Mth.sin(yaw), -Mth.cos(yaw));
                // A pat makes no hurt() call, so the velocity change is flagged here to be sent to
                // clients.
                other.hurtMarked = true;
                config.hitSound().ifPresent(this::playSound);
                hit = true;
                continue;
            }

            // Without a CombatComponent a real swing damages nothing and hit stays false, so it is
            // retried until the active phase ends.
            if (combat != null) {
                    // Effective damage: the authored value, or else the attack damage
                    // attribute times the attack's multiplier.
                float baseAtk = (float) body.getAttributeValue(Attributes.ATTACK_DAMAGE);
                float dmg = config.damage().orElse(baseAtk * config.damageMultiplier());
                
                // Only a hit that hurt() accepts takes one of the MAX_BITTEN places; a refused hit
                // leaves room for the next candidate.
                boolean hurt = other.hurt(body.damageSources().mobAttack(body), dmg);
                if (hurt) {
                    float yaw = body.getYRot() * Mth.DEG_TO_RAD;
                    // Pushes along the body's facing yaw, not along the line to the target.
                    other.knockback(config.knockback(), Mth.sin(yaw), -Mth.cos(yaw));
                    config.hitSound().ifPresent(this::playSound);
                    // The strike's payload, resolved against the victim's current
                    // effects.
                    config.onHit().ifPresent(p -> applyOnHit(p, other));
                    if (body.getNeedsSystem() != null) {
                        body.getNeedsSystem().onAttack();
                    }
                    hit = true;
                    bitten++;
                }
            }
        }
        return hit;
    }

    /** Apply a strike's payload to a victim: roll the chance once, then resolve the
     *  effect level against the level the victim already carries. */
    private void applyOnHit(
            net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition.OnHit p,
            LivingEntity victim) {
        // A chance of 1 or more skips the roll. Otherwise nextFloat lies in [0, 1), so a chance of
        // 0.3 applies the effect on about 30 percent of hits.
        if (p.chance() < 1.0f
                && body.getRandom().nextFloat() >= p.chance()) return;
        int current = net.lannefen.liberanimalium.compat.Effects
                .levelOf(victim, p.effect());
        int level = p.levelAfter(current);
        net.lannefen.liberanimalium.compat.Effects
                .instance(p.effect(), p.durationTicks(), level)
                .ifPresent(e -> victim.addEffect(e, body));
    }

    private void playSound(String soundId) {
        try {
            // An unparsable id, or any failure making or playing the sound, is silently skipped;
            // the swing goes on without sound.
            ResourceLocation soundRl = ResourceLocation.tryParse(soundId);
            if (soundRl != null) {
                net.minecraft.sounds.SoundEvent event = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(soundRl);
                body.playSound(event, 1.0f, 1.0f);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public double meleeReach() {
        resolveDefaults();
        net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition config = configOf(upcomingSlot());
        // A margin inside the upcoming attack's reach.
        return config == null ? 0 : config.reach() * CombatReach.TRY_SHARE;
    }

    /** The attack in the current slot — the phase machine's subject. */
    public net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition getConfig() {
        resolveDefaults();
        return configOf(slot());
    }

    /** The attack at a slot — null when that id is not a registered attack. */
    @Nullable
    private net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition configOf(int slot) {
        return net.lannefen.liberanimalium.chassis.component.ranged.data.FaunaAttackManager
                .getInstance().getMeleeAttack(attackIds.get(slot));
    }

    public int getPhase() {
        return EDA_MELEE_PHASE != null ? body.getData(EDA_MELEE_PHASE) : PHASE_IDLE;
    }

    private void setPhase(int phase) {
        if (EDA_MELEE_PHASE != null) {
            body.setData(EDA_MELEE_PHASE, phase);
        }
    }

    public int slot() {
        // A slot index is only meaningful against the menu it indexes, so the menu is
        // brought up to date first; out-of-range values fall back to 0.
        resolveDefaults();
        int s = EDA_MELEE_SLOT != null ? body.getData(EDA_MELEE_SLOT) : 0;
        return (s >= 0 && s < attackIds.size()) ? s : 0;
    }

    private void setSlot(int s) {
        if (EDA_MELEE_SLOT != null) {
            body.setData(EDA_MELEE_SLOT, s);
        }
    }

    public ResourceLocation getAttackId() {
        // The primary attack, after bringing the menu up to date.
        resolveDefaults();
        return attackIds.get(0);
    }

    @Override
    public void save(CompoundTag tag) {
        resolveDefaults();
        // The primary attack's cooldown uses the unnumbered key; the others are numbered.
        tag.putInt("MeleePhase", getPhase());
        tag.putInt("MeleeCooldown", cooldowns[0]);
        for (int i = 1; i < cooldowns.length; i++) {
            tag.putInt("MeleeCooldown" + i, cooldowns[i]);
        }
        // Sparse: only attacks with spent charges are written.
        for (int i = 0; i < spent.length; i++) {
            if (spent[i] != 0) {
                tag.putInt("MeleeSpent" + i, spent[i]);
                tag.putInt("MeleeRefill" + i, refill[i]);
            }
        }
        tag.putInt("MeleeSlot", slot());
    }

    @Override
    public void load(CompoundTag tag) {
        // Values are stored by index, not by id, so the menu is resolved first to size the arrays.
        // Each value lands on whatever attack holds that index now.
        resolveDefaults();
        // A tag without MeleePhase is ignored entirely. phaseTicks, victim and play state are not
        // stored. On a fresh handler phaseTicks is 0, so a restored phase advances on the first
        // tick: a body saved mid wind-up turns active at once.
        if (tag.contains("MeleePhase")) {
            setPhase(tag.getInt("MeleePhase"));
            cooldowns[0] = tag.getInt("MeleeCooldown");
            // Missing keys read as zero.
            for (int i = 1; i < cooldowns.length; i++) {
                cooldowns[i] = tag.getInt("MeleeCooldown" + i);
            }
            // Same sparse layout: attacks that were not written come back at zero.
            for (int i = 0; i < spent.length; i++) {
                spent[i] = tag.getInt("MeleeSpent" + i);
                refill[i] = tag.getInt("MeleeRefill" + i);
            }
            int s = tag.getInt("MeleeSlot");
            // An out-of-range saved slot falls back to the primary attack.
            setSlot(s >= 0 && s < attackIds.size() ? s : 0);
        }
    }
}
