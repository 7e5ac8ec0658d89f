package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.config.WorldRules;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Buck;
import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Hurt;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.TamingMatrix;
import net.lannefen.liberanimalium.fauna.api.Touch;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.fauna.api.Witness;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.sense.Perception;
import net.lannefen.liberanimalium.fauna.sense.TouchSense;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * An animal's beliefs about what it has perceived. Each pass folds in a {@link Perception}: who it has seen
 * or heard and where, what hurt it, fed it or touched it, and what it witnessed. Entries not seen for long
 * enough are forgotten, and the number kept is capped by the species.
 */
public final class Knowledge {

    /** Everything the animal currently knows of, keyed by id. */
    final Map<UUID, Representation> known = new HashMap<>();

    /** Remembered relation bends, kept beside the underlying relation. */
    private final RelationMemory standings = new RelationMemory();

    /** The faculties this mind learned, in tick order. */
    private final List<Faculty> faculties;

    /** Faculty lookup by concrete class. */
    private final Map<Class<?>, Faculty> facultiesByType;

    /**
     * A mind with the given faculties. Two faculties of the same class are rejected.
     */
    public Knowledge(List<Faculty> faculties) {
        // List.copyOf rejects null elements, and the mind never sees later changes to the caller's
        // list.
        this.faculties = List.copyOf(faculties);
        Map<Class<?>, Faculty> byType = new HashMap<>();
        for (Faculty faculty : this.faculties) {
            // Duplicates are judged by exact class. A subclass and its superclass may both be
            // learned.
            if (byType.put(faculty.getClass(), faculty) != null) {
                throw new IllegalArgumentException(
                        "two faculties of type " + faculty.getClass().getSimpleName());
            }
        }
        // Immutable, like the faculty list, so the set of faculties is fixed for the life of this
        // mind.
        this.facultiesByType = Map.copyOf(byType);
    }

    /** The faculties this mind learned, in tick order. */
    public List<Faculty> faculties() {
        return faculties;
    }

    /** The faculty of this type this mind has learned, when it has learned one. */
    public <T extends Faculty> Optional<T> faculty(Class<T> type) {
        // Lookup is by exact runtime class. A faculty whose class only extends the given type is
        // not found, and an absent type gives an empty Optional.
        return Optional.ofNullable(type.cast(facultiesByType.get(type)));
    }

    /** A mind without faculties. */
    public Knowledge() {
        this(List.of());
    }

    /** Standing with the owner. */
    private final Obedience obedience = new Obedience();

    public Obedience obedience() {
        return obedience;
    }

    private final Courtship courtship = new Courtship();

    public Courtship courtship() {
        return courtship;
    }

    /**
     * Whether courting reaches this one at all: it is a player, this animal can be tamed, and it has no
     * owner yet.
     */
    public boolean courting(AnimalHandle handle, @Nullable Representation rep) {
        return rep != null
                && rep.isPlayer()
                && Halter.of(handle).tameable()
                && Halter.of(handle).ownerId() == null;
    }

    /** The courtship stages this animal's kind recognises. */
    private static Ladder acts(AnimalHandle handle) {
        return Halter.of(handle).stagePool();
    }

    /** Whether this courter is in a spar bout with the animal as part of courtship play. */
    public boolean sparring(AnimalHandle handle, UUID courter) {
        if (!courting(handle, known.get(courter))) return false;
        if (!courtship.playing(courter)) return false;
        if (!acts(handle).recognises(Check.Engagement.SPAR)) return false;
        PairSession bout = PairSession.find(handle.faunaId(), courter);
        return bout != null && "spar".equals(bout.kind());
    }

    /** The wants handed in with the current pass. */
    private Wants wants = Wants.EAGER;

    /** Who the animal was warning off in the last pass. */
    @Nullable
    private UUID warnedLast;

    /** Who the animal stopped warning off this pass. */
    @Nullable
    private UUID settled;

    /** The wants of the current pass. */
    public Wants wants() {
        return wants;
    }

    /** Expressions queued for the body, drained by {@link #drainMoments}. */
    private final List<ExpressionKey> moments = new ArrayList<>();

    /** Whether the animal currently holds a negative relation toward its owner. */
    private boolean estranged;

    private float estrangement;

    /** Pay one courtship act to the courter, introducing it first, and show the result. */
    private Courtship.Pay court(AnimalHandle handle, Temper temper, Representation rep, Courtship.Act act,
            float units, float want, boolean asked) {
        introduce(rep);
        Courtship.Pay pay = courtship.court(social, rep.id(), act, units, temper, wants, want, asked);
        pay.shown(Halter.of(handle), rep.id(), this::moment);
        return pay;
    }

    /** Put the courter in the social book, carrying its species fear when that relation is AFRAID. */
    private void introduce(Representation rep) {
        net.lannefen.liberanimalium.fauna.api.Relation species = rep.staticRelation();
        social.introduce(rep.id(), species.type() == RelationType.AFRAID ? species.intensity() : 0.0f);
    }

    /**
     * A courter's strike, witnessed: striking a disliked victim counts as defending the animal, striking the
     * one it wants to hunt counts as hunting together.
     */
    private void defended(AnimalHandle handle, Temper temper, Witness seen) {
        Representation courter = known.get(seen.attackerId());
        Representation victim = known.get(seen.victimId());
        if (!courting(handle, courter)) return;
        if (victim == null) return;
        // Severity is clamped to [0, 1] before it is used as courtship units.
        float units = net.minecraft.util.Mth.clamp(seen.severity(), 0.0f, 1.0f);
        // A disliked victim always goes down this branch. If DEFEND is not recognised, nothing is
        // paid, even when the victim is also the hunting target.
        if (Bend.isNegative(victim.relation().type())) {
            if (acts(handle).recognises(Check.Engagement.DEFEND)) {
                // Defending is paid with full want and counts as asked for. Hunting together below
                // carries no want and is not asked.
                court(handle, temper, courter, Courtship.Act.DEFEND, units, 1.0f, true);
            }
        } else if (victim.id().equals(wants.hunting())
                && acts(handle).recognises(Check.Engagement.HUNT_TOGETHER)) {
            court(handle, temper, courter, Courtship.Act.HUNT_TOGETHER, units, 0.0f, false);
        }
    }

    /**
     * Whether this one's presence counts as calm company: not fighting without an offer, not the one being
     * warned off, not pressing too hard, and not in a territory contest with the animal.
     */
    private boolean calm(Representation rep) {
        // An offer outweighs a fighting relation. One who fights with nothing offered is never
        // calm company.
        if (Bend.isFighting(rep.relation().type()) && rep.offering() <= 0.0f) return false;
        if (rep.id().equals(wants.warnedAt())) return false;
        if (rep.manner() > CourtshipTuning.CALM_MANNER) return false;
        // Before any pass, lastHandle is null and the territory-contest check is passed over.
        PairSession bout = lastHandle == null ? null : PairSession.find(lastHandle.faunaId(), rep.id());
        return bout == null || !"territory_contest".equals(bout.kind());
    }

    /** Queue an expression for the body. */
    private void moment(ExpressionKey key) {
        moments.add(key);
    }

    /** The queued expressions, cleared once taken. */
    public List<ExpressionKey> drainMoments() {
        // With nothing queued, the shared empty list is returned. Otherwise a copy is returned, so
        // later moments never show up in a list already handed out.
        if (moments.isEmpty()) return List.of();
        List<ExpressionKey> out = List.copyOf(moments);
        moments.clear();
        return out;
    }

