package net.lannefen.liberanimalium.fauna.know;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The evolving idea of one thing: what it is, what we believe it means, and how we
 * know what we know about it. A working memory, not an archive.
 */
public final class Representation {

    private final UUID id;
    private final String typeKey;
    private Relation relation = Relation.NONE;

    /** The relation the species committed to; {@code relation} may bend away from it, this never does. */
    private final Relation staticRelation;

    private Vec3 lastKnownPos;
    /** Velocity estimated across sight-scan boundaries. */
    private Vec3 lastVelocity = Vec3.ZERO;
    private boolean visible;
    private float alarmSpike;
    /** The decaying trace under the alarm spike. */
    private float alarmEnvelope;
    private long lastFixTick;
    private long lastSeenTick;
    /** When the record was first laid down; eviction weighs salience against it. */
    private final long firstKnownTick;
    /** Multiplier on the find score; dimmed by hearing and failed searches, reset on sight or hurt. */
    private float findScale = 1.0F;
    /** The strongest strength, perceptual or damage, ever registered for this line. */
    private float salience;
    /** Score of the latest sighting; zero once sight is lost. */
    private float lastSightScore;
    private float pressure;
    private float manner = Manner.NEUTRAL;
    private float crowding;
    private float offering;
    private float provided;
    private float loom;
    private float armament;
    private float defending;
    @Nullable private Check asked;
    private float armorFraction;
    private boolean sneakingSeen;
    private boolean playfulSeen;
    /**
     * Starts true, and the shorter sighted overload passes true as well.
     */
    private boolean answersSeen = true;
    private boolean pressingSeen;
    private boolean afloat;
    private float width;
    private float height;
    private boolean ownedSeen;
    @Nullable private UUID leashHolder;
    private boolean tethered;
    @Nullable private UUID providedBy;
    private List<Kind> leads = List.of();
    private float apparentSize;
    /**
     * Long.MIN_VALUE on this and the other tick fields means "never"; each reader tests for it
     * before any elapsed time is used.
     */
    private long unreachableSince = Long.MIN_VALUE;
    private final boolean sameSpecies;

    /** The untampered relation, parked while a worn one is on. Null when not quieted. */
    @Nullable private Relation quietRaw;
    /** The relation worn while quieted. Null when not quieted. */
    @Nullable private Relation quietWorn;

    private long lastScanSerial = Long.MIN_VALUE;
    private long lastLookTick = Long.MIN_VALUE;
    private float presenceSpike;
    /** The decaying trace under the presence spike. */
    private float presenceEnvelope;
    private long challengedTick = Long.MIN_VALUE;
    private int challengeWindow;
    private float vouched;
    private long lastHurtTick = Long.MIN_VALUE;
    private long lastFedTick = Long.MIN_VALUE;
    private long lastSearchCutTick = Long.MIN_VALUE;

    /** Species and individual relation start out the same. */
    Representation(UUID id, String typeKey, boolean sameSpecies, Relation relation, Vec3 pos, long now) {
        this(id, typeKey, sameSpecies, relation, relation, pos, now);
    }

    Representation(UUID id, String typeKey, boolean sameSpecies, Relation relation, Relation staticRelation,
                   Vec3 pos, long now) {
        this.id = id;
        this.typeKey = typeKey;
        this.sameSpecies = sameSpecies;
        this.relation = relation;
        this.staticRelation = staticRelation;
        this.lastKnownPos = pos;
        this.firstKnownTick = now;
        this.lastFixTick = now;
        this.lastSeenTick = now;
    }

    public boolean sameSpecies() { return sameSpecies; }

    public UUID id() { return id; }
    public String typeKey() { return typeKey; }
    public boolean isPlayer() { return "minecraft:player".equals(typeKey); }
    public Relation relation() { return relation; }

    /** The species head; {@link #relation()} differing from it is this individual's own bend. */
    public Relation staticRelation() { return staticRelation; }

