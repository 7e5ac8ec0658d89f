/*
 * Runs melee attacks as a timed state machine: a strike starts in windup, turns active for a
 * window in which hits are tried each server tick, then recovers and goes idle, which sets that
 * attack's cooldown. Attacks sit in an ordered slot list, each with its own cooldown and a
 * definition looked up by id in the attack manager, and the first ready, unreserved, affordable
 * slot is chosen, so later slots fill in while earlier ones cool down. Phase and current slot live
 * in the entity's synced data through the two static accessors, while phase ticks, cooldowns,
 * victim and play flag stay in this object. A gameplay-built instance rebuilds its slot list from
 * the species profile at the start of many calls.
 */
package net.lannefen.liberanimalium.chassis.component.melee;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition;
import net.lannefen.liberanimalium.chassis.component.ranged.data.FaunaAttackManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class OmniMeleeAttackHandler implements IMeleeAttackHandler {
    
    /**
     * Synced current phase; when unset, getPhase reads idle and setPhase does nothing, so
     * serverTick gets no further than counting down cooldowns.
     */
    public static EntityDataAccessor<Integer> EDA_MELEE_PHASE;
    
    /**
     * Synced index into attackIds of the attack in progress; readers fall back to 0 when it is
     * unset or out of range.
     */
    public static EntityDataAccessor<Integer> EDA_MELEE_SLOT;
    
    public static final int PHASE_IDLE = 0;
    public static final int PHASE_WINDUP = 1;
    public static final int PHASE_ACTIVE = 2;
    public static final int PHASE_RECOVERY = 3;
    
    private FaunaBase body;
    
    private List<ResourceLocation> attackIds;
    
    /**
     * Ticks left in the current phase; it isn't saved, so a phase restored by load advances on the
     * first tick after loading.
     */
    private int phaseTicks = 0;
    
    /**
     * Per-slot cooldown ticks kept parallel to attackIds; retune rebuilds it whenever the list
     * changes.
     */
    private int[] cooldowns;
    
    /**
     * Set once a hit connects in the active window so later active ticks of the same strike don't
     * hit again.
     */
    private boolean hitDealtThisCycle = false;
    
    @Nullable
    private LivingEntity victim;
    
    /**
     * True for a shove: only the victim can be touched, and it gets capped knockback with no
     * damage.
     */
    private boolean inPlay;

    /**
     * Play knockback is the attack's knockback times this, clamped to 0.8..1.6; 0.4 gives 1.0,
     * while 0.2 gives 0.5, which is raised to 0.8.
     */
    private static final float PLAY_KNOCKBACK = 2.5f;
    
    private static final float PLAY_KNOCKBACK_MIN = 0.8f;
    private static final float PLAY_KNOCKBACK_MAX = 1.6f;

    /**
     * Slot 0 is attackId, then whileCooling in order; since the first ready slot wins, the extras
     * only run while earlier ones cool down or cost too much. All cooldowns start at 0.
     */
    public OmniMeleeAttackHandler(ResourceLocation attackId, ResourceLocation... whileCooling) {

        List<ResourceLocation> ids = new java.util.ArrayList<>();
        ids.add(attackId);
        ids.addAll(java.util.List.of(whileCooling));
        this.attackIds = java.util.List.copyOf(ids);
        this.cooldowns = new int[attackIds.size()];
    }

    /**
     * Slot indices left out of automatic selection; only attackWith can start them.
     */
    private final java.util.Set<Integer> reserved = new java.util.HashSet<>();
    
    static final ResourceLocation NO_ATTACK = ResourceLocation.fromNamespaceAndPath(
            "liberanimalium", "no_attack");

    private boolean fromGameplay;

    private static final int DEFAULT_COOLDOWN_TICKS = 40;
    
    /**
     * Starts on a placeholder id; followGameplay swaps in the species profile's melee list once
     * the handler is attached and the profile lists any.
     */
    public static OmniMeleeAttackHandler fromGameplay() {
        OmniMeleeAttackHandler handler = new OmniMeleeAttackHandler(NO_ATTACK);
        handler.fromGameplay = true;
        return handler;
    }


    private void followGameplay() {
        // Does nothing unless built by fromGameplay and attached; an absent profile or an empty
        // melee list keeps the current slots.
        if (!fromGameplay || body == null) return;
        net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile profile = body.gameplay();
        if (profile == null || profile.melee().isEmpty()) return;
        retune(profile.melee(), profile.meleeReserved());

    }
    
    void retune(List<ResourceLocation> ids, java.util.Set<ResourceLocation> heldBack) {
        // Held-back ids become slot indices, and ids not in the new list are ignored.
        java.util.Set<Integer> heldSlots = new java.util.HashSet<>();
        for (ResourceLocation id : heldBack) {
            int slot = ids.indexOf(id);
            if (slot >= 0) heldSlots.add(slot);
        }
        if (ids.equals(this.attackIds) && heldSlots.equals(this.reserved)) return;

        // Cooldowns follow their attack id to its new slot and new ids start ready; old [bite,
        // claw] with claw at 15 and new [claw, tail] gives [15, 0].
        int[] next = new int[ids.size()];
        for (int i = 0; i < next.length; i++) {
            int before = attackIds.indexOf(ids.get(i));
            next[i] = before >= 0 ? cooldowns[before] : 0;
        }
        // The running attack is captured by id before the list is replaced, then re-pointed to its
        // new index, or to slot 0 if it was dropped.
        ResourceLocation running = body != null && EDA_MELEE_SLOT != null
                ? attackIds.get(slotIndex()) : null;
        this.attackIds = List.copyOf(ids);
        this.cooldowns = next;
        this.reserved.clear();
        this.reserved.addAll(heldSlots);
        if (running != null) setSlot(Math.max(0, attackIds.indexOf(running)));
    }
    
    private int slotIndex() {
        int slot = EDA_MELEE_SLOT != null ? body.getData(EDA_MELEE_SLOT) : 0;
        return (slot >= 0 && slot < attackIds.size()) ? slot : 0;
    }
    
    /**
     * Throws for an id outside the list; returns the handler so it can be chained after
     * construction.
     */
    public OmniMeleeAttackHandler reserve(ResourceLocation attackId) {
        int slot = attackIds.indexOf(attackId);
        if (slot < 0) {
            throw new IllegalArgumentException("not one of this handler's attacks: " + attackId);
        }
        reserved.add(slot);
        return this;
    }

    /**
     * Starts one named attack, skipping the reservation set and slot order, but it still requires
     * idle, not incapacitated, that slot's cooldown at 0, a known definition and enough stamina,
     * which is spent here.
     */
    public boolean attackWith(ResourceLocation attackId, @Nullable LivingEntity intended) {
        followGameplay();
        int slot = attackIds.indexOf(attackId);
        if (slot < 0 || isAttacking()) return false;
        if (body.getSyncedIsIncapacitated() || cooldowns[slot] > 0) return false;
        MeleeAttackDefinition config = configOf(slot);
        if (config == null || !body.getStaminaSystem().tryConsume(config.staminaCost())) return false;
        this.victim = intended;
        setSlot(slot);
        enterWindup(config);
        body.swing(InteractionHand.MAIN_HAND);
        config.swingSound().ifPresent(this::playSound);
        return true;
    }

    @Nullable
    public MeleeAttackDefinition definitionOf(ResourceLocation attackId) {
        followGameplay();
        int slot = attackIds.indexOf(attackId);
        return slot < 0 ? null : configOf(slot);
    }
    
    /**
     * Has to run before other calls, since most methods read body without a null check.
     */
    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
        followGameplay();
    }
    
    @Override
    public void serverTick() {

        followGameplay();
        // Every cooldown counts down each tick, including during a strike.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) cooldowns[i]--;
        }

        int phase = getPhase();
        if (phase == PHASE_IDLE) return;

        // Timing example: windupTicks 5 turns active on the fifth tick; activeTicks 4 then tries
        // hits on the next four ticks, with the counter at 3, 2, 1 and 0, before recovery.
        phaseTicks--;
        
        if (phase == PHASE_WINDUP) {
            if (phaseTicks <= 0) enterActive();

        } else if (phase == PHASE_ACTIVE) {
            // A miss on one active tick can still land on a later tick in the window.
            if (!hitDealtThisCycle) {
                if (dealHit()) hitDealtThisCycle = true;

            }
            if (phaseTicks <= 0) enterRecovery();

        } else if (phase == PHASE_RECOVERY) {
            if (phaseTicks <= 0) enterIdle();

        }
    }
    
    @Override
    public boolean isAttacking() {
        return getPhase() != PHASE_IDLE;
    }
    
    @Override
    public void handlePlayerAttack(boolean isAttackKeyDown) {
        if (!isAttackKeyDown) return;
        // No intended victim, so dealHit may strike any valid target in the cone.
        attack(null);
    }

    @Override
    public boolean attack(@Nullable LivingEntity intended) {
        followGameplay();
        return begin(intended, false);
    }

    @Override
    public boolean shove(LivingEntity intended) {
        followGameplay();
        return intended != null && begin(intended, true);
    }

    private boolean begin(@Nullable LivingEntity intended, boolean play) {
        // readySlot already requires a definition and enough stamina, so tryConsume below fails
        // only if stamina changed in between; victim and play flag hold until enterIdle clears
        // them.
        if (isAttacking() || body.getSyncedIsIncapacitated()) return false;
        int slot = readySlot();
        if (slot < 0) return false;
        MeleeAttackDefinition config = configOf(slot);
        if (!body.getStaminaSystem().tryConsume(config.staminaCost())) return false;
        this.victim = intended;
        this.inPlay = play;
        setSlot(slot);
        enterWindup(config);
        body.swing(InteractionHand.MAIN_HAND);
        config.swingSound().ifPresent(this::playSound);
        return true;
    }

    @Override
    @Nullable
    public LivingEntity committedVictim() {
        // Null once idle, or if the victim died mid-strike.
        if (victim == null || !victim.isAlive() || getPhase() == PHASE_IDLE) return null;
        return victim;
    }
    
    @Override
    public boolean canAttack() {
        followGameplay();
        if (isAttacking()) return false;
        if (body.getSyncedIsIncapacitated()) return false;
        return readySlot() >= 0;
    }
    
    /**
     * A slot is usable when it isn't reserved, has a definition and current stamina covers its
     * cost; cooldown is judged in firstReady.
     */
    private int readySlot() {
        boolean[] usable = new boolean[attackIds.size()];
        for (int i = 0; i < usable.length; i++) {
            MeleeAttackDefinition config = configOf(i);
            usable[i] = !reserved.contains(i) && config != null
                    && body.getStaminaSystem().hasStamina(config.staminaCost());
        }
        return firstReady(cooldowns, usable);
    }

    /**
     * First slot in list order that is both off cooldown and usable, else -1; cooldowns {12, 0, 0}
     * with usable {true, false, true} give 2.
     */
    static int firstReady(int[] cooldowns, boolean[] usable) {
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] <= 0 && usable[i]) return i;
        }
        return -1;
    }
    
    /**
     * Feeds reach estimates: the ready slot if any, else the non-reserved slot with the smallest
     * cooldown, ignoring stamina and keeping the earlier slot on ties; cooldowns {30, 8} give 1,
     * and 0 comes back if every slot is reserved.
     */
    private int upcomingSlot() {
        int ready = readySlot();
        if (ready >= 0) return ready;
        int soonest = -1;
        for (int i = 0; i < cooldowns.length; i++) {
            if (reserved.contains(i)) continue;
            if (soonest < 0 || cooldowns[i] < cooldowns[soonest]) soonest = i;

        }
        return soonest < 0 ? 0 : soonest;
    }

    private void enterWindup(MeleeAttackDefinition config) {
        // Cleared so each new strike may land a hit again.
        hitDealtThisCycle = false;
        phaseTicks = config.windupTicks();
        setPhase(PHASE_WINDUP);
    }
    
    private void enterActive() {
        MeleeAttackDefinition config = getConfig();
        // Defaults of 4 active and 10 recovery ticks apply if the definition is gone mid-attack.
        phaseTicks = config != null ? config.activeTicks() : 4;
        setPhase(PHASE_ACTIVE);
    }
    
    private void enterRecovery() {
        MeleeAttackDefinition config = getConfig();
        phaseTicks = config != null ? config.recoveryTicks() : 10;
        setPhase(PHASE_RECOVERY);
    }
    
    private void enterIdle() {
        MeleeAttackDefinition config = getConfig();
        // The cooldown goes to the slot that just ran, scaled by temper, and starts counting down
        // on the next tick.
        cooldowns[slot()] = pacedByTemper(config != null ? config.cooldownTicks() : DEFAULT_COOLDOWN_TICKS);
        phaseTicks = 0;
        victim = null;
        inPlay = false;
        setPhase(PHASE_IDLE);

    }

    /**
     * Divides authored ticks by the energy pace multiplier, rounded and at least 1; a multiplier
     * of 1.25 turns 40 into 32, and without a mind the authored value stands.
     */
    private int pacedByTemper(int authored) {
        if (body == null || body.faunaMind() == null) return authored;
        float pace = net.lannefen.liberanimalium.fauna.identity.TemperTuning.paceMultiplier(
                body.faunaMind().temper().get(net.lannefen.liberanimalium.fauna.identity.Trait.ENERGY));
        return Math.max(1, Math.round(authored / pace));
    }
    
    private boolean dealHit() {
        // Hits resolve only on the server.
        if (body.level().isClientSide()) return false;
        MeleeAttackDefinition config = getConfig();
        if (config == null) return false;
        
        Vec3 forward = body.getHeadTrackingSystem().headLookDirection();
        
        double reach = config.reach();

        // The search box grows by the head's distance from the body origin, so reach is counted
        // from the head at the end of a long neck.
        Vec3 primaryHead = CombatReach.biteOrigin(body, body.position());
        double neckExtent = primaryHead.distanceTo(body.position());
        AABB searchBox = body.getBoundingBox().inflate(reach + neckExtent);
        List<net.minecraft.world.entity.Entity> candidates = body.level().getEntities(body, searchBox);
        float halfAngleRad = (float) Math.toRadians(config.hitboxAngleDegrees() * 0.5f);

        CombatComponent combat = body.componentRegistry.get(CombatComponent.class);

        boolean connected = false;
        // Parts resolve to their parent, and this set makes a multipart target count only once per
        // call.
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (net.minecraft.world.entity.Entity candidate : candidates) {

            if (net.lannefen.liberanimalium.platform.part.Parts.isPart(candidate)) {
                candidate = net.lannefen.liberanimalium.platform.part.Parts.parentOf(candidate);
            }
            if (candidate == null || candidate == body
                    || !(candidate instanceof LivingEntity target)
                    || !target.isAlive()
                    || !seen.add(target.getId())) continue;
            // A shove touches only its victim; real strikes skip friendly targets of a tame
            // animal, and anything spared is skipped unless it is the intended victim.
            if (inPlay && target != victim) continue;

            if (!inPlay && body.isTame() && body.isFriendlyTarget(target)) continue;

            if (target != victim && body.spares(target)) continue;


            // Reach runs from the head nearest this target to the closest point on any of its
            // boxes, not from centre to centre.
            Vec3 origin = CombatReach.biteOrigin(body, target.position());
            Vec3 nearest = CombatReach.closestPoint(target, origin);
            Vec3 toTarget = nearest.subtract(origin);
            double dist = toTarget.length();
            if (dist > reach) continue;

            if (!CombatReach.unblocked(body, origin, target)) continue;

            Vec3 aim = CombatReach.aimOrigin(body);
            Vec3 toAimed = CombatReach.closestPoint(target, aim).subtract(aim);
            // The cone uses eye position and head look direction; when the eye sits inside the
            // target's box the vector is near zero and the test is skipped. A 90 degree hitbox
            // rejects targets over 45 degrees off.
            if (toAimed.lengthSqr() > 1.0e-4) {
                float angle = (float) Math.acos(net.minecraft.util.Mth.clamp(forward.dot(toAimed.normalize()), -1.0, 1.0));
                if (angle > halfAngleRad) continue;
            }
            
            if (inPlay) {

                // Knockback direction comes from body yaw, pushing the target along the way the
                // body faces.
                float yaw = body.getYRot() * (float) (Math.PI / 180.0);
                target.knockback(net.minecraft.util.Mth.clamp(config.knockback() * PLAY_KNOCKBACK,
                                PLAY_KNOCKBACK_MIN, PLAY_KNOCKBACK_MAX),
                        net.minecraft.util.Mth.sin(yaw), -net.minecraft.util.Mth.cos(yaw));
                target.hurtMarked = true;
                config.hitSound().ifPresent(this::playSound);
                connected = true;
                continue;
            }

            // Real damage needs a CombatComponent, while the shoves above don't.
            if (combat == null) continue;

            float baseDamage = (float) body.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // A fixed damage in the definition overrides the attribute times multiplier; attack
            // damage 6 with multiplier 1.5 gives 9.
            float scaledDamage = config.damage().orElse(baseDamage * config.damageMultiplier());
            boolean hit = target.hurt(body.damageSources().mobAttack(body), scaledDamage);
            // Knockback, hit sound, on-hit effect and the needs update follow only when hurt
            // reports the damage landed.
            if (hit) {
                float kbYaw = body.getYRot() * (float) (Math.PI / 180.0);
                target.knockback(config.knockback(), net.minecraft.util.Mth.sin(kbYaw), -net.minecraft.util.Mth.cos(kbYaw));
                config.hitSound().ifPresent(this::playSound);
                
                config.onHit().ifPresent(onHit -> applyOnHit(onHit, target));
                
                if (body.getNeedsSystem() != null) {
                    body.getNeedsSystem().onAttack();
                }
                connected = true;
            }
        }
        return connected;
    }

    private void applyOnHit(MeleeAttackDefinition.OnHit onHit, LivingEntity target) {
        // A chance below 1 rolls once, so 0.25 applies only on rolls under 0.25; an effect that
        // can't be resolved adds nothing.
        if (onHit.chance() < 1.0f && body.getRandom().nextFloat() >= onHit.chance()) return;
        
        net.lannefen.liberanimalium.compat.Effects.instance(
                        onHit.effect(), onHit.durationTicks(), onHit.amplifier())
                .ifPresent(effect -> target.addEffect(effect, body));
    }
    
    /**
     * Unparseable ids and any failure while playing are skipped without a sound.
     */
    private void playSound(String soundId) {
        try {
            ResourceLocation loc = ResourceLocation.tryParse(soundId);
            if (loc != null) {
                body.playSound(net.minecraft.sounds.SoundEvent.createVariableRangeEvent(loc), 1.0f, 1.0f);
            }
        } catch (Exception ignored) {
        }
    }
    
    @Override
    public double meleeReach() {
        followGameplay();
        MeleeAttackDefinition config = configOf(upcomingSlot());
        // Approach distance is 80% of the upcoming attack's reach, leaving a margin inside its
        // real range; reach 3.0 gives 2.4, and no definition gives 0.
        return config == null ? 0 : config.reach() * CombatReach.TRY_SHARE;
    }

    public MeleeAttackDefinition getConfig() {
        followGameplay();
        return configOf(slot());
    }
    
    @Nullable
    private MeleeAttackDefinition configOf(int slot) {
        return FaunaAttackManager.getInstance().getMeleeAttack(attackIds.get(slot));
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
        followGameplay();
        int slot = EDA_MELEE_SLOT != null ? body.getData(EDA_MELEE_SLOT) : 0;
        return (slot >= 0 && slot < attackIds.size()) ? slot : 0;
    }
    
    private void setSlot(int slot) {
        if (EDA_MELEE_SLOT != null) {
            body.setData(EDA_MELEE_SLOT, slot);
        }
    }
    
    /**
     * Always the id in slot 0.
     */
    public ResourceLocation getAttackId() {
        followGameplay();
        return attackIds.get(0);
    }
    
    /**
     * Slot 0's cooldown uses key MeleeCooldown and slot n uses MeleeCooldown followed by n; phase
     * ticks, victim and play flag aren't stored.
     */
    @Override
    public void save(CompoundTag tag) {
        followGameplay();
        tag.putInt("MeleePhase", getPhase());
        tag.putInt("MeleeCooldown", cooldowns[0]);
        for (int i = 1; i < cooldowns.length; i++) {
            tag.putInt("MeleeCooldown" + i, cooldowns[i]);
        }
        tag.putInt("MeleeSlot", slot());
    }
    
    @Override
    public void load(CompoundTag tag) {
        followGameplay();
        // Reads only when MeleePhase exists; cooldown keys are read for the current list length, a
        // missing key gives 0, and an out-of-range slot falls back to 0.
        if (tag.contains("MeleePhase")) {
            setPhase(tag.getInt("MeleePhase"));
            cooldowns[0] = tag.getInt("MeleeCooldown");
            for (int i = 1; i < cooldowns.length; i++) {
                cooldowns[i] = tag.getInt("MeleeCooldown" + i);
            }
            int slot = tag.getInt("MeleeSlot");
            setSlot(slot >= 0 && slot < attackIds.size() ? slot : 0);
        }
    }
}