    /**
     * Callbacks that relay courtship progress to the body and the halter.
     */
    public Courtship.Rite ceremony(AnimalHandle handle) {
        return new Courtship.Rite() {
            @Override
            public void performed(UUID courter, int rung, int length) {
                moment(ExpressionKey.body(ExpressionKey.Body.COURTSHIP_RUNG));
                Halter.of(handle).tellCourter(courter, rung, length);
            }

            @Override
            public void undone(UUID courter) {
                moment(ExpressionKey.body(ExpressionKey.Body.COURTSHIP_RESET));
                Halter.of(handle).tellCourterReset(courter);
            }

            @Override
            public void completed(UUID courter) {
                moment(ExpressionKey.body(ExpressionKey.Body.COURTSHIP_TAMED));
                Halter.of(handle).adopt(courter);
            }

            @Override
            public void asks(UUID courter, Check check) {
                Halter.of(handle).tellAsk(courter, check);
            }
        };
    }

    /** Note a snub with the larder faculty, if this mind has one. */
    public void noteSnubbed(UUID id, long now) {
        faculty(Larder.class).ifPresent(larder -> larder.snub(id, now));
    }

    /** Force an offer with the larder faculty, if this mind has one. */
    public void forceOffer(UUID holder, float craving, long until) {
        faculty(Larder.class).ifPresent(larder -> larder.forceOffer(holder, craving, until));
    }

    /** Whether the animal holds a negative relation toward its owner. */
    public boolean estranged() {
        return estranged;
    }

    /** How strong that negative relation is, or zero when not estranged. */
    public float estrangement() {
        return estrangement;
    }

    /** World time of the last forgiveness step for the owner. */
    private long lastForgave = Long.MIN_VALUE;

    /** The temper of the last pass, for faculty reads between passes. */
    @Nullable
    private Temper lastTemper;

    /** Let the owner be forgiven by the world time passed since the last step. */
    private void forgiveOwner(AnimalHandle handle, long now) {
        // Losing the owner resets the clock, so a new owner starts with a priming step rather than
        // a backlog.
        java.util.UUID owner = Halter.of(handle).ownerId();
        if (owner == null) {
            lastForgave = Long.MIN_VALUE;
            return;
        }
        long world = handle.gameTime();
        // The first step after an owner appears only records the time. Forgiveness starts on the
        // next call.
        if (lastForgave == Long.MIN_VALUE) {
            lastForgave = world;
            return;
        }
        long elapsed = world - lastForgave;
        // Time that stands still or runs backwards forgives nothing and leaves the mark in place.
        // For example, lastForgave 1000 and world 1200 forgive 200 ticks.
        if (elapsed <= 0L) return;
        lastForgave = world;

        net.lannefen.liberanimalium.fauna.api.Relation remembered = standings.of(owner);
        Representation rep = known.get(owner);
        // A remembered standing is preferred to the species relation. With neither, there is
        // nothing to forgive against.
        net.lannefen.liberanimalium.fauna.api.Relation underlying = remembered != null ? remembered
                : rep != null ? rep.staticRelation() : null;
        if (underlying == null) return;
        social.forgive(owner, Bend.packLine(underlying.intensity()), elapsed);
    }

    /** The bed this one keeps. */
    @Nullable
    public Bed bed() {
        return faculty(Bedding.class).map(Bedding::bed).orElse(null);
    }

    /** Search for a bed through the bedding faculty. */
    @Nullable
    public Bed searchBed(AnimalHandle handle, long now) {
        return faculty(Bedding.class).map(b -> b.searchBed(offTick(handle, now))).orElse(null);
    }

    /** Confirm the bed through the bedding faculty. */
    public boolean confirmBed(AnimalHandle handle, long now) {
        return faculty(Bedding.class).map(b -> b.confirmBed(offTick(handle, now))).orElse(false);
    }

    /** The faculty context for a read between passes, built from the last pass's temper. */
    private FacultyContext offTick(AnimalHandle handle, long now) {
        // Between passes there are no items, and reach is twice the body width, as in integrate:
        // width 0.6 gives 1.2. Space is zero until a temper has been seen.
        return new KnowledgePass(this, handle, lastTemper, now, handle.species(), List.of(),
                handle.bounds().getXsize() * 2.0,
                lastTemper == null ? 0.0f : Crowding.space(handle.bounds().getXsize(),
                        lastTemper.get(net.lannefen.liberanimalium.fauna.identity.Trait.SYMPATHY),
                        lastTemper.get(net.lannefen.liberanimalium.fauna.identity.Trait.NERVOUSNESS)));
    }

    /** The tick of the last pass, to integrate alarm over the elapsed time. */
    private long lastAlarmTick = Long.MIN_VALUE;

    /** The tick habituation last ran on; it runs at most every 1200 ticks. */
    private long lastHabituatedAt = Long.MIN_VALUE;

    /** Estimates where one that cannot be seen is now. */
    private final PositionEstimator estimator = DriftEstimator.INSTANCE;

    /** Ids rebuffed during this pass; cleared at its end. */
    private final Set<UUID> rebuffed = new HashSet<>();

    // === A forced crowding level for one id, held until a tick. ===
    @Nullable
    private UUID crowdPin;
    private float crowdPinLevel;
    private long crowdPinUntil;

    /** The species of the last pass, for questions asked between passes. */
    @Nullable private SpeciesProfile lastSpecies;
    /** The body of the last pass. */
    @Nullable private AnimalHandle lastHandle;

    /**
     * Integrate this pass's observations into the model.
     */
    public void integrate(AnimalHandle handle, Perception perception, long now, Temper temper,
                          boolean cornered) {
        integrate(handle, perception, now, temper, cornered, Wants.EAGER);
    }