    /** True when the relation differs from the species head, unless the difference is only a
     *  quieted wear. */
    public boolean bent() {
        // A wear from quiet() is not a bend: the relation differs from the species head only until
        // the next sighting or loss of sight.
        return !relation.equals(staticRelation)
                && (quietWorn == null || !relation.equals(quietWorn));
    }

    /** Restores the parked relation if the worn one is still in place, then clears the quiet. */
    private void unquiet() {
        // If bendTo replaced the worn relation while quieted, that bend stays and the parked
        // relation is dropped.
        if (quietWorn != null && relation.equals(quietWorn)) relation = quietRaw;
        quietRaw = null;
        quietWorn = null;
    }

    /** Wears {@code worn} over the relation, only while the relation still equals the species head. */
    void quiet(Relation worn) {
        // A bent relation is never quieted, and a quieted one no longer equals the head, so quiets
        // never nest and quietRaw is always the species head.
        if (relation.equals(staticRelation) && !worn.equals(relation)) {
            quietRaw = relation;
            quietWorn = worn;
            relation = worn;
        }
    }

    /** Sets the relation; a change of type clears the alarm charge. */
    void bendTo(Relation value) {
        // Only a change of type clears the charge; a new relation of the same type keeps it.
        if (value.type() != relation.type()) { alarmSpike = 0.0F; alarmEnvelope = 0.0F; }
        relation = value;
    }

    public Vec3 lastKnownPos() { return lastKnownPos; }
    public Vec3 lastVelocity() { return lastVelocity; }
    public boolean visible() { return visible; }
    public long lastSeenTick() { return lastSeenTick; }
    public long lastFixTick() { return lastFixTick; }
    public float salience() { return salience; }
    public float lastSightScore() { return lastSightScore; }
    /**
     * The window includes its end tick, unlike hurtWithin.
     */
    public boolean startledWithin(long now, int window) {
        return lastStartledTick != Long.MIN_VALUE && now - lastStartledTick <= window;
    }
    private long lastStartledTick = Long.MIN_VALUE;
    public float apparentSize() { return apparentSize; }
    public long age(long now) { return Math.max(0L, now - lastFixTick); }
    /**
     * Returns 0 before the first look that started a new scan.
     */
    public long sinceLook(long now) { return lastLookTick == Long.MIN_VALUE ? 0 : Math.max(0L, now - lastLookTick); }

    /** 1 while visible; otherwise the recall curve for the fix's age, scaled by findScale. */
    public float find(long now) {
        // While visible, findScale has no effect.
        if (visible) return 1.0F;
        // The result stays within [0, 1]; e.g. findScale 0.8 at age 40 gives 0.8 * e^-1 ≈ 0.29.
        return Mth.clamp(findScale * curve(age(now)), 0.0F, 1.0F);
    }

    /** The stronger of the alarm spike and its envelope. */
    public float alarm() { return Math.max(alarmSpike, alarmEnvelope); }
    /** The stronger of the presence spike and its envelope. */
    public float presence() { return Math.max(presenceSpike, presenceEnvelope); }

    void updatePresence(float live, long elapsed, double retentionPerTick) {
        presenceEnvelope = Alarm.envelope(presenceEnvelope, live, elapsed, retentionPerTick);
        presenceSpike = live;
    }

    public float attribution() { return pressure; }
    public float defending() { return defending; }
    @Nullable public Check asked() { return asked; }
    void ask(@Nullable Check check) { asked = check; }
    void sawDefend() { defending = 1.0F; }

    void coolDefending(long elapsed, double retentionPerTick) {
        if (defending <= 0.0F || elapsed <= 0L) return;
        // Geometric cooling, e.g. retention 0.9 over 10 ticks leaves about 0.35 of the value.
        defending = (float) (defending * Math.pow(retentionPerTick, elapsed));
    }

    public float manner() { return manner; }

    void updateManner(float nextPressure, float nextManner) {
        pressure = nextPressure;
        manner = nextManner;
    }

