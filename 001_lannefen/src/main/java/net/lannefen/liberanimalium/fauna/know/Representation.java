package net.lannefen.liberanimalium.fauna.know;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * One being as known to one mind: its relation, where it was last located, how it moved, and
 * what was last seen of it. Once out of sight, find strength fades along {@link #curve(long)}.
 */
public final class Representation {
    private final UUID id;
    private final String typeKey;private Relation relation;
    private final Relation staticRelation;
    private Vec3 lastKnownPos, lastVelocity = Vec3.ZERO;
    private boolean visible;
    /** The latest find-again jolt. */
    private float alarmSpike;
    private float alarmEnvelope;
    private long lastFixTick;
    private long lastSeenTick;
    private final long firstKnownTick;
    /** Find-again decay scale (1 when fresh; cut by failed searches). */
    private float findScale = 1f;
    private float salience;
    /** The latest sight confidence for this body; 0 when unseen. */
    private float lastSightScore;
    private float pressure; private float manner = Manner.NEUTRAL; private float crowding; private float offering; private float provided; private float loom;
    private float armament;
    private float defending; @Nullable private Check asked;
    private float armorFraction;
    private boolean sneakingSeen, playfulSeen;
    /**
     * Answers is taken as true until a sighting says otherwise.
     */
    private boolean answersSeen = true;
    private boolean pressingSeen;
    private boolean afloat;
    private float width, height;
    private boolean ownedSeen;
    @Nullable private UUID leashHolder; private boolean tethered; @Nullable private UUID providedBy; private List<Kind> leads = List.of();
    private float apparentSize;
    /** When this body was last judged unreachable; cleared once it can be reached. */
    private long unreachableSince = Long.MIN_VALUE;
    private final boolean sameSpecies;
    /** The relation to restore while a quieting mask is worn, else null. */
    @Nullable private Relation quietRaw;
    /** The relation worn while quieted, else null. */
    @Nullable private Relation quietWorn;
    /** How much fear this body radiates. */
    private float feltFear;
    /** How much anger this body radiates; kept apart from fear so both can be read at once. */
    private float feltAnger;
    /** Whether the anger is a ritual threat display rather than a fight. */
    private boolean ritual;
    /** Whether the heat toward this body is high enough to count as provoked. */
    private boolean provoked;
    /** Whether this body sits too close. */
    private boolean tooClose;
    /** How hot the feeling toward this body runs. */
    private float heat;
    /** Whether this body is too close and has closed in or pressed; holds while it stays too close. */
    private boolean pressedIn;
    /** Whether this body is near the respect line, with a band of hysteresis. */
    private boolean atLine;

    Representation(UUID id, String typeKey, boolean sameSpecies, Relation relation, Vec3 pos, long tick) {
        // With no separate baseline, the static relation is the same as the live one, so bent()
        // starts false.
        this(id, typeKey, sameSpecies, relation, relation, pos, tick);
    }
    Representation(UUID id, String typeKey, boolean sameSpecies, Relation relation, Relation staticRelation, Vec3 pos, long tick) {
        this.id = id; this.typeKey = typeKey; this.sameSpecies = sameSpecies; this.relation = relation; this.staticRelation = staticRelation;
        // The starting felt profile follows the same rule as bendTo.
        this.feltFear = relation.type() == RelationType.AFRAID ? relation.intensity() : 0f;
        this.feltAnger = Bend.isFighting(relation.type()) ? relation.intensity() : 0f;
        this.ritual = relation.type() == RelationType.RIVAL;
        this.lastKnownPos = pos; this.firstKnownTick = tick; this.lastFixTick = tick; this.lastSeenTick = tick;
    }

    public boolean sameSpecies() { return sameSpecies;
    }

    public UUID id() { return id; }
    public String typeKey() { return typeKey; }
    public boolean isPlayer() { return "minecraft:player".equals(typeKey); }

    public Relation relation() { return relation; }
    public Relation staticRelation() { return staticRelation; }
    /** Whether the relation differs from its static baseline, not counting a quieting mask. */
    public boolean bent() {
        // Wearing the mask alone does not count as bent, but a bend made over the mask does.
        return !relation.equals(staticRelation)
            && (quietWorn == null || !relation.equals(quietWorn));
    }
    private void unquiet() {
        // If the relation was bent after the mask went on, that bend is kept and only the mask
        // bookkeeping is cleared.
        if (quietWorn != null && relation.equals(quietWorn)) relation = quietRaw;
        quietRaw = null; quietWorn = null;
    }

    /** Masks the relation with {@code worn}, keeping the current one to restore later. */
    void quiet(Relation worn) {
        // Masking with the relation already held does nothing, and any earlier mask and its saved
        // relation stay as they were.
        if (worn.equals(relation)) return;
        if (quietWorn == null || !relation.equals(quietWorn)) quietRaw = relation;
        quietWorn = worn; relation = worn;
    }
    void bendTo(Relation r) {
        // The find-again jolt resets when the relation type changes. It is kept only when both the
        // old and the new type are negative.
        if (r.type() != relation.type()
                && (!Bend.isNegative(r.type()) || !Bend.isNegative(relation.type()))) {
            alarmSpike = 0f;
            alarmEnvelope = 0f;
        }
        this.relation = r;
        // Reset the felt profile to match the new relation.
        this.feltFear = r.type() == RelationType.AFRAID ? r.intensity() : 0f;
        this.feltAnger = Bend.isFighting(r.type()) ? r.intensity() : 0f;
        this.ritual = r.type() == RelationType.RIVAL;
    }

    /** Sets the felt fear and anger, whether the anger is ritual, and the heat; a heat above a small threshold marks provocation. */
    void feel(float f, float a, boolean ritual, float heat) { this.feltFear = f; this.feltAnger = a; this.ritual = ritual; this.heat = heat; this.provoked = heat > .005f; }

    /** Updates the too-close, pressed-in and at-line reads from the gap, with hysteresis so they do not flicker. */
    void noteLine(double dist, double ringDist, double band, boolean approaching, boolean intent) {
        // The gap between ringDist and ringDist + band keeps the previous state. With ringDist 4
        // and band 1, the flag sets below 4 and clears at 5 or more.
        if (dist < ringDist) this.tooClose = true; else if (dist >= ringDist + band) this.tooClose = false;
        // Once set, this stays latched for as long as the body is too close, and clears together
        // with tooClose.
        this.pressedIn = this.tooClose && (this.pressedIn || approaching || intent);
        // atLine has a band twice as wide: with ringDist 4 and band 1, it sets below 5 and clears
        // at 6 or more.
        if (dist < ringDist + band) this.atLine = true;
        else if (dist >= ringDist + 2.0 * band) this.atLine = false;
    }
    /** Whether this body sits too close; set inside the respect distance, cleared a band beyond it. */
    public boolean tooClose() { return tooClose; }
    /** Whether this body is too close and has closed in or pressed. */
    public boolean pressedIn() { return pressedIn; }
    /** Whether this body is near the line: set inside respect + band, cleared at respect + 2*band. */
    public boolean atLine() { return atLine; }
    /** How hot the feeling toward this body runs. */
    public float heat() { return heat; }
    /** How much fear this body radiates. */
    public float fear() { return feltFear;
    }
    /** How much anger this body radiates. */
    public float anger() { return feltAnger; }
    /** Whether the anger is a ritual threat display rather than a fight. */
    public boolean ritual() { return ritual; }
    /** Whether the heat toward this body counts as provoked. */
    public boolean provoked() { return provoked; }
    /** Fear relative to the stronger of fear and anger (0..1); 0 when neither is felt. */
    public float fearShare() { float s = Math.max(feltFear, feltAnger); return s <= 0f ? 0f : feltFear / s; }
    /** Anger relative to the stronger of fear and anger (0..1); 0 when neither is felt. */
    public float angerShare() { float s = Math.max(feltFear, feltAnger); return s <= 0f ? 0f : feltAnger / s; }
    /** Where this body was last located. */
    public Vec3 lastKnownPos() { return lastKnownPos;
    }

    /**
     * Long.MIN_VALUE marks no scan and no look yet.
     */
    private long lastScanSerial = Long.MIN_VALUE, lastLookTick = Long.MIN_VALUE;
    /** Velocity estimated between the last two looks; zeroed by a felt fix. */
    public Vec3 lastVelocity() { return lastVelocity;
    }

    /** Whether this body is currently in sight. */
    public boolean visible() { return visible; }
    /** Tick of the last sighting. */
    public long lastSeenTick() { return lastSeenTick; }
    /** Tick of the last fix of any kind (sight, sound, touch or hurt). */
    public long lastFixTick() { return lastFixTick; }
    /** This body's perceptual salience: the strongest strength it has been perceived at. */
    public float salience() { return salience; }
    /** This body's latest sight confidence; 0 when out of sight. */
    public float lastSightScore() { return lastSightScore; }

    /** Whether this body startled the mind within the last {@code ticks} ticks. */
    public boolean startledWithin(long tick, int ticks) { return lastStartledTick != Long.MIN_VALUE && tick - lastStartledTick <= ticks; }

    private long lastStartledTick = Long.MIN_VALUE;
    private boolean fleeing;
    private float presenceSpike, presenceEnvelope;

    /** Whether this body was last seen running. */
    public boolean fleeing() { return fleeing; }
    /** Records whether this body was seen running. */
    void seenFleeing(boolean running) { this.fleeing = running; }

    /** The apparent angular size the mind recalls from the last sight. */
    public float apparentSize() { return apparentSize;
    }

    /** Ticks since last perception. */
    public long age(long now) { return Math.max(0, now - lastFixTick);
    }

    /** Ticks since the mind last really looked at this body; {@code 0} if it never has. Unlike {@link #age}, other fixes such as hearing do not count. */
    public long sinceLook(long now) { return lastLookTick == Long.MIN_VALUE ? 0 : Math.max(0, now - lastLookTick); }

    /** Transient find strength in 0..1: full when seen, the attention curve since. */
    public float find(long now) { if (visible) return 1f; return Mth.clamp(findScale * curve(age(now)), 0f, 1f);}

    /** How jolted the find is, the max of the brief spike and the fading envelope. */
    public float alarm() { return Math.max(alarmSpike, alarmEnvelope); }

    /** The presence jolt this body carries: the max of its latest spike and its fading envelope. */
    public float presence() { return Math.max(presenceSpike, presenceEnvelope); }

    /** Steps the presence jolt: the spike takes the new value and the envelope folds it in, fading by the per-tick retention. */
    void updatePresence(float jolt, long elapsedTicks, double gammaPerTick) {
        // The envelope folds in the new jolt before the spike is replaced by it.
        this.presenceEnvelope = Alarm.envelope(this.presenceEnvelope, jolt, elapsedTicks, gammaPerTick);
        this.presenceSpike = jolt;
    }

    /** The provocation pressure last read from this body's bearing. */
    public float attribution() { return pressure; }
    /** The defend clock: 1 when this body was just seen defending, cooling toward zero. */
    public float defending() { return defending; }
    /** The check this being last asked, if any. */
    @Nullable public Check asked() { return asked; }
    void ask(@Nullable Check check) { this.asked = check; }
    void sawDefend() { this.defending = 1f; }
    /** Cools the defend clock by a per-tick factor over the elapsed ticks; no elapsed ticks skips. */
    void coolDefending(long dt, double perTickFactor) { if (defending <= 0f || dt <= 0L) return; defending = (float) (defending * Math.pow(perTickFactor, dt)); }
    /** The manner last read from this body's bearing. */
    public float manner() { return manner;
    }
    void updateManner(float srcPressure, float srcManner) { this.pressure = srcPressure; this.manner = srcManner; }

    private long challengedTick = Long.MIN_VALUE; private int challengeWindow; private float vouched; private float word;
    /**
     * Confidence is clamped to 0..1. The challenge window is 80 ticks at full confidence and 40 at
     * 0.5. At 0 it is 0, so challengedWithin holds only on the same tick. Manner is then
     * recomputed from the spiked pressure and the gear and sneaking last seen.
     */
    void roaredAt(long tick, float conf) { float c = Mth.clamp(conf, 0f, 1f); this.challengedTick = tick; this.challengeWindow = Math.round(80f * c); float p = Manner.spiked(attribution(), KnowTuning.ROAR_PRESS * c); updateManner(p, Manner.of(p, armament(), armorFraction(), sneakingSeen())); }

    /**
     * The window is inclusive: a tick exactly challengeWindow after the roar still counts.
     */
    public boolean challengedWithin(long tick) { return challengedTick != Long.MIN_VALUE && tick - challengedTick <= challengeWindow; }



    public float crowding() { return crowding; } void updateCrowding(float c) { this.crowding = c; }

    void updateOffering(float s) { offering = s; }
    void notePersonVouchedFor(float a) { vouched = a; }
    public float vouched() { return vouched; }
    void noteOwnersWord(float w) { word = w; }
    public float word() { return word; }

    void updateProvision(float provided, float loom) { this.provided = provided; this.loom = loom; }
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
    public @Nullable UUID leashHolder() { return leashHolder; }
    public boolean tethered() { return tethered; }
    public @Nullable UUID providedBy() { return providedBy; }
    public List<Kind> leads() { return leads; }

    /** The latest find-again spike. */
    public float alarmSpike() { return alarmSpike;
    }

    /** The fading find-again envelope: what the spike leaves when it decays. */
    public float alarmEnvelope() { return alarmEnvelope;
    }

    /** Steps the find-again jolt: the spike takes the new value and the envelope folds it in, fading by the per-tick retention. */
    void updateAlarm(float jolt, long elapsedTicks, double gammaPerTick) {
        this.alarmEnvelope = Alarm.envelope(this.alarmEnvelope, jolt, elapsedTicks, gammaPerTick);
        this.alarmSpike = jolt;
    }

    /** The attention curve: 1 at perception, exponential fade up to 80 ticks, then a slow hyperbolic tail continuing from that point. */
    public static float curve(long age) {
        if (age <= 0) return 1f;
        // Age is a long, so -age / 40.0f is a float division. At age 40 this gives e^-1 ≈ 0.368,
        // and at age 80 it gives e^-2 ≈ 0.135.
        float full = (float) Math.exp(-age / KnowTuning.FIND_TAU_TICKS);
        if (age <= KnowTuning.FIND_FAST_WINDOW_TICKS) return full;
        float suspension = (float) Math.exp(-2.0);
        // The tail equals e^-2 exactly at age 80, so the curve has no jump where the two pieces
        // meet. After that it falls as 1/age: about 0.068 at age 160 and 0.034 at age 320.
        return suspension * KnowTuning.FIND_FAST_WINDOW_TICKS / age;
    }

    float evictionScore(long tick, float ability) {
        // Salience is weighted by memory share and spread over the ticks this body has been known.
        // The max(1, ...) avoids dividing by zero on the tick it was first known. For example,
        // salience 0.5 at ability 1 over 100 ticks gives 0.5 * 10 / 100 = 0.05.
        return salience * memoryShare(ability) / Math.max(1L, tick - firstKnownTick);
    }

    /**
     * This runs from 1 at ability 0 to 10 at ability 1. Ability 0.5 gives 1 + 9 * 0.25 = 3.25.
     */
    public static float memoryShare(float ability) { return 1f + 9f * ability * ability; }

    void sighted(Vec3 pos, long tick, float confidence, float apparentSize, boolean jolt, long scanSerial,
                  float armament, float armorFraction, boolean sneak, boolean owned) {
        // With this short form, playful and pressing are false, answers is true, there are no
        // leads, leash or provider, and width and height are zero.
        sighted(pos, tick, confidence, apparentSize, jolt, scanSerial, armament, armorFraction, sneak, owned,
                null, false, null, false, 0f, 0f, false, java.util.List.of(), true, false);
    }
    /** The full sighting stamp: overwrites everything readable from this one sight with the current values. */
    void sighted(Vec3 pos, long tick, float confidence, float apparentSize, boolean jolt, long scanSerial,
                  float armament, float armorFraction, boolean sneak, boolean owned,
                  @Nullable UUID leashHolder, boolean tethered, @Nullable UUID providedBy,
                  boolean afloat, float width, float height, boolean playful,
                  java.util.List<Kind> leads, boolean answers, boolean pressing) {
        // A sighting drops any quieting mask. The raw relation comes back only if the mask is
        // still the relation in force.
        unquiet();
        this.playfulSeen = playful; this.answersSeen = answers; this.pressingSeen = pressing;
        this.leashHolder = leashHolder; this.tethered = tethered; this.providedBy = providedBy;
        this.leads = leads; this.afloat = afloat; this.width = width; this.height = height;
        this.apparentSize = apparentSize; this.ownedSeen = owned;
        this.armament = armament; this.armorFraction = armorFraction; this.sneakingSeen = sneak;
        if (jolt) lastStartledTick = tick;
        // Velocity is estimated once per scan, so a second sighting in the same scan does not
        // measure against a position that scan has already stamped. The previous position may come
        // from a heard or felt fix since the last look, not from that look.
        if (scanSerial != lastScanSerial) {
            long lookElapsed = tick - lastLookTick;
            // Before the first look there is no earlier look to measure from. Subtracting the
            // Long.MIN_VALUE sentinel wraps around, so the sentinel is checked explicitly. A
            // positive gap also keeps the division defined.
            if (lookElapsed > 0 && lastLookTick != Long.MIN_VALUE) {
                this.lastVelocity = pos.subtract(lastKnownPos).scale(1.0 / lookElapsed);
            }
            lastScanSerial = scanSerial; lastLookTick = tick;
        }
        // Every sighting restores the find scale to full, undoing any search cuts.
        this.lastKnownPos = pos; visible = true; lastSeenTick = tick; lastFixTick = tick; findScale = 1f;
        this.lastSightScore = confidence;
        note(confidence);
    }
    /**
     * Playful and the other seen traits keep their last values here; playful() hides the flag once
     * the body is out of sight.
     */
    void lostSight() { unquiet(); visible = false; fleeing = false; lastSightScore = 0f; }

    /** A felt fix: locates the body if it is out of sight and zeroes its velocity, without putting it in sight or counting as a look. */
    void felt(Vec3 pos, long tick) {
        // A felt fix never moves a body that is in sight. It still resets the find to full, since
        // curve(0) is 1.
        if (!visible) lastKnownPos = pos;
        lastVelocity = Vec3.ZERO;
        lastFixTick = tick; findScale = 1f;
    }

    /** A heard fix carrying the sound's strength into salience. */
    void heard(Vec3 pos, long tick, float strength) {
        // Hearing a body in sight only raises salience. Its position and find stay with the
        // sighting.
        if (visible) { note(strength); return; } // already seen; the sighting owns the position
        // A sound rekindles a faded find only up to 0.8, never sharpening it.
        if (find(tick) < KnowTuning.NOISE_FIND_CEILING) { findScale = KnowTuning.NOISE_FIND_CEILING; lastFixTick = tick; }
        lastKnownPos = pos;
        note(strength);
    }

    /** This body hurt the mind: locate it, rekindle the find, and charge its salience with the hit's severity. */
    void hurtBy(Vec3 pos, long tick, float gravity) { this.lastKnownPos = pos; this.lastFixTick = tick; this.findScale = 1f; this.lastHurtTick = tick; note(gravity); }
    private long lastHurtTick = Long.MIN_VALUE;

    /** Records that this body fed the mind. */
    void fedBy(long tick) { this.lastFedTick = tick; }
    private long lastFedTick = Long.MIN_VALUE;
    /** Whether this body fed the mind after {@code cutoff}. */
    public boolean fedSince(long cutoff) { return lastFedTick != Long.MIN_VALUE && lastFedTick > cutoff; }

    /** Whether this body hurt the mind within the last {@code window} ticks. */
    public boolean hurtWithin(long tick, int window) { return lastHurtTick != Long.MIN_VALUE && tick - lastHurtTick < window; }
    /** Whether this body was judged unreachable within the last {@code patience} ticks. */
    public boolean unreachableAt(long tick, int patience) { return unreachableSince != Long.MIN_VALUE && tick - unreachableSince < patience; }
    /** Marks this body as unreachable from now; {@link #canReach} clears it. */
    void couldNotReach(long tick) { this.unreachableSince = tick; }
    /** This body can be reached again: clears the unreachable mark. */
    void canReach() { this.unreachableSince = Long.MIN_VALUE; }

    /** Last tick a failed search cut the find; {@link Long#MIN_VALUE} = never. */
    private long lastSearchCutTick = Long.MIN_VALUE;

    /** A failed search cuts the find and the presence envelope, at most once per 80 ticks. Returns whether the cut applied. */
    boolean searchFailed(long tick) {
        // Cuts are at least 80 ticks apart, and a retry exactly 80 ticks later does apply. Cuts
        // compound: two in a row leave 0.0625 of the scale. A sighting, felt fix or hurt restores
        // it to 1, and hearing can restore it to 0.8.
        if (lastSearchCutTick != Long.MIN_VALUE && tick - lastSearchCutTick < 80) return false; // already cut within this window
        lastSearchCutTick = tick;
        this.findScale *= KnowTuning.SEARCH_FAIL_FACTOR; // the find fades
        // Only the presence envelope is cut; the presence spike is left as it was.
        this.presenceEnvelope *= KnowTuning.SEARCH_FAIL_FACTOR; // and the presence envelope cools with it
        return true;
    }

    /**
     * Salience only ever rises. No path here lowers it.
     */
    private void note(float gravity) { salience = Math.max(salience, gravity);
    }
}