    /**
     * Integrate this pass's observations into the model, with the wants for this pass.
     */
    public void integrate(AnimalHandle handle, Perception perception, long now, Temper temper,
                          boolean cornered, Wants wants) {
        // Wants are stored first because calm, defended and the courting helpers read this field
        // rather than the argument.
        this.wants = wants;
        edits++;
        // One who was warned off last pass but no longer is counts as settled for this pass.
        settled = (warnedLast != null && !warnedLast.equals(wants.warnedAt())) ? warnedLast : null;
        warnedLast = wants.warnedAt();
        SpeciesProfile species = handle.species();
        lastSpecies = species;
        lastHandle = handle;
        lastTemper = temper;
        courtship.age(now);
        double reach = handle.bounds().getXsize() * 2.0;
        float space = Crowding.space(handle.bounds().getXsize(),
                temper.get(Trait.SYMPATHY), temper.get(Trait.NERVOUSNESS));
        KnowledgePass pass =
                new KnowledgePass(this, handle, temper, now, species, perception.items(), reach, space);
        Set<UUID> seenNow = new HashSet<>();
        // === SIGHT ===
        for (Perception.Seen seen : perception.visible()) {
            Representation rep = known.computeIfAbsent(seen.body().id(), id ->
                    meet(id,
                    seen.body().typeKey(),
                    seen.body().kind().sameSpecies(),
                    species.relationTo(seen.body().kind()),
                    seen.body().position(),
                    now));
            rep.sighted(seen.body().position(), now, seen.score(), seen.body().visualSize(),
                    seen.body().startled(), perception.scanSerial(),
                    seen.body().heldMenace(), seen.body().armorFraction(),
                    seen.body().sneaking(), seen.body().owned(), seen.body().leashHolder(),
                    seen.body().tethered(), seen.body().providedBy(),
                    seen.body().inWater(), seen.body().width(), seen.body().height(),
                    seen.body().playful(), seen.body().leads(), seen.body().answers(),
                    seen.body().pressing());
            seenNow.add(rep.id());
        }
        // Marks everyone not in this scan. Ones first met by sound, hurt or kindness later in this
        // pass are not marked until the next pass.
        for (Representation rep : known.values()) {
            if (!seenNow.contains(rep.id())) rep.lostSight();
        }

        // === HEARING: a sound that announces its source meets it; one with no known source is a mystery. ===
        for (HeardSound sound : perception.drainSounds()) {
            // Every sound is a stimulus for the faculties, whether or not its source is known.
            pass.stimuli.add(sound);
            Representation rep = sound.sourceId() == null ? null : known.get(sound.sourceId());
            // An unknown source is only met when the sound announces it. Otherwise the sound is
            // left as a mystery.
            if (rep == null && sound.announces()) {
                rep = known.computeIfAbsent(sound.sourceId(), id -> meet(id,
                        sound.source().typeKey(), sound.sameSpecies(),
                        species.relationTo(sound.source()),
                        sound.position(), sound.tick()));
            }
            if (rep != null) {
                rep.heard(sound.position(), sound.tick(),
                        perception.strengthOf(handle, sound));
                // A sound aimed at this animal.
                if (handle.faunaId().equals(sound.about())) {
                    // A sound aimed at this animal also counts as a roar at it, on top of being
                    // heard.
                    rep.roaredAt(sound.tick(), perception.strengthOf(handle, sound));
                }
            } else {
                pass.mysteries.add(sound);
            }
        }

        pass.stimuli.addAll(perception.drainPosted());

        // Faculties integrate after sight and hearing are folded in but before this pass's hurts,
        // kindnesses, touches, bucks and witnesses. They see this pass's positions but not its
        // blows or gifts.
        for (Faculty faculty : faculties) faculty.integrate(pass);

        // === HURTS ===
        for (net.lannefen.liberanimalium.fauna.api.Hurt hurt : perception.drainHurts()) {
            // Without an attacker the place is marked as dangerous instead.
            if (!hurt.hasAttacker()) {
                // Without the Places faculty, a hurt with no attacker is dropped.
                faculty(Places.class).ifPresent(places ->
                        places.mark(hurt.position(), TouchSense.severity(hurt, handle.maxHealth()), now));
                continue;
            }
            if (hurt.attackerId().equals(handle.faunaId())) {
                continue;
            }
            Representation rep = known.computeIfAbsent(hurt.attackerId(), id -> meet(id,
                    hurt.kind().typeKey(),
                    hurt.kind().sameSpecies(),
                    species.relationTo(hurt.kind()),
                    hurt.position(),
                    hurt.tick()));
            // A courter's blow in a spar bout counts as play, not as a fight.
            if (sparring(handle, hurt.attackerId())) {
                // A blow during spar play never calls hurtBy, bends the relation or costs trust.
                // Only a win advances courtship and ends the bout.
                boolean won = courtship.sparred(rep.id(), Courtship.sparTarget(temper));
                if (won) {
                    court(handle, temper, rep, Courtship.Act.SPAR, 1.0f, wants.boredom(),
                            Courtship.asksToPlay(wants.boredom(), temper));
                    PairSession.close(handle.faunaId(), rep.id());
                }
                moment(ExpressionKey.body(won ? ExpressionKey.Body.PLAY_WON : ExpressionKey.Body.PLAY_CAUGHT));
                continue;
            }
            float severity = TouchSense.severity(hurt, handle.maxHealth());
            rep.hurtBy(hurt.position(), hurt.tick(), severity);
            PairSession.breakTruce(handle.faunaId(), hurt.attackerId(),
                    "territory_contest", handle.gameTime() - (now - hurt.tick()));
            noteReachable(hurt.attackerId());
            bend(rep, Bend.afterHurt(grudgeBase(rep), severity,
                    Courage.of(temper, all(), handle.bodyPosition()), temper.get(Trait.AGGRESSION),
                    cornered, hurt.kind().sameSpecies()
                            && Halter.of(handle).ownerId() == null));
            if (Halter.of(handle).ownedBy(hurt.attackerId())) obedience.struckByOwner();
            // Every attacker, owner or not, pays a trust cost scaled to the damage against max
            // health.
            social.betrayed(hurt.attackerId(), SocialBookTuning.betrayalCost(hurt.amount(), handle.maxHealth()));
        }

        // === KINDNESS ===
        for (net.lannefen.liberanimalium.fauna.api.Kindness kindness : perception.drainKindnesses()) {
            Representation rep = known.computeIfAbsent(kindness.sourceId(), id -> meet(id,
                    kindness.kind().typeKey(),
                    kindness.kind().sameSpecies(),
                    species.relationTo(kindness.kind()),
                    kindness.position(),
                    kindness.tick()));
            // Negative shares are floored at zero before they bend or pay anything.
            float share = Math.max(0.0F, kindness.share());
            boolean courted = courting(handle, rep);
            boolean gift = kindness.delivery() == Delivery.GIFT;
            Ladder.StageDef given = gift ? acts(handle).stageOf(Check.Engagement.GIFT) : null;
            // Null means the delivery earns no courtship act: the animal is not courted, or it is
            // a gift and the kind has no gift stage.
            Check act = !courted ? null
                    : gift ? (given == null ? null : given.check())
                    : acts(handle).fedBy(kindness.delivery());
            // A courter whose delivery is not recognised gets no bend, no social gain and no
            // obedience, only the feeding time.
            if (courted && act == null) {
                // A courter's delivery this kind does not recognise only counts as having fed.
                rep.fedBy(kindness.tick());
                continue;
            }
            bend(rep, Bend.kindness(rep.relation(), share));
            if (courted) {
                boolean prey = kindness.delivery() == Delivery.PREY;
                float want = Courtship.beg(
                        prey ? Courtship.preyCraving(Halter.of(handle).tamingMatrix()) : kindness.craving(),
                        handle.hungerLevel());
                court(handle, temper, rep,
                        gift ? Courtship.Act.GIFT : prey ? Courtship.Act.PREY : Courtship.Act.MEAL,
                        share * (gift || prey ? 1.0f : Math.max(0.0f, kindness.relish())),
                        want, Courtship.asked(want));
            } else {
                // Non-courters only warm socially, at 0.08 of the share.
                social.fed(kindness.sourceId(), 0.08F * share, 0.5F);
            }
            rep.fedBy(kindness.tick());
            // A courter can never reach this branch, because courting requires the animal to have
            // no owner.
            if (Halter.of(handle).ownedBy(kindness.sourceId())) {
                obedience.fed(share);
                warmToTamesInSight(handle, temper, rep, share);
            }
        }

        // === TOUCH ===
        for (net.lannefen.liberanimalium.fauna.api.Touch touch : perception.drainTouches()) {
            Representation rep = known.computeIfAbsent(touch.sourceId(), id -> meet(id,
                    touch.kind().typeKey(),
                    touch.kind().sameSpecies(),
                    species.relationTo(touch.kind()),
                    touch.position(),
                    touch.tick()));
            net.lannefen.liberanimalium.fauna.api.TamingMatrix matrix = Halter.of(handle).tamingMatrix();
            boolean courted = courting(handle, rep);
            PairSession bout = PairSession.find(handle.faunaId(), touch.sourceId());
            boolean playing = bout != null && "play".equals(bout.kind());
            Ladder.StageDef hand = courted && courtship.playing(touch.sourceId())
                    ? acts(handle).stageOf(Check.Engagement.TOUCH) : null;
            switch (Courtship.faceOf(matrix.act("groom"), hand, touch.fits(), touch.heldTicks(), playing)) {
                case INTRUSION -> {
                    // An intrusion lifts the attributed pressure by a third before the manner is
                    // recomputed.
                    float pressure = Manner.spiked(rep.attribution(), CourtshipTuning.TOUCH_PRESS);
                    rep.updateManner(pressure,
                            Manner.of(pressure, rep.armament(), rep.armorFraction(), rep.sneakingSeen()));
                    moment(ExpressionKey.body(ExpressionKey.Body.TOUCH_REBUFF));
                }
                case DECLINE -> {
                    moment(ExpressionKey.body(ExpressionKey.Body.TOUCH_DECLINE));
                }
                case CHECK -> {
                    court(handle, temper, rep, Courtship.Act.TOUCH, 1.0f, wants.company(),
                            Courtship.asked(wants.company()));
                }
                case CATCH -> {
                    // A catch during courtship play counts as a tag.
                    boolean tag = courted && courtship.playing(touch.sourceId()) && acts(handle).recognises(Check.Engagement.TAG);
                    boolean won = tag && courtship.caught(touch.sourceId(), Courtship.catchTarget(temper));
                    if (won) {
                        court(handle, temper, rep, Courtship.Act.TAG, 1.0f, wants.boredom(),
                                Courtship.asksToPlay(wants.boredom(), temper));
                    }
                    moment(ExpressionKey.body(won ? ExpressionKey.Body.PLAY_WON : ExpressionKey.Body.PLAY_CAUGHT));
                }
                // Any other face of a touch has no effect.
                default -> {
                }
            }
        }

        // === BUCKS: a survived buck advances mount courtship, otherwise the rider is thrown. ===
        UUID rider = Halter.of(handle).unwelcomeRider();
        // Called every pass, including when there is no unwelcome rider.
        courtship.ridingOnly(rider);
        boolean rideable = Halter.of(handle).rideable();
        for (Buck buck : perception.drainBucks()) {
            // Bucks from riders who are not at the mount stage are ignored.
            if (!courtship.atMount(buck.riderId(), rideable)) continue;
            if (buck.survived()) {
                courtship.bucked(buck.riderId(), Courtship.buckTarget(temper), rideable, ceremony(handle));
                continue;
            }
            moment(ExpressionKey.body(ExpressionKey.Body.MOUNT_THROWN));
            Halter.of(handle).throwRider();
        }

        // === WITNESSES ===
        for (Witness seen : perception.drainWitnesses()) {
            if (!seen.hasAttacker()) continue;
            if (seen.attackerId().equals(handle.faunaId())) continue;
            // Self-harm, harm by this animal and strikes with no known attacker are skipped.
            if (seen.attackerId().equals(seen.victimId())) continue;

            // Courtship credit comes first, before the striker's relation is bent below.
            defended(handle, temper, seen);

            Representation victim = known.get(seen.victimId());
            Representation striker = known.get(seen.attackerId());

            {
                if (striker != null && victim != null
                        && Bend.isNegative(victim.relation().type())) {
                    striker.sawDefend();
                }
                // Striking one the animal cares about, outside a spar, turns it against the striker.
                PairSession fight = PairSession.find(seen.victimId(), seen.attackerId());
                if (caresAbout(seen.victimId())
                        && (fight == null || !"spar".equals(fight.kind()))) {
                    Representation rep = known.computeIfAbsent(seen.attackerId(), id -> meet(id,
                            seen.attackerKind().typeKey(),
                            seen.attackerKind().sameSpecies(),
                            species.relationTo(seen.attackerKind()),
                            seen.position(),
                            seen.tick()));
                    bend(rep, Bend.defendingFriend(rep.relation(), seen.severity(),
                            seen.attackerKind().sameSpecies()));
                }
            }
        }
        Urges.integrate(this, handle, perception);

        // === REACH: seen ones in reach can be reached; unseen ones not found where believed are noted. ===
        Vec3 position = handle.bodyPosition();
        for (Representation rep : known.values()) {
            if (rep.visible()) {
                // Squared distances are compared, so no square root is needed.
                if (rep.lastKnownPos().distanceToSqr(position) <= reach * reach) rep.canReach();
                continue;
            }
            // Unseen ones younger than 80 ticks are left alone. The negated form also skips a NaN
            // distance, since a NaN comparison is false.
            if (rep.age(now) < 80L || !(estimate(rep, now, species).distanceToSqr(position) <= reach * reach)) continue;
            rep.searchFailed(now);
        }

        // The first pass counts as one tick. A clock that runs backwards gives zero elapsed ticks,
        // not a negative count.
        long elapsed = lastAlarmTick == Long.MIN_VALUE ? 1L : Math.max(0L, now - lastAlarmTick);
        lastAlarmTick = now;
        fadeUnseen(elapsed);
        // Habituation runs on the first pass and then at most once every 1200 ticks. Every
        // habituateDue check below shares this one flag.
        boolean habituateDue = lastHabituatedAt == Long.MIN_VALUE || now - lastHabituatedAt >= SocialBookTuning.HABITUATE_PERIOD_TICKS;
        if (habituateDue) lastHabituatedAt = now;
        float sightRadius = handle.senses().sightRadius();
        double retention = KnowTuning.alarmRetentionPerTick(temper.get(Trait.NERVOUSNESS));
        // The per-tick alarm retention is raised to a power set by courage, so fear and plain
        // alarm fade at different rates from one base.
        double fearRetention = Math.pow(retention,
                Courage.calm(Courage.lift(temper.get(Trait.SYMPATHY), Courage.kinNear(all(), handle.bodyPosition()))));
        double pressRetention = MannerTuning.pressRetentionPerTick(temper.get(Trait.NERVOUSNESS));
        // Whether loose prey is in sight.
        boolean quarry = known.values().stream()
                .anyMatch(r -> r.visible() && r.relation().type() == RelationType.EATS && r.leashHolder() == null
                        && !r.tethered());

        // === PER-ONE UPDATE: manner, crowding, relation, courtship, alarm and company. ===
        for (Representation rep : known.values()) {
            Vec3 believed = estimate(rep, now, species);
            double gap = believed.distanceTo(position);
            boolean led = rep.leashHolder() != null || rep.tethered();
            // No approach is read for one unseen or led, even if it moves.
            float approach = rep.visible() && !led
                    ? Manner.approachFraction(Manner.closingRate(believed, rep.lastVelocity(), position)) : 0.0F;
            // A defending one counts as less armed, in proportion to how much it is defending.
            float armed = rep.armament() * (1.0F - rep.defending());
            float carriage = Manner.carriage(armed, rep.armorFraction());
            float pressure = Manner.advance(rep.attribution(), approach, Crowding.within(gap, space),
                    Manner.hold(Manner.occupancy(gap, reach), carriage), pressRetention, elapsed);
            // Taken before updateManner replaces the attribution, so this is the change in
            // pressure over this pass. It is negative when the pressure eased.
            float rising = pressure - rep.attribution();
            rep.updateManner(pressure, Manner.of(pressure, armed, rep.armorFraction(), rep.sneakingSeen()));
            if (courting(handle, rep) && (rising > 0.0F || approach > 0.0F) && rep.id().equals(wants.warnedAt())) {
                // Pressing on after a warning costs the courter.
                social.courted(rep.id(), -Math.max(0.0F, rising) * 0.5F, 0.0F);
                // Clearing this means that when the warning ends next pass, this courter will not
                // count as settled and cannot earn the heed act.
                warnedLast = null;
            } else if (courting(handle, rep) && rep.id().equals(settled) && rising <= 0.0F && approach <= 0.0F
                    && rep.visible() && wants.want() != Wants.Want.THREATENED
                    && acts(handle).recognises(Check.Engagement.APPROACH)) {
                // Backing off after a warning is heeding it.
                bend(rep, Bend.kindness(rep.relation(), 1.0F));
                court(handle, temper, rep, Courtship.Act.HEED, 1.0F, 1.0F, true);
            }
            rep.updateCrowding(Math.max(Crowding.press(gap, space, rep.manner(), rep.find(now)),
                    stagedCrowd(rep.id(), now)));
            rep.updateOffering(offering(rep, Halter.of(handle).tamingMatrix(), species,
                    rep.id().equals(wants.warnedAt())));
            // Read once for this one and reused by both press steps and by habituation, so it is
            // the standing as it was before this iteration's wear calls.
            Relation held = standings.of(rep.id());
            // Owners and household animals are not worn down by pressure or crowding. Their
            // relation comes only from the projection below.
            if (!Halter.of(handle).ownedBy(rep.id()) && !household(handle, rep)) {
                wear(rep,
                        Bend.pressed(rep.relation(), held == null ? rep.staticRelation() : held,
                                Manner.pressureFactor(rep.manner()), social.of(rep.id()).like(),
                                Courage.of(temper, all(), handle.bodyPosition()), temper.get(Trait.AGGRESSION), cornered,
                                rep.sameSpecies() || rep.challengedWithin(now), elapsed));
            }
            // A same-species one rebuffed this pass is pressed a second time, by its crowding
            // rather than its manner. The same-kind flag is forced to true.
            if (rebuffed.contains(rep.id()) && rep.sameSpecies() && !Halter.of(handle).ownedBy(rep.id())) {
                wear(rep,
                        Bend.pressed(rep.relation(), held == null ? rep.staticRelation() : held, rep.crowding(),
                                social.of(rep.id()).like(), Courage.of(temper, all(), handle.bodyPosition()),
                                temper.get(Trait.AGGRESSION), cornered, true, elapsed));
            }
            Relation remembered = standings.of(rep.id());
            Relation underlying = remembered != null ? remembered : rep.staticRelation();
            // Captured before the projection is worn, so the check below fires only on the pass
            // where the relation first becomes PACK.
            boolean wasPack = rep.relation().type() == RelationType.PACK;
            Relation worn = Bend.toyedWith(underlying,
                    Bend.projection(underlying, rep.relation(), social.of(rep.id()).like(),
                            household(handle, rep) ? Courtship.comfort(temper) : 0.0F), wants, handle.hungerLevel());
            // In a peaceful world, relations toward players are passed through the peaceful bend.
            wear(rep, rep.isPlayer() && handle.peacefulWorld() ? Bend.peaceful(worn) : worn);
            // Only ones with no remembered standing are quieted. A remembered bend is left as it
            // was.
            if (remembered == null) {
                rep.quiet(Bend.unanswered(rep.relation(), rep.answers(), rep.pressing(), WorldRules.strangerShare()));
            }
            if (courting(handle, rep)
                    && courtship.tolerated(rep.id(), Bend.tolerates(underlying, social.of(rep.id()).like()))
                    && (rep.relation().type() == RelationType.UNCOMFORTABLE
                    || rep.relation().type() == RelationType.IGNORES)) {
                moment(ExpressionKey.body(ExpressionKey.Body.COURTSHIP_RUNG));
                // Rung zero announces that courting can begin. It is sent on every pass that the
                // condition holds.
                Halter.of(handle).tellCourter(rep.id(), 0, Courtship.length(Halter.of(handle).rideable()));
            }
            if (!wasPack && rep.relation().type() == RelationType.PACK) {
                PairSession.noteSettled(handle.faunaId(), rep.id(), "play", handle.gameTime());
            }
            boolean wooed = courting(handle, rep);
            if (wooed) {
                courtship.observe(rep.id(), rep.relation().type() == RelationType.PACK,
                        social.of(rep.id()).familiarity(), Courtship.familiarityLine(temper),
                        Halter.of(handle).rideable(), ceremony(handle));
            }
            // Non-courters are given null, so any earlier ask is cleared once courting ends.
            rep.ask(wooed
                    ? courtship.guide(rep.id(), acts(handle), wants, handle.hungerLevel(),
                    Bend.isNegative(underlying.type()) ? underlying.intensity() : 0.0F, temper,
                    Halter.of(handle).rideable(), rep.visible() && gap <= 16.0, ceremony(handle), quarry) : null);
            // Only players are vouched for. Everyone else gets zero.
            float vouch = rep.isPlayer()
                    ? Vouch.forPerson(estimate(rep, now, handle.species()), known.values(),
                    r -> estimate(r, now, handle.species()), temper.get(Trait.SYMPATHY)) : 0.0F;
            rep.notePersonVouchedFor(vouch);
            float spike = Alarm.spike(rep.relation().type(), rep.relation().intensity(), rep.find(now), gap,
                    sightRadius, rep.manner(), Vouch.shade(rep.offering(), vouch));
            rep.updateAlarm(spike, elapsed, fearRetention);
            rep.coolDefending(elapsed, retention);
            rep.updatePresence(rep.find(now), elapsed, retention);
            boolean company = courting(handle, rep) && calm(rep) && (rep.visible() || gap <= CourtshipTuning.COMPANY_RING);
            if (company) {
                introduce(rep);
                SocialBook.Opinion opinion = social.of(rep.id());
                // Company pays in fractions of the 1200-tick habituation period. For example, 60
                // ticks give 0.05.
                Courtship.Pay pay = Courtship.company(elapsed / CourtshipTuning.MINUTE_TICKS,
                        wants.want() == Wants.Want.RESTLESS && gap <= CourtshipTuning.COMPANY_RING, temper, opinion.fear(), opinion,
                        Bend.packLine(underlying));
                social.courted(rep.id(), pay.like(), pay.familiarity());
                if (habituateDue && pay.familiarity() > 0.0F) {
                    moment(ExpressionKey.body(ExpressionKey.Body.TOUCH_ACCEPT));
                }
            }
            Courtship.Act together = !courting(handle, rep) ? null
                    : courtship.together(rep.id(), handle.asleep(), calm(rep) && rep.sneakingSeen() && gap <= CourtshipTuning.REST_RING,
                    wants.want() == Wants.Want.RESTLESS, calm(rep) && gap <= CourtshipTuning.COMPANY_RING, elapsed,
                    (float) (handle.velocity().horizontalDistance() * elapsed));
            if (together != null && acts(handle)
                    .recognises(together == Courtship.Act.REST ? Check.Engagement.REST : Check.Engagement.WALK)) {
                court(handle, temper, rep, together, 1.0F, 0.0F, false);
            }
            // Unseen ones stop here. They get no habituation and no warming, whatever else they
            // earned above.
            if (!rep.visible()) continue;
            float nearness = Alarm.nearness(gap, sightRadius);
            // Habituation is skipped while any bout with this one is open.
            if (PairSession.find(handle.faunaId(), rep.id()) == null) {
                wear(rep,
                        Bend.habituate(rep.relation(), held == null ? rep.staticRelation() : held, nearness,
                                courtship.reliefFor(rep.id(), Halter.of(handle).rideable())));
            }
            if (habituateDue && !company) social.habituate(rep.id());
            boolean peaceful = habituateDue && PairSession.find(handle.faunaId(), rep.id()) == null;
            if (peaceful && household(handle, rep)) {
                social.warm(rep.id(), SocialBookTuning.HOUSEHOLD_LIKE_PER_PERIOD * (1.0F - BendTuning.AGGRESSION_SLOWS_WARMTH * temper.get(Trait.AGGRESSION)),
                        Bend.packLine(underlying, Courtship.comfort(temper)));
            } else if (peaceful && companyKeeps(handle, rep, underlying)) {
                social.warm(rep.id(), 0.025F, Bend.packLine(underlying.intensity()));
            }
            // Play with a non-player that answers, directly or over a shared toy, warms it and
            // habituates it on the same step.
            if (habituateDue && !rep.isPlayer() && rep.answers() && (playingWith(handle, rep) || sharesToy(handle, rep))) {
                social.warm(rep.id(), 0.1F,
                        Bend.packLine(underlying, household(handle, rep) ? Courtship.comfort(temper) : 0.0F));
                social.habituate(rep.id());
            }
        }
        // Faculties settle after every known one has been updated, and before provisions and the
        // end-of-pass clean-up.
        for (Faculty faculty : faculties) faculty.settle(pass);
        provisions(handle, space, now);
        // Cleared only at the end of a pass, so an id noted as rebuffed between passes is pressed
        // on the next pass.
        rebuffed.clear();
        social.age(now, Halter.of(handle).ownerId());
        // Runs after social.age, so forgiveness is applied to the opinion as it stands after
        // ageing.
        forgiveOwner(handle, now);

        // === OWNER: estrangement and obedience. ===
        UUID ownerId = Halter.of(handle).ownerId();
        {
            // With no owner, or an owner not known, the animal is never estranged and its bond
            // reads as zero.
            Representation ownerRep = ownerId == null ? null : known.get(ownerId);
            float worstAlarm = 0f;
            float fightClaim = 0f;
            for (Representation rep : known.values()) {
                worstAlarm = Math.max(worstAlarm, rep.alarm());
                net.lannefen.liberanimalium.fauna.api.RelationType type = rep.relation().type();
                if (type == net.lannefen.liberanimalium.fauna.api.RelationType.ATTACKS
                        || type == net.lannefen.liberanimalium.fauna.api.RelationType.AFRAID) {
                    // The strongest hostile or fearful relation counts, weighted by how surely
                    // that one is found now.
                    fightClaim = Math.max(fightClaim, rep.relation().intensity() * rep.find(now));
                }
            }
            var ownerRelation = ownerRep == null ? null : ownerRep.relation();
            estranged = ownerRelation != null && Bend.isNegative(ownerRelation.type());
            estrangement = estranged ? ownerRelation.intensity() : 0.0f;
            // The strongest of hunger, fatigue and the wish to play is passed as the competing
            // need.
            obedience.integrate(now,
                    Compliance.bondNorm(
                            ownerId == null ? 0.0f : social.of(ownerId).like()),
                    1.0f - temper.get(Trait.NERVOUSNESS), temper.get(Trait.SYMPATHY),
                    temper.get(net.lannefen.liberanimalium.fauna.identity.Trait.BRAVERY),
                    ownerRep == null ? 0.0f : ownerRep.find(now),
                    worstAlarm,
                    // Danger known at the owner's last position.
                    ownerRep == null ? 0.0f : faculty(Places.class)
                            .map(p -> p.dangerAt(ownerRep.lastKnownPos(), now)).orElse(0.0f),
                    fightClaim,
                    Math.max(Math.max(handle.hungerLevel(), handle.fatigueLevel()), wants.playWant()),
                    estranged, estrangement);
        }

        // === DECAY: retire stale memories and keep within the tracking capacity. ===
        forget(now, species.social().forgetTicks());
        evict(now, species.social().trackerCapacity());
    }