    /** A roar: opens a challenge window scaled by its strength and spikes the pressure. */
    void roaredAt(long now, float strength) {
        float heard = Mth.clamp(strength, 0.0F, 1.0F);
        challengedTick = now;
        // Strength 0.5 opens a 40-tick window, and because of the clamp no window exceeds 80
        // ticks.
        challengeWindow = Math.round(80.0F * heard);
        // Pressure is spiked by two thirds of the heard strength.
        float spiked = Manner.spiked(attribution(), KnowTuning.ROAR_PRESS * heard);
        updateManner(spiked, Manner.of(spiked, armament(), armorFraction(), sneakingSeen()));
    }

    public boolean challengedWithin(long now) {
        // Inclusive, so even a zero-strength roar counts on the tick it was made.
        return challengedTick != Long.MIN_VALUE && now - challengedTick <= challengeWindow;
    }

    public float crowding() { return crowding; }
    void updateCrowding(float next) { crowding = next; }
    void updateOffering(float shade) { offering = shade; }
    void notePersonVouchedFor(float vouch) { vouched = vouch; }
    public float vouched() { return vouched; }

    void updateProvision(float provided, float loom) {
        this.provided = provided;
        this.loom = loom;
    }

    public float offering() { return offering; }
    public float provided() { return provided; }
    public float loom() { return loom; }
    public float armament() { return armament; }
    public float armorFraction() { return armorFraction; }
    public boolean owned() { return ownedSeen; }
    public boolean sneakingSeen() { return sneakingSeen; }
    public boolean playful() { return visible() && playfulSeen; }
    public boolean answers() { return answersSeen; }
    public boolean pressing() { return pressingSeen; }
    public boolean afloat() { return afloat; }
    public float width() { return width; }
    public float height() { return height; }
    @Nullable public UUID leashHolder() { return leashHolder; }
    public boolean tethered() { return tethered; }
    @Nullable public UUID providedBy() { return providedBy; }
    public List<Kind> leads() { return leads; }
    public float alarmSpike() { return alarmSpike; }
    public float alarmEnvelope() { return alarmEnvelope; }

    /** Folds one charge into the envelope, then takes it as the spike. */
    void updateAlarm(float spike, long elapsed, double retentionPerTick) {
        alarmEnvelope = Alarm.envelope(alarmEnvelope, spike, elapsed, retentionPerTick);
        alarmSpike = spike;
    }

    /** Recall by age: an exponential fall up to the handover age, then a 1/age tail. */
    public static float curve(long age) {
        if (age <= 0L) return 1.0F;
        float fast = (float) Math.exp(-age / KnowTuning.FIND_TAU_TICKS);
        if (age <= KnowTuning.FIND_FAST_WINDOW_TICKS) return fast;
        // e^-2 is the fast curve's value at age 80, so the tail joins it without a jump; age 160
        // gives about 0.068.
        float suspension = (float) Math.exp(-2.0);
        return suspension * KnowTuning.FIND_FAST_WINDOW_TICKS / age;
    }

    /** Eviction rank: salience per tick since the record was first laid down. */
    float evictionScore(long now) {
        // The divisor is at least 1, so a record laid down this tick ranks at its full salience;
        // salience 0.6 over 30 ticks ranks 0.02.
        return salience / Math.max(1L, now - firstKnownTick);
    }

    /** A sighting with defaults for the extended observations. */
    void sighted(Vec3 pos, long now, float scored, float apparentSize, boolean startled, long scanToken, float armament, float armorFraction, boolean sneaking, boolean owned) {
        // These defaults clear the leash holder, tether, provider and leads, and set answers to
        // true.
        sighted(pos, now, scored, apparentSize, startled, scanToken, armament, armorFraction, sneaking, owned, null, false, null, false, 0.0F, 0.0F, false, java.util.List.of(), true, false);
    }