    /**
     * The belief for a first meeting, starting from any remembered standing before the species default.
     */
    Representation meet(UUID id, String typeKey, boolean sameSpecies, net.lannefen.liberanimalium.fauna.api.Relation
                                staticRelation, Vec3 position, long now) {
        // A remembered standing overrides the species relation, so one that returns after forget
        // with mayReturn picks up where it left off.
        net.lannefen.liberanimalium.fauna.api.Relation remembered = standings.of(id);
        net.lannefen.liberanimalium.fauna.api.Relation influenced =
                remembered == null ? staticRelation : remembered;
        return new Representation(id, typeKey, sameSpecies, influenced, staticRelation, position, now);
    }

    /**
     * Fade remembered standings over the elapsed ticks, and ease live relations that still match the faded
     * ones down to them, or back to the static relation once a standing is gone.
     */
    private void fadeUnseen(long elapsed) {
        // Only ids still known and either visible or not held in a negative relation are passed to
        // the fade.
        Map<UUID, RelationMemory.Faded> faded = standings.fade(elapsed,
                id -> known.get(id) != null
                        && (known.get(id).visible() || !Bend.isNegative(known.get(id).relation().type())));
        for (Map.Entry<UUID, RelationMemory.Faded> entry : faded.entrySet()) {
            Representation rep = known.get(entry.getKey());
            // The live relation is eased only while its type matches the faded standing. A live
            // relation that has moved on is left alone.
            if (rep == null || rep.relation().type() != entry.getValue().was().type()) continue;
            net.lannefen.liberanimalium.fauna.api.Relation now = entry.getValue().now();
            if (now == null) {
                rep.bendTo(rep.staticRelation());
                continue;
            }
            // Fading only ever lowers the live intensity.
            if (rep.relation().intensity() <= now.intensity()) continue;
            rep.bendTo(now);
        }
    }

    /** The relation a hurt bends from: the live one if pressable, else a pressable remembered one, else the
     *  live type at zero intensity. */
    private net.lannefen.liberanimalium.fauna.api.Relation grudgeBase(Representation rep) {
        net.lannefen.liberanimalium.fauna.api.Relation live = rep.relation();
        // Hurts press from the live relation when it is pressable, else from a pressable
        // remembered one, else from zero intensity of the live type.
        if (Bend.isPressable(live.type())) return live;
        net.lannefen.liberanimalium.fauna.api.Relation remembered = standings.of(rep.id());
        if (remembered != null && Bend.isPressable(remembered.type())) return remembered;
        return new net.lannefen.liberanimalium.fauna.api.Relation(live.type(), 0f);
    }

    /** Feeding by the owner also warms the animal to the other visible household animals it still holds a
     *  negative base relation toward. */
    private void warmToTamesInSight(AnimalHandle handle, Temper temper, Representation feeder, float share) {
        for (Representation other : known.values()) {
            // The feeder and unseen ones are skipped. Warmth only goes to household animals in
            // view.
            if (other == feeder || !other.visible() || !household(handle, other)) continue;
            net.lannefen.liberanimalium.fauna.api.Relation held = standings.of(other.id());
            net.lannefen.liberanimalium.fauna.api.Relation base = held != null ? held : other.staticRelation();
            if (Bend.isNegative(base.type()) && other.relation().type() != RelationType.PACK) {
                social.warm(other.id(), 0.08F * share, Bend.packLine(base, Courtship.comfort(temper)));
            }
        }
    }