    /** @param scanToken the world's sight-scan serial — velocity is fit across scan boundaries. */
    void sighted(Vec3 pos, long now, float scored, float apparentSize, boolean startled, long scanToken,
                 float armament, float armorFraction, boolean sneaking, boolean owned,
                 @Nullable UUID leashHolder, boolean tethered, @Nullable UUID providedBy, boolean afloat, float width, float height, boolean playful, List<Kind> leads, boolean answers, boolean pressing) {
        // Any wear is lifted before new observations land.
        unquiet();
        this.playfulSeen = playful;
        this.answersSeen = answers;
        this.pressingSeen = pressing;
        this.leashHolder = leashHolder;
        this.tethered = tethered;
        this.providedBy = providedBy;
        this.leads = leads;
        this.afloat = afloat;
        this.width = width;
        this.height = height;
        this.apparentSize = apparentSize;
        this.ownedSeen = owned;
        this.armament = armament;
        this.armorFraction = armorFraction;
        this.sneakingSeen = sneaking;
        // A calm sighting leaves the last startle tick unchanged.
        if (startled) lastStartledTick = now;
        // Only the first sighting in a scan fits velocity and moves lastLookTick, so dt spans
        // whole scans; the result is blocks per tick.
        if (scanToken != lastScanSerial) {
            long dt = now - lastLookTick;
            if (dt > 0 && lastLookTick != Long.MIN_VALUE) {
                lastVelocity = pos.subtract(lastKnownPos).scale(1.0 / dt);
            }
            lastScanSerial = scanToken;
            lastLookTick = now;
        }
        lastKnownPos = pos;
        visible = true;
        lastSeenTick = now;
        lastFixTick = now;
        // Sight undoes any dimming from hearing or failed searches.
        findScale = 1.0F;
        lastSightScore = scored;
        note(scored);
    }

    /** Line of sight was lost; memory degrades with age, not by decrementing. */
    void lostSight() {
        // Position and fix tick are kept, so find() decays from the last fix.
        unquiet();
        visible = false;
        lastSightScore = 0.0F;
    }

    /** A sound from the thing: renews the fix at a reduced find when recall had fallen below it. */
    void heard(Vec3 position, long now, float strength) {
        if (visible) {
            // While visible, a sound only adds salience; position comes from sight.
            note(strength);
            return;
        }
        // A fresher fix is never lowered. After renewal, find reads 0.8, since curve(0) is 1.
        if (find(now) < KnowTuning.NOISE_FIND_CEILING) {
            findScale = KnowTuning.NOISE_FIND_CEILING;
            lastFixTick = now;
        }
        // The position is taken even when the fix is not renewed, and recall keeps its old age.
        lastKnownPos = position;
        note(strength);
    }

    void hurtBy(Vec3 position, long now, float severity) {
        lastKnownPos = position;
        lastFixTick = now;
        findScale = 1.0F;
        lastHurtTick = now;
        note(severity);
    }

    void fedBy(long now) { lastFedTick = now; }

    public boolean fedSince(long tick) {
        return lastFedTick != Long.MIN_VALUE && lastFedTick > tick;
    }

    public boolean hurtWithin(long now, int window) {
        // The window excludes its end tick, unlike startledWithin.
        return lastHurtTick != Long.MIN_VALUE && now - lastHurtTick < window;
    }

    public boolean unreachableAt(long now, int patienceTicks) {
        // Patience counts from the latest couldNotReach; canReach clears it.
        return unreachableSince != Long.MIN_VALUE && now - unreachableSince < patienceTicks;
    }

    void couldNotReach(long now) { unreachableSince = now; }
    void canReach() { unreachableSince = Long.MIN_VALUE; }

    /** Cuts find and presence to a quarter, at most once per 80 ticks; false when held back. */
    boolean searchFailed(long now) {
        boolean chargedBefore = lastSearchCutTick != Long.MIN_VALUE;
        // The first failure is always charged.
        if (chargedBefore && now - lastSearchCutTick < 80L) return false;
        lastSearchCutTick = now;
        // Two charged failures leave findScale at 1/16 until sight or hurt resets it.
        findScale *= KnowTuning.SEARCH_FAIL_FACTOR;
        presenceEnvelope *= KnowTuning.SEARCH_FAIL_FACTOR;
        return true;
    }

    private void note(float strength) {
        // Salience only grows; nothing here lowers it.
        salience = Math.max(salience, strength);
    }
}