    /** Whether this one is owned, while this animal has an owner as well. */
    public static boolean household(AnimalHandle handle, Representation rep) {
        // Being owned is not enough. This animal must have an owner too.
        return rep.owned() && Halter.of(handle).ownerId() != null;
    }

    /** Whether this animal is in a play bout with this one. */
    private static boolean playingWith(AnimalHandle handle, Representation rep) {
        PairSession bout = PairSession.find(handle.faunaId(), rep.id());
        return bout != null && "play".equals(bout.kind());
    }

    /** Whether this animal and this one are both playing with the same non-answering, non-player toy. */
    private boolean sharesToy(AnimalHandle handle, Representation rep) {
        for (Representation toy : known.values()) {
            if (toy.answers() || toy.isPlayer()) continue;
            // The toy must be non-answering and non-player, and both must have a play bout open
            // with it.
            if (playingWith(handle, toy) && playingWith(rep.id(), toy.id())) return true;
        }
        return false;
    }

    private static boolean playingWith(UUID animal, UUID toy) {
        PairSession bout = PairSession.find(animal, toy);
        return bout != null && "play".equals(bout.kind());
    }

    /** Call off a contest with this one: settle and close the bout, and ease the relation by the word. */
    public void callOff(AnimalHandle handle, Representation rep, float word) {
        // The contest is noted as settled before its bout is closed.
        PairSession.noteSettled(handle.faunaId(), rep.id(), "territory_contest", handle.gameTime());
        PairSession.close(handle.faunaId(), rep.id());
        bend(rep, Bend.calledOff(rep.relation(), word));
    }

    /** Call off every contest or fight with household animals. */
    public void standDown(AnimalHandle handle) {
        // Iterates a copy, so changes to known during callOff cannot disturb the loop.
        for (Representation rep : List.copyOf(known.values())) {
            if (!household(handle, rep)) continue;
            PairSession bout = PairSession.find(handle.faunaId(), rep.id());
            boolean disputing = bout != null && "territory_contest".equals(bout.kind());
            // Household ones with neither a contest nor a fighting relation are left as they are.
            if (!disputing && !Bend.isFighting(rep.relation().type())) continue;
            callOff(handle, rep, obedience.share());
        }
    }

    /** Whether a same-species non-player keeps company: already liked, or there is room under the species'
     *  bond cap. */
    private boolean companyKeeps(AnimalHandle handle, Representation rep, Relation underlying) {
        if (rep.sameSpecies() && !rep.isPlayer()) {
            // A pressable underlying relation rules out company.
            if (Bend.isPressable(underlying.type())) return false;
            float line = SocialBookTuning.FRIEND_LINE;
            if (social.of(rep.id()).like() >= line) return true;
            int cap = handle.species().social().bonds();
            // A cap of zero or less is unlimited. kithHeld counts every known one liked to the
            // line, players and other species included. With a cap of 3, three such ones block any
            // newcomer.
            return cap <= 0 || kithHeld(line) < cap;
        }
        return false;
    }

    /** How many known ones are liked at least to the line. */
    private int kithHeld(float line) {
        int held = 0;
        for (Representation rep : known.values()) {
            if (social.of(rep.id()).like() >= line) held++;
        }
        return held;
    }

    /** Set the live relation, remembering it while bent and forgetting it otherwise. */
    void bend(Representation rep, net.lannefen.liberanimalium.fauna.api.Relation bent) {
        if (bent.equals(rep.relation())) return;
        rep.bendTo(bent);
        if (rep.bent()) {
            standings.remember(rep.id(), bent, rep.staticRelation());
        } else {
            standings.forget(rep.id());
        }
    }

    /** Set the live relation without remembering it. */
    private void wear(Representation rep, Relation worn) {
        if (worn.equals(rep.relation())) return;
        rep.bendTo(worn);
    }

    /** A fight lost against this one. */
    public void noteLostFight(UUID id, float fear) {
        Representation rep = known.get(id);
        if (rep == null) return;
        // A household one is bent from zero intensity, so a lost fight does not add to an earlier
        // grudge against it.
        Relation over = lastHandle != null && household(lastHandle, rep) ? new Relation(rep.relation().type(), 0.0F)
                : rep.relation();
        bend(rep, Bend.afterLostFight(over, fear));
        // Fear costs half its amount in liking and adds its full amount as fear.
        social.note(id, -fear * 0.5F, fear);
    }

    /** A dispute settled with a same-species non-player, warming to it if the bond cap allows. */
    public void noteSettledWith(UUID other) {
        Representation rep = known.get(other);
        if (rep != null && !rep.isPlayer() && rep.sameSpecies()) {
            Relation underlying = rep.staticRelation();
            float line = SocialBookTuning.FRIEND_LINE;
            if (social.of(other).like() < line) {
                // Before any pass, the cap reads as zero, which means no limit.
                int cap = lastHandle == null ? 0 : lastHandle.species().social().bonds();
                if (cap > 0 && kithHeld(line) >= cap) return;
            }
            social.warm(other, 0.026666665F, Bend.packLine(underlying.intensity()));
        }
    }

    /** Played with this one. */
    public void notePlayedWith(UUID id) {
        if (known.get(id) == null) return;
        social.note(id, 0.04F, 0.0F);
    }

    private final SocialBook social = new SocialBook();

    /** Counts changes to the model. */
    private int edits;

    /** One the animal cares about was killed: it turns against the killer. */
    public void noteKilled(UUID victimId, UUID killerId, Kind killerKind, Vec3 where, long now) {
        // The killer is met with full severity, even if it was not yet known.
        if (killerId.equals(victimId)) return;
        if (!caresAbout(victimId)) return;
        edits++;
        Representation rep = known.computeIfAbsent(killerId,
                id -> meet(id, killerKind.typeKey(), killerKind.sameSpecies(), species(killerKind), where, now));
        bend(rep, Bend.defendingFriend(rep.relation(), 1.0F, killerKind.sameSpecies()));
    }

    /** The species relation to a kind, by the last pass's species. */
    private Relation species(Kind kind) {
        // Before the first pass, unknown kinds are met with Relation.NONE.
        return lastSpecies == null ? Relation.NONE : lastSpecies.relationTo(kind);
    }

    /** Whether this one is pack or liked past half. */
    public boolean caresAbout(UUID id) {
        Representation rep = known.get(id);
        if (rep != null && rep.relation().type() == RelationType.PACK) return true;
        // Unknown ids are still checked against the social book, so a forgotten one kept with
        // mayReturn can still be cared about.
        return social.of(id).like() > SocialBookTuning.FRIEND_LINE;
    }

    public SocialBook social() {
        return social;
    }

    /** The remembered relation bends. */
    public RelationMemory standings() {
        return standings;
    }

    /**
     * Where this one is believed to be now.
     */
    public Vec3 estimate(Representation rep, long now, SpeciesProfile species) {
        return estimator.estimate(rep, now, species.senses().sightRadius());
    }

    /**
     * The belief about one animal, or null if it is not known at all.
     */
    @javax.annotation.Nullable
    public Representation of(UUID id) {
        return known.get(id);
    }

    /**
     * Drop one entirely, together with its social opinion and remembered standing.
     */
    public void forget(UUID id) {
        forget(id, false);
    }

    /** Drop one. When it may return, its social opinion and remembered standing are kept. */
    public void forget(UUID id, boolean mayReturn) {
        edits++;
        known.remove(id);
        // When it may return, its opinion and standing are kept, and meet restores the standing.
        if (mayReturn) return;
        social.forget(id);
        standings.forget(id);
    }

    /** This one could not be reached. */
    public void noteUnreachable(UUID id, long now) {
        Representation rep = known.get(id);
        if (rep != null) rep.couldNotReach(now);
    }

    /** This one can be reached. */
    public void noteReachable(UUID id) {
        Representation rep = known.get(id);
        if (rep != null) rep.canReach();
    }

    /**
     * Force the relation toward one known animal.
     */
    public boolean forceRelation(UUID id, net.lannefen.liberanimalium.fauna.api.RelationType type, float intensity) {
        Representation rep = known.get(id);
        if (rep == null) return false;
        // Goes through bend, so a forced relation is remembered whenever it differs from the
        // static one.
        bend(rep, new net.lannefen.liberanimalium.fauna.api.Relation(type, intensity));
        return true;
    }

    /**
     * Force the manner pressure attributed to one known animal.
     *
     * @return the resulting manner level, or -1 when the id is not known.
     */
    public float forceManner(UUID id, float attribution) {
        Representation rep = known.get(id);
        if (rep == null) return -1f;
        // Attribution is clamped to [0, 1] before it is used.
        float pressure = Mth.clamp(attribution, 0f, 1f);
        rep.updateManner(pressure,
                Manner.of(pressure, rep.armament(), rep.armorFraction(), rep.sneakingSeen()));
        return rep.manner();
    }

    /** This one was rebuffed during this pass. */
    public void noteRebuffed(UUID id) {
        rebuffed.add(id);
    }

    /** Force a crowding level for one known animal until the given tick. */
    public boolean forceCrowd(UUID id, float level, long until) {
        if (!known.containsKey(id)) return false;
        // Only one pin exists. A new call replaces any earlier one, whatever id it named.
        crowdPin = id;
        crowdPinLevel = Mth.clamp(level, 0.0F, 1.0F);
        crowdPinUntil = until;
        return true;
    }

    /** The forced crowding level for this one, clearing the pin once it has run out. */
    private float stagedCrowd(UUID id, long now) {
        if (crowdPin == null) return 0.0F;
        // Expiry clears the pin on the first query at or after the deadline, whichever id is asked
        // about.
        if (now >= crowdPinUntil) {
            crowdPin = null;
            return 0.0F;
        }
        return crowdPin.equals(id) ? crowdPinLevel : 0.0F;
    }

    /** How much a player's offer is worth, reduced by the pressure it puts on the animal and capped at 0.9. */
    private float offering(Representation courter, TamingMatrix matrix, SpeciesProfile species, boolean warned) {
        if (!courter.isPlayer()) return 0.0F;
        float worth = offerWorth(courter, matrix, species);
        if (worth <= 0.0F) return 0.0F;
        // The larger of the manner factor and, when warned, the raw attribution. For example,
        // worth 0.8 and pressure 0.5 give 0.8 × 0.75 = 0.6. The result never exceeds 0.9.
        float pressure = Math.max(Manner.pressureFactor(courter.manner()), warned ? courter.attribution() : 0.0F);
        return Math.min(Mth.clamp(worth * (1.0F - pressure * pressure), 0.0F, 1.0F), 0.9F);
    }

    /** The best craving this courter offers, from prey it brings or food it holds. */
    private float offerWorth(Representation courter, TamingMatrix matrix, SpeciesProfile species) {
        float best = 0.0F;
        float liveprey = Courtship.preyCraving(matrix);
        // Live prey counts only if the kind craves it and this courter leads, leashes or provides
        // prey.
        if (liveprey > 0.0F && offersPrey(courter, species)) best = liveprey;
        List<Larder.Offer> offers = faculty(Larder.class).map(Larder::offers).orElse(List.of());
        for (Larder.Offer offer : offers) {
            if (!courter.id().equals(offer.holder())) continue;
            float craving = Mth.clamp(offer.craving(), 0.0F, 1.0F);
            if (craving > best) best = craving;
        }
        return best;
    }

    /** Whether this courter leads, leashes or provides something the animal eats. */
    private boolean offersPrey(Representation courter, SpeciesProfile species) {
        for (Kind kind : courter.leads()) {
            if (species.relationTo(kind).type() == RelationType.EATS) return true;
        }
        UUID id = courter.id();
        for (Representation rep : known.values()) {
            if (rep.relation().type() != RelationType.EATS) continue;
            if (id.equals(rep.leashHolder())) return true;
            if (id.equals(rep.providedBy())) return true;
        }
        return false;
    }

    /** Rate held prey as provided, reduced by how much others loom over it. */
    private void provisions(AnimalHandle handle, float space, long now) {
        float liveprey = Valence.weightOf(Halter.of(handle).tamingMatrix().act("live_prey"));
        for (Representation rep : known.values()) {
            boolean held = rep.tethered() || rep.leashHolder() != null;
            if (held && rep.relation().type() == RelationType.EATS && !(liveprey <= 0.0F)) {
                UUID lead = rep.leashHolder();
                float loom = Larder.loom(estimate(rep, now, handle.species()), space,
                        lead == null ? known.values()
                                : known.values().stream().filter(r -> !r.id().equals(lead)).toList(), rep.id());
                Representation holder = lead == null ? null : known.get(lead);
                if (holder != null) {
                    loom = Math.max(loom, Mth.clamp(holder.attribution(), 0.0F, 1.0F));
                }
                float before = rep.provided();
                // For example, a weight of 0.8 and loom 0.25 give 0.6.
                rep.updateProvision(Mth.clamp(liveprey * (1.0F - loom), 0.0F, 1.0F), loom);
                if (before <= 0.0F && rep.provided() > 0.0F) {
                    // Noticed only on the rise from nothing, not on every pass that prey is held.
                    moment(ExpressionKey.body(ExpressionKey.Body.HUNT_NOTICE));
                }
                continue;
            }
            // Anything not held prey, or any prey when the kind has no live-prey weight, is reset
            // to zero.
            rep.updateProvision(0.0F, 0.0F);
        }
    }

    @Nullable
    public Representation about(UUID id) {
        return known.get(id);
    }

    public Collection<Representation> all() {
        return known.values();
    }

    /**
     * Bumped only by integrate, noteKilled and forget. Other note and force calls change the model
     * without counting.
     */
    public int edits() {
        return edits;
    }

    /** Everything known, most strongly found first. */
    public List<Representation> byFind(long now) {
        List<Representation> out = new ArrayList<>(known.values());
        // Sorted in descending order of find, strongest first.
        out.sort((left, right) -> Float.compare(right.find(now), left.find(now)));
        return out;
    }

    public int size() {
        return known.size();
    }

    /** Drop unseen ones older than the forget time. */
    private void forget(long now, int forgetTicks) {
        // Visible ones are never forgotten, however old.
        known.values().removeIf(rep -> !rep.visible() && rep.age(now) > forgetTicks);
    }

    /** Drop the lowest-scoring unseen ones while over capacity. */
    private void evict(long now, int capacity) {
        if (known.size() <= capacity) return;
        List<Representation> candidates = new ArrayList<>(known.values());
        // Visible ones are never evicted, so the count can stay above capacity while many are in
        // sight.
        candidates.removeIf(Representation::visible);
        // Lowest eviction score goes first.
        candidates.sort((left, right) -> Float.compare(left.evictionScore(now), right.evictionScore(now)));
        int excess = known.size() - capacity;
        for (int i = 0; i < excess && i < candidates.size(); i++) {
            known.remove(candidates.get(i).id());
        }
    }
}
