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

import net.lannefen.liberanimalium.chassis.FaunaBase;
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
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.TamingMatrix;
import net.lannefen.liberanimalium.fauna.api.Touch;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.fauna.api.Witness;
import net.lannefen.liberanimalium.fauna.behavior.Duel;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.debug.MindLog;
import net.lannefen.liberanimalium.fauna.debug.TameLog;
import net.lannefen.liberanimalium.fauna.drive.BidShape;
import net.lannefen.liberanimalium.fauna.drive.SurvivalTuning;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.sense.Perception;
import net.lannefen.liberanimalium.fauna.sense.TouchSense;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The mind's beliefs about the actors around it: one representation per known actor,
 * the social book behind them, courtship toward players and the registered faculty
 * modules that {@link #integrate} feeds each tick.
 */
public final class Knowledge {
    /**
     * One record per actor id. Entries are created only through meet via computeIfAbsent and
     * removed by forget and evict. Both sweeps spare the owner.
     */
    final Map<UUID, Representation> known = new HashMap<>();

    /** The registered {@link Faculty} modules, in declaration order. */
    private final List<Faculty> faculties;
    /** Faculties indexed by concrete type; the constructor rejects a duplicate type. */
    private final Map<Class<?>, Faculty> facultiesByType;

    /**
     * The list is copied, so later changes to the caller's list do not reach this mind. A second
     * faculty of the same concrete class is rejected, so faculty(type) always resolves to one
     * instance.
     */
    public Knowledge(List<Faculty> faculties) {
        this.faculties = List.copyOf(faculties);
        Map<Class<?>, Faculty> byType = new HashMap<>();
        for (Faculty faculty : this.faculties) {
            if (byType.put(faculty.getClass(), faculty) != null) {
                throw new IllegalArgumentException("two faculties of type " + faculty.getClass().getSimpleName());
            }
        }
        this.facultiesByType = Map.copyOf(byType);
    }

    /** The registered faculty modules, in declaration order. */
    public List<Faculty> faculties() {
        return faculties;
    }

    /**
     * The registered faculty of a concrete {@code type}, if any.
     */
    public <T extends Faculty> Optional<T> faculty(Class<T> type) {
        // Lookup is by exact concrete class. Asking for a supertype or an interface finds nothing,
        // even when a subclass is registered.
        return Optional.ofNullable(facultiesByType.get(type)).map(type::cast);
    }

    /** No faculty modules registered. */
    public Knowledge() {
        this(List.of());
    }

    /**
     * One obedience drive per mind. It is fed once per integrate at the very end, after every
     * actor is settled.
     */
    private final Obedience obedience = new Obedience();

    /** The obedience drive toward the owner. */
    public Obedience obedience() {
        return obedience;
    }

    /**
     * Courtship state is keyed by courter id and aged at the start of each integrate, before any
     * act is paid.
     */
    private final Courtship courtship = new Courtship();

    /** Courtship toward players — the taming process. */
    public Courtship courtship() {
        return courtship;
    }

    /**
     * A creature is being courted by a player while it is tameable and nobody owns it yet.
     *
     * @param handle the mind's body
     * @param rep the player's record, or null
     * @return true if this interaction is taming
     */
    public boolean courting(AnimalHandle handle, @Nullable Representation rep) {
        // False for a null record, for non-players, for creatures that cannot be tamed and for any
        // creature that already has an owner. Owned creatures go through keep() instead.
        return rep != null && rep.isPlayer() && Halter.of(handle).tameable() && Halter.of(handle).ownerId() == null;
    }

    /** The creature's staged courtship. */
    private static Ladder acts(AnimalHandle handle) {
        return Halter.of(handle).stagePool();
    }

    /**
     * Whether a courted creature that can be fed prey still holds the courter off — true
     * unless it already ignores them or treats them as pack.
     *
     * @param handle the creature's body
     * @param rep the courter
     * @return true if the creature holds the courter off
     */
    public boolean holdsOff(AnimalHandle handle, @Nullable Representation rep) {
        if (!courting(handle, rep)) {
            return false;
        }
        // Only a ladder with a stage fed by prey gives a reason to hold the courter off.
        if (acts(handle).fedBy(Delivery.PREY) == null) {
            return false;
        }
        RelationType answer = rep.relation().type();
        // Once the courter is ignored or treated as pack, the creature no longer holds them off.
        return answer != RelationType.IGNORES && answer != RelationType.PACK;
    }

    /** Whether a courter's blow answers a standing spar ask, with no bout open yet. */
    private boolean answersSpar(AnimalHandle handle, Representation rep) {
        // Requires that no bout is open yet, so blows inside a running bout do not reopen it.
        Check asked = rep.asked();
        return courting(handle, rep) && asked != null && asked.engages() == Check.Engagement.SPAR
                && courtship.playing(rep.id()) && PairSession.find(handle.faunaId(), rep.id()) == null;
    }

    /**
     * Whether the creature is inside an open spar bout with a courter it plays with.
     */
    public boolean sparring(AnimalHandle handle, UUID courter) {
        // known.get may return null; courting() treats a missing record as not courting.
        if (!courting(handle, known.get(courter))) {
            return false;
        }
        if (!courtship.playing(courter)) {
            return false;
        }
        if (!acts(handle).recognises(Check.Engagement.SPAR)) {
            return false;
        }
        PairSession bout = PairSession.find(handle.faunaId(), courter);
        // The kind string must match the "spar" used when the bout is opened.
        return bout != null && "spar".equals(bout.kind());
    }

    /** The body's drives, set at the start of each {@link #integrate}. */
    private Wants wants = Wants.EAGER;

    /** What the mind heeded last tick (the warned or sniffed actor). */
    @Nullable
    private UUID heedLast;
    /** The actor the mind stopped heeding this tick, if any. */
    @Nullable
    private UUID settled;

    /**
     * The body's drives as of the latest {@link #integrate}.
     */
    public Wants wants() {
        return wants;
    }

    /** Expression moments queued since the last {@link #drainMoments}. */
    private final List<ExpressionKey> moments = new ArrayList<>();

    /**
     * Pay a courtship act and voice it.
     *
     * @param handle the mind's body
     * @param temper the mind's temper
     * @param rep the courter
     * @param act the act being paid
     * @param units how much of the act
     * @param want the drive behind the request, in {@code [0, 1]}
     * @param asked whether a standing ask made this request
     * @return the payment
     */
    private Courtship.Pay court(AnimalHandle handle, Temper temper, Representation rep, Courtship.Act act, float units,
            float want, boolean asked) {
        return court(handle, temper, rep, act, units, want, asked, true);
    }

    /**
     * Pay a courtship act; when {@code closes} is set the payment is also logged and voiced.
     * Nothing is paid while the creature is walled in.
     *
     * @param handle the mind's body
     * @param temper the mind's temper
     * @param rep the courter
     * @param act the act being paid
     * @param units how much of the act
     * @param want the drive behind the request, in {@code [0, 1]}
     * @param asked whether a standing ask made this request
     * @param closes whether this pass ends the act
     * @return the payment
     */
    private Courtship.Pay court(AnimalHandle handle, Temper temper, Representation rep, Courtship.Act act, float units,
            float want, boolean asked, boolean closes) {
        // While walled in, nothing is introduced, paid, logged or voiced.
        if (walledIn(handle)) {
            return Courtship.Pay.NOTHING;
        }
        // Introducing first seeds the book row with the species fear and anger before courtship
        // reads it.
        introduce(rep);
        Courtship.Pay pay = courtship.court(social, rep.id(), act, units, temper, wants, want, asked, closes);
        // An act that has not closed is paid quietly: no log line and no expression.
        if (!closes) {
            return pay;
        }
        SocialBook.Opinion row = social.of(rep.id());
        TameLog.paid(speciesName(handle), handle.faunaId(), rep.id(), act.name(), row.like(), row.familiarity(),
                row.fear(), row.anger(), handle.gameTime());
        // The payment's expressions are queued through moment() and come out in drainMoments.
        pay.shown(Halter.of(handle), rep.id(), this::moment);
        return pay;
    }

    /**
     * The species id from a fauna body, or "?" for any other handle.
     *
     * @param handle The animal handle
     * @return The string
     */
    public static String speciesName(AnimalHandle handle) {
        return handle instanceof FaunaBase body ? body.speciesId() : "?";
    }

    /**
     * Introduce a person to the social book, seeded with the fear or anger of the species relation.
     *
     * @param rep the representation of the person
     */
    private void introduce(Representation rep) {
        Relation species = rep.staticRelation();
        // A RIVAL species relation marks the introduced anger as ritual.
        social.introduce(rep.id(), priorFear(species), priorAnger(species), species.type() == RelationType.RIVAL);
    }

    /**
     * The fear carried by a species relation.
     *
     * @param species The species relation
     * @return The float
     */
    private static float priorFear(Relation species) {
        return species.type() == RelationType.AFRAID ? species.intensity() : 0.0F;
    }

    /**
     * The anger carried by a species relation.
     *
     * @param species The species relation
     * @return The float
     */
    private static float priorAnger(Relation species) {
        // Any fighting relation seeds anger at its own intensity.
        return Bend.isFighting(species.type()) ? species.intensity() : 0.0F;
    }

    /**
     * The relation a person is actually held at: the species relation unless the social
     * book's fear or anger says otherwise.
     *
     * @param rep the representation of the person
     * @return The relation
     */
    public Relation standing(Representation rep) {
        Relation species = rep.staticRelation();
        SocialBook.Opinion row = social.of(rep.id());
        // Below 0.005 the book is treated as silent and the species relation stands. At or above
        // it, held() cannot return null, because it uses the same threshold.
        float lead = Math.max(row.fear(), row.anger());
        if (lead < KnowTuning.STANDING_LINE) {
            return species;
        }
        Relation held = held(rep.id());
        // A negative species relation is kept while the book's lead does not exceed it and points
        // the same way. With species AFRAID 0.6 and fear 0.4 it stays AFRAID 0.6; with fear 0.7 it
        // becomes AFRAID 0.7.
        return Bend.isNegative(species.type()) && lead <= species.intensity() && held.type() == species.type() ? species
                : held;
    }

    /** The owner's repeated acts, used to dampen repeats. */
    private final Keeping keeping = new Keeping();
    /** The tick of the first integration. */
    private long awakeSince = Long.MIN_VALUE;

    /**
     * Trapped with no owner.
     */
    private static boolean walledIn(AnimalHandle handle) {
        if (!trapped(handle)) {
            return false;
        }
        return Halter.of(handle).ownerId() == null;
    }

    private static boolean trapped(AnimalHandle handle) {
        return handle.faunaMind() != null
                && handle.faunaMind().pocket().trapped();
    }

    /**
     * The body's fear of the place it is confined in; 0 without a mind.
     *
     * @param handle the body
     * @return the fear, in {@code [0, 1]}
     */
    private static float fearOfPlace(AnimalHandle handle) {
        return handle.faunaMind() == null ? 0.0F : handle.faunaMind().caged();
    }

    /**
     * The share of a confrontation the body would fight rather than flee, using the last
     * integrated temper; 0 before the first integration.
     *
     * @param handle the body
     * @return the fight share, in {@code [0, 1]}
     */
    public float fightShare(AnimalHandle handle) {
        // The public form always assumes the body is not cornered.
        return lastTemper == null ? 0.0F : fightShare(handle, lastTemper, false);
    }

    /**
     * The owner's bond as a share.
     *
     * @param handle the body
     * @return the share
     */
    public float bondShare(AnimalHandle handle) {
        return ownerBond(handle);
    }

    /**
     * Drop the courtship with a former owner.
     *
     * @param owner the old owner's id
     */
    public void letGo(UUID owner) {
        courtship.forget(owner);
    }

    /**
     * Someone freed the creature.
     *
     * @param id who freed it
     */
    public void freed(UUID id) {
        courtship.freed(social, id);
    }

    /**
     * The owner's bond scaled down by 1000; 0 without an owner.
     *
     * @param handle The animal handle
     * @return The float
     */
    private float ownerBond(AnimalHandle handle) {
        UUID owner = Halter.of(handle).ownerId();
        // The bond is scaled by 1000, so a bond of 500 gives 0.5.
        return owner == null ? 0.0F : social.of(owner).bond() / SocialBookTuning.BOND_MAX;
    }

    /**
     * The multiplier on trust paid to someone: raised by the owner's bond while the owner is at hand.
     *
     * @param handle The animal handle
     * @param id who is paid
     * @return The multiplier, {@code >= 1}
     */
    private float introduced(AnimalHandle handle, UUID id) {
        // With the owner at hand and a bond of 400, trust paid to someone else is multiplied by
        // 1.4.
        return ownerAtHand(handle, id) ? 1.0F + ownerBond(handle) : 1.0F;
    }

    /**
     * Whether the owner, someone other than {@code id}, is visible within 16 blocks.
     *
     * @param handle the body
     * @param id the person being judged
     * @return whether the owner is at hand
     */
    private boolean ownerAtHand(AnimalHandle handle, UUID id) {
        UUID owner = Halter.of(handle).ownerId();
        // The owner never vouches for themselves, so their own payments are not boosted.
        if (owner == null || owner.equals(id)) {
            return false;
        }
        Representation by = known.get(owner);
        return by != null
                && by.visible()
                && by.lastKnownPos().distanceTo(handle.bodyPosition()) <= 16.0;
    }

    /**
     * The owner's word vouching for a person, capped by the obedience share, or a staged word if higher.
     *
     * @param handle the body
     * @param rep the person's record
     * @param now the current game time
     * @return The float
     */
    private float ownersWord(AnimalHandle handle, Representation rep, long now) {
        // The word is at most 0.9 times the obedience share; a share of 0.5 gives 0.45.
        float worth = obedience.share() * 0.9F;
        // Away from the owner, the stored word is capped by that worth. With word 0.2 against a
        // worth of 0.45, 0.2 is given.
        float given = ownerAtHand(handle, rep.id()) ? worth : Math.min(rep.word(), worth);
        // A live staged word wins whenever it is higher, even above the obedience cap.
        return Math.max(given, stagedWord(rep.id(), now));
    }

    /**
     * A player near an owned creature who is not its owner.
     *
     * @param handle the body
     * @param rep the player's record
     * @return whether they are a guest
     */
    private static boolean guest(AnimalHandle handle, Representation rep) {
        // Guests are players near an owned creature who are not its owner.
        return keeper(handle, rep) && !Halter.of(handle).ownedBy(rep.id());
    }

    /**
     * The comfort reserve held back for housemates and guests; 0 for anyone else.
     *
     * @param handle The animal handle
     * @param temper The temper
     * @param rep The record
     * @return The float
     */
    public static float reserve(AnimalHandle handle, Temper temper, Representation rep) {
        // Only housemates and guests hold a comfort reserve.
        return !household(handle, rep) && !guest(handle, rep) ? 0.0F : Courtship.comfort(temper);
    }

    /**
     * The warmth a housemate earns per beat of shared ground, tripled while walking
     * together under a follow order.
     *
     * @param handle The animal handle
     * @param temper The temper
     * @param rep The record
     * @return The float
     */
    private float householdWarmth(AnimalHandle handle, Temper temper, Representation rep) {
        boolean walking = Halter.of(handle).order() == Order.FOLLOW
                && rep.lastVelocity().horizontalDistance() > KnowTuning.WALKING_PACE
                && handle.velocity().horizontalDistance() > KnowTuning.WALKING_PACE;
        // For aggression 0.4, walking together and a bond of 200: 0.05 × 0.8 × 3 × 1.2 = 0.144.
        return SocialBookTuning.HOUSEHOLD_LIKE_PER_PERIOD
                * (1.0F - BendTuning.AGGRESSION_SLOWS_WARMTH * temper.get(Trait.AGGRESSION))
                * (walking ? SocialBookTuning.WALK_WARMTH : 1.0F)
                * (1.0F + ownerBond(handle));
    }

    /**
     * Pay an act toward a player who already has an owned creature — like, familiarity and,
     * when tolerated, bond. Does nothing before the first integration.
     *
     * @param id the player
     * @param act the act
     * @param units how much of the act
     * @param want the drive behind it
     */
    public void keep(UUID id, Courtship.Act act, float units, float want) {
        // Nothing is paid before the first integration, because the handle and temper come from
        // it, and nothing is paid for zero or negative units.
        if (lastHandle == null || lastTemper == null || units <= 0.0F) {
            return;
        }
        long now = lastHandle.gameTime();
        SocialBook.Opinion row = social.of(id);
        // Riding and company are paid at full want with no repeat damping, and are never noted as
        // repeats.
        boolean steady = act == Courtship.Act.RIDE || act == Courtship.Act.COMPANY;
        float paid = Courtship.raw(act, units, lastTemper, steady ? 1.0F : want,
                steady ? 0.0F : keeping.had(id, act, now), row.fear());
        if (paid <= 0.0F) {
            return;
        }
        paid *= introduced(lastHandle, id);
        if (!steady) {
            keeping.note(id, act, units, now);
        }
        // Familiarity gains 0.586 of what like gains, each damped by its current level.
        social.courted(id, paid * Courtship.dim(row.like()),
                paid * CourtshipTuning.LIKE_FAMILIARITY * Courtship.dim(row.familiarity()));
        Representation rep = known.get(id);
        // Bond grows only with positive like while the relation is PACK or IGNORES, and scales
        // with familiarity.
        boolean tolerated = rep != null && row.like() > 0.0F
                && (rep.relation().type() == RelationType.PACK || rep.relation().type() == RelationType.IGNORES);
        if (tolerated) {
            social.bonded(id, paid * CourtshipTuning.BOND_PER_PAY * row.familiarity());
        }
    }

    /** A player near a creature that has an owner. */
    private static boolean keeper(AnimalHandle handle, Representation rep) {
        return rep.isPlayer() && Halter.of(handle).ownerId() != null;
    }

    /**
     * Whether the mind was urged on within the last 600 ticks.
     *
     * @return whether urged recently
     */
    public boolean urged() {
        // Always false before the first integration.
        return lastHandle != null && lastHandle.gameTime() - urgedAt < KnowTuning.URGED_TICKS;
    }

    /**
     * Stamp the urge as fired.
     *
     * @param gameTime the fire tick
     */
    void noteUrged(long gameTime) {
        urgedAt = gameTime;
    }

    /**
     * Starting at half of Long.MIN_VALUE keeps gameTime minus urgedAt from overflowing in urged.
     * From Long.MIN_VALUE the subtraction would wrap negative and read as urged.
     */
    private long urgedAt = Long.MIN_VALUE / 2;
    /** The resting anger computed by the latest {@link #feel}. */
    private float restedAnger;

    /**
     * The creature's courage, leaned on the owner's bond while the owner is visible.
     *
     * @param handle The animal handle
     * @param temper The temper
     * @return The float
     */
    public float courage(AnimalHandle handle, Temper temper) {
        // The creature's own courage first; the owner's bond leans on it only while the owner is
        // known and visible.
        float own = Courage.of(temper, all(), handle.bodyPosition());
        UUID owner = Halter.of(handle).ownerId();
        Representation rep = owner == null ? null : known.get(owner);
        if (rep == null || !rep.visible()) {
            return own;
        }
        return Courage.withBond(own, social.of(owner).bond() / SocialBookTuning.BOND_MAX);
    }

    /**
     * The relation held toward an actor: the known representation's, else the held band, else
     * the social book's opinion.
     *
     * @param id The id identifying the entity
     * @return The relation, or null
     */
    @Nullable
    public Relation answer(UUID id) {
        Representation rep = known.get(id);
        if (rep != null) {
            return rep.relation();
        }

        // With no record, a band the book holds wins over the fear and anger it implies.
        Relation band = social.band(id);
        return band != null ? band : held(id);
    }

    /**
     * The relation the social book's fear and anger imply, or null when both are negligible.
     *
     * @param id The id identifying the entity
     * @return The relation
     */
    @Nullable
    public Relation held(UUID id) {
        SocialBook.Opinion row = social.of(id);
        if (Math.max(row.fear(), row.anger()) < KnowTuning.STANDING_LINE) {
            return null;
        }

        // On a tie between fear and anger, AFRAID wins.
        if (row.fear() >= row.anger()) {
            return new Relation(RelationType.AFRAID, row.fear());
        }

        // Anger flagged as ritual reads as rivalry; otherwise it reads as attack.
        return new Relation(row.ritual() ? RelationType.RIVAL : RelationType.ATTACKS, row.anger());
    }

    /**
     * Settle a person's fear and anger toward their resting levels; when cornered, part of the
     * fear turns into anger.
     */
    private void feel(
            AnimalHandle handle,
            Temper temper,
            Representation rep,
            boolean cornered,
            double keepFear,
            double keepAnger) {
        Relation speciesWord = rep.staticRelation();
        SocialBook.Opinion row = social.of(rep.id());
        float share = fightShare(handle, temper, cornered);
        float dislike = Math.max(-row.like(), 0.0F);
        // Courtship relief cuts the worn species fear and anger; relief clamped to 1 removes them
        // entirely.
        float ease = 1.0F - Mth.clamp(courtship.reliefFor(rep.id(), Halter.of(handle).rideable()), 0.0F, 1.0F);
        // Dislike splits between rest fear and rest anger by the fight share. With like −0.4 and
        // share 0.25, rest fear gains 0.3 and rest anger 0.1.
        float restFear = Bend.worn(priorFear(speciesWord), row.familiarity(), row.like()) * ease
                + dislike * (1.0F - share);
        float restAnger = Bend.worn(priorAnger(speciesWord), row.familiarity(), row.like()) * ease
                + dislike * share;
        // Friends settle at once instead of decaying
        boolean friend = row.like() >= SocialBookTuning.FRIEND_LINE;
        social.settle(
                rep.id(),
                Math.min(restFear, 1.0F),
                Math.min(restAnger, 1.0F),
                friend ? 0.0 : keepFear,
                friend ? 0.0 : keepAnger);
        // Each call while cornered moves 5% of the current fear into anger, except toward the
        // owner. Fear 0.6 moves 0.03.
        if (cornered && !Halter.of(handle).ownedBy(rep.id())) {
            SocialBook.Opinion now = social.of(rep.id());
            float turned = now.fear() * KnowTuning.CORNERED_TURN;
            social.fearTo(rep.id(), now.fear() - turned);
            social.angered(rep.id(), turned, now.ritual());
        }
        // Read after this call by rep.feel as the excess of anger over rest, so feel must run
        // before rep.feel for the same actor.
        restedAnger = restAnger;
    }

    /** Actors the mind has been called off from. */
    private final Set<UUID> toldOff = new HashSet<>();

    /** Whether the owner is currently held at a negative relation. */
    private boolean estranged;

    /** The intensity of that negative relation, 0 when not estranged. */
    private float estrangement;

    /**
     * The share of a confrontation the body would fight, from courage, aggression and
     * cornering, scaled by health.
     *
     * @param handle the body
     * @param temper the temper
     * @param cornered whether the body is cornered
     * @return the share, in [0, 1]
     */
    private float fightShare(AnimalHandle handle, Temper temper, boolean cornered) {
        // Courage, aggression and cornering set the share; the body's condition scales it down.
        return Bend.fightShare(courage(handle, temper), temper.get(Trait.AGGRESSION), cornered)
                * Bend.condition(handle.healthFraction());
    }

    /**
     * Pressure from a person raises fear and anger, split by the fight share; housemates
     * gain no fear.
     *
     * @param handle The animal handle
     * @param temper The temper
     * @param rep The rep
     * @param pressure The pressure
     * @param anger The anger
     * @param cornered The cornered
     * @param ritual The ritual
     * @param elapsed The elapsed
     */
    private void pressed(
            AnimalHandle handle,
            Temper temper,
            Representation rep,
            float pressure,
            float anger,
            boolean cornered,
            boolean ritual,
            long elapsed) {
        Relation live = rep.relation();
        // Nothing rises for relation types that cannot be pressed, or when no time has passed.
        if (!Bend.isPressable(live.type()) || elapsed <= 0L) {
            return;
        }

        SocialBook.Opinion row = social.of(rep.id());
        float rise = Bend.pressRise(Math.max(row.fear(), anger), pressure, row.like(), elapsed);
        if (rise <= 0.0F) {
            return;
        }

        float share = fightShare(handle, temper, cornered);
        // Housemates still gain anger from pressure, but never fear.
        if (!household(handle, rep)) {
            social.shaken(rep.id(), rise * (1.0F - share) * KnowTuning.nerveGain(temper.get(Trait.NERVOUSNESS)));
        }

        social.angered(rep.id(), rise * share, ritual);
    }

    /**
     * How startling a sudden appearance at {@code at} is: 1 at the body's edge, 0 at 8 blocks.
     *
     * @param handle the body
     * @param at the position of the appearance
     * @return the startle, in [0, 1]
     */
    private static float startle(AnimalHandle handle, Vec3 at) {
        // The gap is measured from the body's edge. For a width of 1 and an appearance 4.5 blocks
        // away, the gap is 4 and the startle 0.5.
        double gap = at.distanceTo(handle.bodyPosition()) - handle.bounds().getXsize() * 0.5;
        return Mth.clamp(1.0F - (float) (gap / KnowTuning.STARTLE_RING), 0.0F, 1.0F);
    }

    /**
     * The surprise flinch at a player or hostile actor that was not expected: fear and some
     * anger, less with familiarity. Housemates and well-liked actors cause none.
     *
     * @param temper The temper
     * @param handle The animal handle
     * @param rep The rep
     * @param knewBefore how well the actor was located beforehand
     * @param closeness how close the surprise was
     */
    private void surprised(Temper temper, AnimalHandle handle, Representation rep, float knewBefore, float closeness) {
        SocialBook.Opinion row = social.of(rep.id());
        // Only players or actors whose species relation is negative can startle. Housemates and
        // actors liked at 0.5 or more never do.
        if ((rep.isPlayer() || Bend.isNegative(rep.staticRelation().type()))
                && !household(handle, rep)
                && row.like() < 0.5F) {
            // For knew 0, closeness 1 and familiarity 0.5, surprise is 1 × 1 × 0.55 = 0.55.
            float surprise = (1.0F - Mth.clamp(knewBefore, 0.0F, 1.0F))
                    * Mth.clamp(closeness, 0.0F, 1.0F)
                    * (1.0F - 0.9F * row.familiarity());
            if (surprise <= 0.0F) {
                return;
            }

            // Fear is raised to the surprise level, never added on top, and is capped at 1.
            social.fearTo(
                    rep.id(),
                    Math.min(1.0F, Math.max(row.fear(), surprise * KnowTuning.nerveGain(temper.get(Trait.NERVOUSNESS)))));
            social.angered(
                    rep.id(),
                    surprise * fightShare(handle, temper, false) * KnowTuning.SURPRISE_ANGER,
                    row.anger() > 0.0F ? row.ritual() : contested(handle, rep, rep.sameSpecies()));
            if (courting(handle, rep)) {
                TameLog.surprised(speciesName(handle), handle.faunaId(), rep.id(), knewBefore, closeness, social.of(rep.id()).fear(), social.of(rep.id()).anger(), handle.gameTime());
            }
        }
    }

    /**
     * How well a sighting matches where the actor was believed to be: 1 on the spot, 0 at 8 blocks off.
     *
     * @param was the stored representation
     * @param seen the sighted position
     * @param now the current game tick
     * @param species the mind's species
     * @return the match, in [0, 1]
     */
    private float placed(Representation was, Vec3 seen, long now, SpeciesProfile species) {
        // Whichever is nearer counts: the last known position or the drifted estimate.
        double misplaced = Math.min(seen.distanceTo(was.lastKnownPos()), seen.distanceTo(estimate(was, now, species)));
        return Mth.clamp(1.0F - (float) (misplaced / 8.0), 0.0F, 1.0F);
    }

    /**
     * A player who strikes a hostile actor, or the prey being hunted, earns credit for defending
     * or hunting together — kept for a player near an owned creature, courted otherwise.
     *
     * @param handle The animal handle
     * @param temper The temper
     * @param seen The witnessed strike
     */
    private void defended(AnimalHandle handle, Temper temper, Witness seen) {
        Representation courter = known.get(seen.attackerId());
        Representation victim = known.get(seen.victimId());
        float units = Mth.clamp(seen.severity(), 0.0F, 1.0F);
        // A player near an owned creature is paid through keep(), with no ladder check.
        if (courter != null && victim != null && keeper(handle, courter)) {
            if (Bend.isNegative(victim.relation().type())) {
                keep(courter.id(), Courtship.Act.DEFEND, units, 1.0F);
            } else if (victim.id().equals(wants.hunting())) {
                keep(courter.id(), Courtship.Act.HUNT_TOGETHER, units, 0.0F);
            }
        } else if (courting(handle, courter) && victim != null) {
            // A courter is paid only for acts the ladder recognises; defending counts as asked,
            // hunting together does not.
            if (Bend.isNegative(victim.relation().type())) {
                if (acts(handle).recognises(Check.Engagement.DEFEND)) {
                    court(handle, temper, courter, Courtship.Act.DEFEND, units, 1.0F, true);
                }
            } else if (victim.id().equals(wants.hunting())
                    && acts(handle).recognises(Check.Engagement.HUNT_TOGETHER)) {
                court(handle, temper, courter, Courtship.Act.HUNT_TOGETHER, units, 0.0F, false);
            }
        }
    }

    /**
     * Calm company: not fighting, not warned at, manner not pressing, and not in a territory contest.
     *
     * @param rep The rep
     */
    private boolean calm(Representation rep) {
        if (Bend.isFighting(rep.relation().type())) {
            return false;
        }
        if (rep.id().equals(wants.warnedAt())) {
            return false;
        }
        // The same 0.45000002 manner threshold gates noteLine and careful in integrate; keep them
        // in step.
        if (rep.manner() > CourtshipTuning.CALM_MANNER) {
            return false;
        }
        // Before the first integration there is no handle, so no contest can be found.
        PairSession bout = lastHandle == null ? null : PairSession.find(lastHandle.faunaId(), rep.id());
        return bout == null || !"territory_contest".equals(bout.kind());
    }

    /**
     * Queue an expression moment.
     *
     * @param key The key
     */
    private void moment(ExpressionKey key) {
        moments.add(key);
    }

    /**
     * The moments queued since the last call; clears the queue.
     */
    public List<ExpressionKey> drainMoments() {
        // Returns a shared empty list when nothing is queued, otherwise a copy, so clearing the
        // queue does not touch what was returned.
        if (moments.isEmpty()) {
            return List.of();
        }

        List<ExpressionKey> out = List.copyOf(moments);
        moments.clear();
        return out;
    }

    /** The callbacks that voice {@link Courtship} outcomes through the halter. */
    public Courtship.Rite ceremony(AnimalHandle handle) {
        // A fresh callback set per call, bound to this handle; expressions land in this mind's
        // queue.
        return new Courtship.Rite() {
            @Override
            public void performed(UUID courter, int rung, int length) {
                moment(ExpressionKey.body(ExpressionKey.Body.COURTSHIP_RUNG));
                Halter.of(handle).tellCourter(courter, rung, length);
            }

            @Override
            public void bucked(UUID courter, int landed, int target) {
                Halter.of(handle).tellBucks(courter, landed, target);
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

    /** The morsel the forage band seeks this tick; null for none. */
    @Nullable private UUID sought;

    /** Note the morsel the forage band seeks this tick, or null when it seeks none. */
    public void noteSought(@Nullable UUID id) {
        this.sought = id;
    }

    /**
     * Forward a snub to the larder, if one is registered.
     *
     * @param id who was snubbed
     * @param now The world time
     */
    public void noteSnubbed(UUID id, long now) {
        // Does nothing when no Larder faculty is registered.
        faculty(Larder.class).ifPresent(larder -> larder.snub(id, now));
    }

    /**
     * Force an offer in the larder, if one is registered.
     *
     * @param holder who holds the offer
     * @param craving the craving
     * @param until the world time the offer lapses
     */
    public void forceOffer(UUID holder, float craving, long until) {
        faculty(Larder.class).ifPresent(larder -> larder.forceOffer(holder, craving, until));
    }

    /**
     * Whether the owner is held at a negative relation.
     *
     * @return {@code true} when estranged
     */
    public boolean estranged() {
        return estranged;
    }

    /**
     * The intensity of the estrangement, 0 when not estranged.
     *
     * @return the estrangement
     */
    public float estrangement() {
        return estrangement;
    }

    /** The last tick the owner was forgiven. */
    private long lastForgave = Long.MIN_VALUE;
    /** The temper of the latest integration; {@code null} before the first. */
    @Nullable
    private Temper lastTemper;

    private void forgiveOwner(AnimalHandle handle, long now) {
        UUID owner = Halter.of(handle).ownerId();
        // Losing the owner resets the clock, so a new owner starts counting afresh.
        if (owner == null) {
            lastForgave = Long.MIN_VALUE;
            return;
        }
        long world = handle.gameTime();
        if (lastForgave == Long.MIN_VALUE) {
            // The first pass only starts the clock
            lastForgave = world;
            return;
        }
        long elapsed = world - lastForgave;
        // A repeat in the same tick, or time going backwards, neither forgives nor moves the
        // clock.
        if (elapsed <= 0L) {
            return;
        }
        lastForgave = world;
        Representation rep = known.get(owner);
        if (rep == null) {
            return;
        }

        // Forgiveness scales with the ticks since the last pass.
        social.forgive(owner, Bend.packLine(standing(rep).intensity()), elapsed);
    }

    /**
     * The creature's bed, from the bedding faculty.
     *
     * @return the bed, or null
     */
    @Nullable
    public Bed bed() {
        return faculty(Bedding.class).map(Bedding::bed).orElse(null);
    }

    /**
     * Search for a bed through the bedding faculty.
     *
     * @param handle the body
     * @param now the world's time
     * @return the bed, or null
     */
    @Nullable
    public Bed searchBed(AnimalHandle handle, long now) {
        return faculty(Bedding.class).map(b -> b.searchBed(offTick(handle, now))).orElse(null);
    }

    /**
     * Confirm the bed through the bedding faculty; false without one.
     *
     * @param handle the body
     * @param now the world's time
     * @return whether the bed is confirmed
     */
    public boolean confirmBed(AnimalHandle handle, long now) {
        return faculty(Bedding.class).map(b -> b.confirmBed(offTick(handle, now))).orElse(false);
    }

    // A faculty context for calls outside integrate, built from the last integrated temper
    private FacultyContext offTick(AnimalHandle handle, long now) {
        // Built for calls outside integrate: no sensed items, and a crowding space of 0 before the
        // first integration, since the temper is still null.
        return new KnowledgePass(this, handle, lastTemper, now, handle.species(), List.of(),
                handle.bounds().getXsize() * 2.0,
                lastTemper == null ? 0.0F : Crowding.space(handle.bounds().getXsize(),
                        lastTemper.get(Trait.SYMPATHY), lastTemper.get(Trait.NERVOUSNESS)));
    }

    /**
     * Long.MIN_VALUE marks that no alarm pass has run yet; the first pass counts as one elapsed
     * tick.
     */
    private long lastAlarmTick = Long.MIN_VALUE;
    /** The last tick habituation ran. */
    private long lastHabituatedAt = Long.MIN_VALUE;
    /**
     * Positions of unseen actors are always estimated by drift from what was last seen.
     */
    private final PositionEstimator estimator = DriftEstimator.INSTANCE;
    /** Actors noted as rebuffed since the last integration. */
    private final Set<UUID> rebuffed = new HashSet<>();
    /** A staged crowding level pinned to an actor, until the given tick. */
    @Nullable
    private UUID crowdPin;

    private float crowdPinLevel;
    private long crowdPinUntil;
    /** The body of the latest integration; {@code null} before the first. */
    @Nullable
    private AnimalHandle lastHandle;

    /**
     * Run one round of integration with {@link Wants#EAGER}.
     *
     * @param handle the body
     * @param perception the senses
     * @param now the current game tick
     * @param temper the personality
     * @param cornered whether the body is cornered
     */
    public void integrate(AnimalHandle handle, Perception perception, long now, Temper temper, boolean cornered) {
        integrate(handle, perception, now, temper, cornered, Wants.EAGER);
    }

    /**
     * Run one round of integration: route every fresh sense into the representations, the
     * social book, courtship and the faculty modules, then settle relations, alarm and obedience.
     *
     * @param handle The animal handle
     * @param perception What the body senses
     * @param now The game time
     * @param temper The temper
     * @param cornered Whether the body is cornered
     * @param wants The body's drives
     */
    public void integrate(AnimalHandle handle, Perception perception, long now, Temper temper, boolean cornered,
            Wants wants) {
        this.wants = wants;
        // Every integration counts as an edit, as well as meetings and forgets.
        edits++;
        UUID heeding = wants.warnedAt() != null ? wants.warnedAt() : wants.sniffing();
        // settled names the actor heeded last tick only when this tick's heed moved elsewhere or
        // lapsed. The loop below rewards that actor for holding still.
        settled = heedLast != null && !heedLast.equals(heeding) ? heedLast : null;
        heedLast = heeding;
        if (settled != null) {
            MindLog.event(speciesName(handle), handle.faunaId(), settled, "HEED settled", handle.gameTime());
        }
        SpeciesProfile species = handle.species();
        lastSpecies = species;
        lastHandle = handle;
        lastTemper = temper;
        courtship.age(now);
        // Reach is twice the body's width; it is used for reachability, failed searches and
        // occupancy.
        double reach = handle.bounds().getXsize() * 2.0;
        float space = Crowding.space(
                handle.bounds().getXsize(), temper.get(Trait.SYMPATHY), temper.get(Trait.NERVOUSNESS));
        KnowledgePass pass = new KnowledgePass(this, handle, temper, now, species, perception.items(), reach, space);

        Set<UUID> seenNow = new HashSet<>();
        // The settle-in clock starts on the first integration and never restarts.
        if (awakeSince == Long.MIN_VALUE) {
            awakeSince = now;
        }
        // No surprise flinches during the first 100 ticks
        boolean settledIn = now - awakeSince >= KnowTuning.SETTLE_IN_TICKS;
        for (Perception.Seen seen : perception.visible()) {
            Representation was = known.get(seen.body().id());
            // Only an actor that was unknown or out of sight can spring a surprise. Both this flag
            // and the prior knowledge are read before computeIfAbsent and sighted change the
            // record.
            boolean sprung = settledIn && (was == null || !was.visible());
            // How well the actor was located beforehand: the better of its find strength and how
            // close the sighting lands to where it was believed to be.
            float knew = was == null ? 0.0F : Math.max(was.find(now), placed(was, seen.body().position(), now, species));
            Representation rep = known.computeIfAbsent(
                    seen.body().id(),
                    id -> meet(
                            id,
                            seen.body().typeKey(),
                            seen.body().kind().sameSpecies(),
                            species.relationTo(seen.body().kind()),
                            seen.body().position(),
                            now));
            rep.sighted(
                    seen.body().position(),
                    now,
                    seen.score(),
                    seen.body().visualSize(),
                    seen.body().startled(),
                    perception.scanSerial(),
                    seen.body().heldMenace(),
                    seen.body().armorFraction(),
                    seen.body().sneaking(),
                    seen.body().owned(),
                    seen.body().leashHolder(),
                    seen.body().tethered(), seen.body().providedBy(), seen.body().inWater(), seen.body().width(),
                    seen.body().height(), seen.body().playful(), seen.body().leads(), seen.body().answers(),
                    seen.body().pressing());
            rep.seenFleeing(seen.body().fleeing());
            if (sprung) {
                surprised(temper, handle, rep, knew,
                        startle(handle, seen.body().position())
                                * (1.0F - Mth.clamp(rep.word(), 0.0F, 1.0F)));
            }
            seenNow.add(rep.id());
        }
        // Sight is lost for everyone not in this scan. Records created below from sounds or hurts
        // are not marked lost this tick.
        for (Representation rep : known.values()) {
            if (!seenNow.contains(rep.id())) {
                rep.lostSight();
            }
        }
        // A rider is felt at the body's own position
        if (Halter.of(handle).carrying()) {
            for (Representation rep : known.values()) {
                if (Halter.of(handle).riddenBy(rep.id())) {
                    rep.felt(handle.bodyPosition(), now);
                }
            }
        }
        for (HeardSound sound : perception.drainSounds()) {
            pass.stimuli.add(sound);
            Representation rep = sound.sourceId() == null ? null : known.get(sound.sourceId());
            // Only a sound that announces its source creates a record. Other sounds with an
            // unknown or null source become mysteries.
            if (rep == null && sound.announces()) {
                rep = known.computeIfAbsent(
                        sound.sourceId(),
                        id -> meet(
                                id,
                                sound.source().typeKey(),
                                sound.sameSpecies(),
                                species.relationTo(sound.source()),
                                sound.position(),
                                sound.tick()));
            }
            if (rep != null) {
                rep.heard(sound.position(), sound.tick(), perception.strengthOf(handle, sound));
                // A sound about this body also counts as a roar at it.
                if (handle.faunaId().equals(sound.about())) {
                    rep.roaredAt(sound.tick(), perception.strengthOf(handle, sound));
                }
            } else {
                // Sounds with no known source go to the faculties as mysteries
                pass.mysteries.add(sound);
            }
        }
        // Faculties integrate after sights and sounds are folded into the representations, but
        // before this tick's hurts, kindnesses, touches, bucks and witnesses.
        pass.stimuli.addAll(perception.drainPosted());
        for (Faculty faculty : faculties) {
            faculty.integrate(pass);
        }
        for (Hurt hit : perception.drainHurts()) {
            if (!hit.hasAttacker()) {
                // Harm without an attacker only marks the place
                faculty(Places.class).ifPresent(places -> places.mark(
                        hit.position(), TouchSense.severity(hit, handle.maxHealth()), now));
                continue;
            }
            // Self-inflicted harm is ignored.
            if (hit.attackerId().equals(handle.faunaId())) {
                continue;
            }

            Representation struck = known.get(hit.attackerId());
            // Read before computeIfAbsent, so a first-time attacker is unseen with nothing known.
            boolean unseen = struck == null || !struck.visible();
            float knew = struck == null ? 0.0F : struck.find(now);
            Representation rep = known.computeIfAbsent(
                    hit.attackerId(),
                    id -> meet(
                            id,
                            hit.kind().typeKey(),
                            hit.kind().sameSpecies(),
                            species.relationTo(hit.kind()),
                            hit.position(),
                            hit.tick()));
            // The bout is opened before the sparring check below, so the very blow that answers a
            // standing spar ask already counts as play rather than harm.
            if (answersSpar(handle, rep)) {
                PairSession.open(handle.faunaId(), rep.id(), "spar", handle.gameTime());
            }
            if (sparring(handle, hit.attackerId())) {
                // A blow inside a spar bout is play, not harm
                boolean won = courtship.sparred(rep.id(), Courtship.sparTarget(temper));
                if (won) {
                    court(handle, temper, rep, Courtship.Act.SPAR, 1.0F, wants.boredom(),
                            Courtship.asksToPlay(wants.boredom(), temper));
                    PairSession.close(handle.faunaId(), rep.id());
                }
                moment(ExpressionKey.body(won ? ExpressionKey.Body.PLAY_WON : ExpressionKey.Body.PLAY_CAUGHT));
                continue;
            }

            float wound = TouchSense.severity(hit, handle.maxHealth());
            // A stray blow counts only in part
            boolean meant = hit.meantFor(handle.faunaId());
            float kept = meant ? 1.0F : strayKept(rep, hit.markId());
            // A stray blow still marks the body's own spot, with the full wound, as a place of
            // harm.
            if (kept < 1.0F) {
                faculty(Places.class).ifPresent(places -> places.mark(handle.bodyPosition(), wound, now));
            }

            // A stray blow held entirely blameless changes nothing about the striker.
            if (kept <= 0.0F) {
                continue;
            }

            float severity = wound * kept;
            rep.hurtBy(hit.position(), hit.tick(), severity);
            // Only a full, meant blow breaks a territory truce. The break is dated back by the
            // hit's age: game time minus (now minus hit tick).
            if (kept >= 1.0F) {
                PairSession.breakTruce(
                        handle.faunaId(),
                        hit.attackerId(),
                        "territory_contest",
                        handle.gameTime() - (now - hit.tick()));
            }
            // Having been struck, the attacker is known to be reachable.
            noteReachable(hit.attackerId());
            if (unseen && settledIn) {
                surprised(temper, handle, rep, knew, kept);
            }

            // Part of the existing fear turns into anger by the fight share
            float share = fightShare(handle, temper, cornered);
            // Part of the existing fear turns into anger. With fear 0.5, share 0.4 and kept 1, 0.2
            // moves, leaving fear 0.3 and adding severity times 0.4 plus 0.2 to anger.
            float turned = social.of(rep.id()).fear() * share * kept;
            social.fearTo(rep.id(), social.of(rep.id()).fear() - turned);
            social.shaken(
                    rep.id(),
                    Bend.woundFear(
                            severity,
                            share,
                            handle.healthFraction(),
                            KnowTuning.nerveGain(temper.get(Trait.NERVOUSNESS))));
            social.angered(
                    rep.id(),
                    severity * share + turned,
                    contested(handle, rep, hit.kind().sameSpecies()));

            // A housemate's blow in a rank dispute yields the bout instead of betraying trust
            if (kept >= 1.0F
                    && household(handle, rep)
                    && (disputing(handle, rep)
                            || peckingOrderHolds(hit.attackerId(), handle.gameTime()))) {
                yieldBout(handle, temper, rep);
                continue;
            }

            // While courting, even a trivial blow costs at least 0.03, scaled by how much of a
            // stray blow is kept.
            social.betrayed(
                    hit.attackerId(),
                    kept
                            * Math.max(
                                    courting(handle, rep) ? CourtshipTuning.BLOW_LIKE : 0.0F,
                                    SocialBookTuning.betrayalCost(hit.amount(), handle.maxHealth())));
        }
        for (Kindness kindness : perception.drainKindnesses()) {
            Representation rep = known.computeIfAbsent(
                    kindness.sourceId(),
                    id -> meet(
                            id,
                            kindness.kind().typeKey(),
                            kindness.kind().sameSpecies(),
                            species.relationTo(kindness.kind()),
                            kindness.position(),
                            kindness.tick()));
            // A negative share is treated as none.
            float share = Math.max(0.0F, kindness.share());
            boolean courted = courting(handle, rep);
            boolean gift = kindness.delivery() == Delivery.GIFT;
            Ladder.StageDef given = gift ? acts(handle).stageOf(Check.Engagement.GIFT) : null;
            // Courted: a gift looks up the gift stage and anything else looks up the stage fed by
            // that delivery. Not courted: no act at all.
            Check act = !courted ? null
                    : gift ? given == null ? null : given.check() : acts(handle).fedBy(kindness.delivery());
            // A courted creature whose ladder has no matching stage takes the food and pays nothing
            if (courted && act == null) {
                rep.fedBy(kindness.tick());
                continue;
            }
            if (courted) {
                boolean prey = kindness.delivery() == Delivery.PREY;
                // Prey uses the matrix's prey craving, not the kindness's, and the result is
                // weighed against hunger.
                float want = Courtship.beg(prey ? Courtship.preyCraving(Halter.of(handle).tamingMatrix())
                        : kindness.craving(), handle.hungerLevel());
                court(handle, temper, rep, gift ? Courtship.Act.GIFT : prey ? Courtship.Act.PREY : Courtship.Act.MEAL,
                        share * (!gift && !prey ? Math.max(0.0F, kindness.relish()) : 1.0F), want,
                        Courtship.asked(want));
                if (!gift && !prey && courtship.sated(rep.id(), Courtship.Act.MEAL)) {
                    Halter.of(handle).tellSated(rep.id());
                }
            } else if (keeper(handle, rep) && !guest(handle, rep)) {
                boolean prey = kindness.delivery() == Delivery.PREY;
                keep(rep.id(), gift ? Courtship.Act.GIFT : prey ? Courtship.Act.PREY : Courtship.Act.MEAL, share,
                        Courtship.beg(kindness.craving(), handle.hungerLevel()));
            } else {
                // Guests' food is worth more while the owner is at hand; anyone else is paid a
                // flat 0.08 per share.
                float by = guest(handle, rep) ? introduced(handle, rep.id()) : 1.0F;
                social.fed(kindness.sourceId(), SocialBookTuning.KINDNESS_LIKE * share * by, SocialBookTuning.KINDNESS_FEAR_SHARE);
            }
            // Feeding is recorded in every branch, including the courted no-stage branch above.
            rep.fedBy(kindness.tick());
            if (Halter.of(handle).ownedBy(kindness.sourceId())) {
                warmToTamesInSight(handle, temper, rep, share);
            }
        }
        for (Touch touch : perception.drainTouches()) {
            Representation rep = known.computeIfAbsent(
                    touch.sourceId(),
                    id -> meet(
                            id,
                            touch.kind().typeKey(),
                            touch.kind().sameSpecies(),
                            species.relationTo(touch.kind()),
                            touch.position(),
                            touch.tick()));
            TamingMatrix matrix = Halter.of(handle).tamingMatrix();
            boolean courted = courting(handle, rep);
            PairSession bout = PairSession.find(handle.faunaId(), touch.sourceId());
            boolean playing = bout != null && "play".equals(bout.kind());
            // Reads as (courted and playing) or keeper: the touch stage applies to a courter at
            // play or to any player near an owned creature.
            Ladder.StageDef hand = courted && courtship.playing(touch.sourceId())
                    || keeper(handle, rep) ? acts(handle).stageOf(Check.Engagement.TOUCH) : null;
            Valence groom = matrix.act("groom");
            // The first due touch: courted, the stage hands out, and this courter has never been
            // touched.
            boolean firstDue = courted && Courtship.handOut(hand)
                    && !courtship.touched(touch.sourceId());
            Courtship.TouchFace face = switch (touch.hand()) {
                case STROKE ->
                    // A courted creature declines petting until it has been touched once
                    (courted && !courtship.touched(touch.sourceId()))
                            ? Courtship.TouchFace.DECLINE
                            : Courtship.petFace(
                                    groom,
                                    rep.relation().type() == RelationType.PACK);
                case HELD_OUT ->
                    courtship.touched(touch.sourceId())
                            ? Courtship.TouchFace.HOLDING
                            : Courtship.faceOf(groom, hand, touch.fits(), touch.heldTicks(), false);
                case CLICK ->
                    Courtship.faceOf(groom, hand, touch.fits(), touch.heldTicks(), playing);
            };
            // The first due touch on a click is held rather than checked
            if (touch.hand() == Touch.Hand.CLICK && firstDue && face == Courtship.TouchFace.CHECK) {
                face = Courtship.TouchFace.HOLDING;
            }
            if (touch.hand() == Touch.Hand.STROKE && face == Courtship.TouchFace.CHECK && keeper(handle, rep)) {
                moment(ExpressionKey.body(ExpressionKey.Body.TOUCH_ACCEPT));
            }
            switch (face) {
                case INTRUSION -> {
                    // An unwelcome touch spikes the toucher's manner
                    float pressure = Manner.spiked(rep.attribution(), CourtshipTuning.TOUCH_PRESS);
                    rep.updateManner(pressure, Manner.of(
                            pressure, rep.armament(), rep.armorFraction(), rep.sneakingSeen()));
                    moment(ExpressionKey.body(ExpressionKey.Body.TOUCH_REBUFF));
                }
                case DECLINE -> moment(ExpressionKey.body(ExpressionKey.Body.TOUCH_DECLINE));
                case CHECK -> {
                    if (keeper(handle, rep)) {
                        keep(rep.id(), Courtship.Act.TOUCH, 1.0F, wants.company());
                    } else {
                        court(handle, temper, rep, Courtship.Act.TOUCH, 1.0F, wants.company(),
                                Courtship.asked(wants.company()));
                    }
                    // A stroke never marks the courter as touched, so strokes keep being declined
                    // until a click or held-out touch passes its check.
                    if (courted && touch.hand() != Touch.Hand.STROKE) {
                        courtship.touch(rep.id());
                    }
                }
                case CATCH -> {
                    boolean tag = courted && courtship.playing(touch.sourceId())
                            && acts(handle).recognises(Check.Engagement.TAG);
                    // A catch counts toward the tag target only for a courter at play whose ladder
                    // knows tag.
                    boolean won = tag && courtship.caught(touch.sourceId(), Courtship.catchTarget(temper));
                    if (won) {
                        court(handle, temper, rep, Courtship.Act.TAG, 1.0F, wants.boredom(),
                                Courtship.asksToPlay(wants.boredom(), temper));
                    }
                    moment(ExpressionKey.body(
                            won ? ExpressionKey.Body.PLAY_WON : ExpressionKey.Body.PLAY_CAUGHT));
                }
                default -> {
                }
            }
        }
        boolean rideable = Halter.of(handle).rideable();
        for (Buck buck : perception.drainBucks()) {
            // Not a courtship mount: a survived buck is ignored, and an owned creature throws only
            // a rider who is not its owner.
            if (!courtship.atMount(buck.riderId(), rideable)) {
                // An owned creature throws a rider who is not its owner
                if (!buck.survived() && Halter.of(handle).ownerId() != null
                        && !Halter.of(handle).ownedBy(buck.riderId())) {
                    moment(ExpressionKey.body(ExpressionKey.Body.MOUNT_THROWN));
                    Halter.of(handle).throwRider();
                }
                continue;
            }

            if (buck.survived()) {
                courtship.bucked(
                        buck.riderId(),
                        Courtship.buckTarget(temper),
                        rideable,
                        ceremony(handle));
            } else {
                moment(ExpressionKey.body(ExpressionKey.Body.MOUNT_THROWN));
                Halter.of(handle).throwRider();
            }
        }
        for (Witness seen : perception.drainWitnesses()) {
            // Needs a distinct attacker other than this body; self-harm is skipped.
            if (!seen.hasAttacker()
                    || seen.attackerId().equals(handle.faunaId())
                    || seen.attackerId().equals(seen.victimId())) {
                continue;
            }
            // Defence credit is paid before side-taking and before the striker answers for harming
            // a friend.
            defended(handle, temper, seen);
            Representation victim = known.get(seen.victimId());
            Representation striker = known.get(seen.attackerId());
            if (striker != null && victim != null && Bend.isNegative(victim.relation().type())) {
                striker.sawDefend();
                if (household(handle, striker)) {
                    // A housemate who strikes a hostile actor earns 0.08 warmth per unit of
                    // severity, capped at the pack line.
                    social.warm(striker.id(), 0.08F * Mth.clamp(seen.severity(), 0.0F, 1.0F),
                            Bend.packLine(standing(striker), Courtship.comfort(temper)));
                    social.habituate(striker.id());
                }
            }
            takeSide(handle, seen, victim);
            // Strikes inside a spar are not held against the striker
            PairSession fight = PairSession.find(seen.victimId(), seen.attackerId());
            if (caresAbout(seen.victimId()) && (fight == null || !"spar".equals(fight.kind()))) {
                Representation rep = known.computeIfAbsent(
                        seen.attackerId(),
                        id -> meet(
                                id,
                                seen.attackerKind().typeKey(),
                                seen.attackerKind().sameSpecies(),
                                species.relationTo(seen.attackerKind()),
                                seen.position(),
                                seen.tick()));
                // A stray strike on a friend angers only by the share kept against the striker; a
                // meant one bends the relation outright.
                if (!seen.meant()) {
                    social.angered(
                            rep.id(),
                            seen.severity() * strayKept(rep, seen.markId()),
                            contested(handle, rep, seen.attackerKind().sameSpecies()));
                } else {
                    bend(rep, Bend.defendingFriend(rep.relation(), seen.severity(), seen.attackerKind().sameSpecies()));
                }
            }
        }
        Urges.integrate(this, handle, perception);
        Vec3 position = handle.bodyPosition();
        for (Representation rep : known.values()) {
            // A visible actor within reach is marked reachable; the search-failure check below
            // applies only to the unseen.
            if (rep.visible()) {
                if (rep.lastKnownPos().distanceToSqr(position) <= reach * reach) {
                    rep.canReach();
                }
                continue;
            }
            // An unseen actor estimated within reach but not found: the search failed
            if (rep.age(now) < 80L
                    || !(estimate(rep, now, species).distanceToSqr(position) <= reach * reach)) {
                continue;
            }
            rep.searchFailed(now);
        }
        // The first integration counts as one elapsed tick
        long elapsed = lastAlarmTick == Long.MIN_VALUE ? 1L : Math.max(0L, now - lastAlarmTick);
        lastAlarmTick = now;
        // Habituation, warming and company keeping run on the first pass and then every 1200
        // ticks.
        boolean habituateDue = lastHabituatedAt == Long.MIN_VALUE || now - lastHabituatedAt >= SocialBookTuning.HABITUATE_PERIOD_TICKS;
        if (habituateDue) {
            lastHabituatedAt = now;
        }

        float sightRadius = handle.senses().sightRadius();
        double retention = KnowTuning.alarmRetentionPerTick(temper.get(Trait.NERVOUSNESS));
        // Kin nearby and sympathy raise the exponent on fear retention, so fear fades faster among
        // kin.
        double fearRetention = Math.pow(
                retention,
                Courage.calm(Courage.lift(temper.get(Trait.SYMPATHY), Courage.kinNear(all(), handle.bodyPosition()))));
        double angerRetention = KnowTuning.angerRetentionPerTick(temper.get(Trait.AGGRESSION));
        double pressRetention = MannerTuning.pressRetentionPerTick(temper.get(Trait.NERVOUSNESS));
        // Quarry is visible prey that is neither leashed nor tethered.
        boolean quarry = known.values().stream()
                .anyMatch(r -> r.visible() && r.relation().type() == RelationType.EATS
                        && r.leashHolder() == null && !r.tethered());
        float caged = fearOfPlace(handle);
        // The owner's bond calms the fear of confinement
        float calmed = Halter.of(handle).ownerId() == null ? 1.0F : 1.0F - ownerBond(handle);

        for (Representation rep : known.values()) {
            if (rep.visible()) {
                social.saw(rep.id(), now);
            }

            Vec3 believed = estimate(rep, now, species);
            double gap = believed.distanceTo(position);
            boolean ridden = Halter.of(handle).riddenBy(rep.id());
            // Led, tethered or ridden actors do not approach by their own will
            boolean led = rep.leashHolder() != null || rep.tethered() || ridden;
            float rate = rep.visible() && !led
                    ? Manner.closingRate(believed, rep.lastVelocity(), position)
                    : 0.0F;
            float approach = Manner.closing(rate);
            float retreat = Manner.opening(rate);
            float armed = rep.armament() * (1.0F - rep.defending());
            float carriage = Manner.carriage(armed, rep.armorFraction());
            // The actor the body is itself approaching adds no crowding.
            float pressure = Manner.advance(
                    rep.attribution(),
                    approach,
                    retreat,
                    rep.id().equals(wants.approaching())
                            ? 0.0F
                            : Crowding.within(gap, space),
                    Manner.hold(
                            courting(handle, rep) ? 0.0F : Manner.occupancy(gap, reach),
                            carriage),
                    pressRetention,
                    elapsed);
            // Read before updateManner, so rising is the change from last tick's attribution.
            float rising = pressure - rep.attribution();
            rep.updateManner(pressure, Manner.of(pressure, armed, rep.armorFraction(), rep.sneakingSeen()));
            boolean closing = rising > 0.0F || approach > 0.0F;
            boolean warned = rep.id().equals(wants.warnedAt());
            float respect = (float) Crowding.solicitStandoff(
                    space,
                    sightRadius,
                    Crowding.guardedness(
                            temper.get(Trait.SYMPATHY), temper.get(Trait.NERVOUSNESS)),
                    Crowding.trust(social.of(rep.id()).like(), rep.alarm()));
            rep.noteLine(
                    gap,
                    respect,
                    Crowding.band(handle.bounds().getXsize()),
                    closing,
                    rep.manner() > CourtshipTuning.CALM_MANNER);
            // Careful means visible, a gentle manner, and either not closing or sneaking in while
            // still outside the respect line.
            boolean careful = rep.visible()
                    && rep.manner() <= CourtshipTuning.CALM_MANNER
                    && (!closing || rep.sneakingSeen() && gap >= respect);
            if (courting(handle, rep) && careful && (closing || warned)) {
                if (courtship.approached(rep.id(), elapsed)
                        && acts(handle).recognises(Check.Engagement.APPROACH)) {
                    // A nervous creature values a careful approach less while it is still closing
                    float nerve = temper.get(Trait.NERVOUSNESS);
                    court(
                            handle,
                            temper,
                            rep,
                            Courtship.Act.HEED,
                            Math.max(closing ? 1.0F - nerve : nerve, CourtshipTuning.HEED_FLOOR),
                            1.0F,
                            true);
                }
            } else if (courting(handle, rep) && closing && warned) {
                // Closing in despite a warning costs like
                social.courted(
                        rep.id(), -Math.max(0.0F, rising) * CourtshipTuning.PUSH_LIKE * (1.0F - rep.offering()), 0.0F);
                // Clearing the heed stops this actor from counting as settled next tick, so
                // pushing past a warning is not then rewarded for standing still.
                heedLast = null;
            } else if (courting(handle, rep)
                    && rep.id().equals(settled)
                    && rising <= 0.0F
                    && approach <= 0.0F
                    && rep.visible()
                    && wants.want() != Wants.Want.THREATENED
                    && acts(handle).recognises(Check.Engagement.APPROACH)) {
                // Standing still once the creature stops heeding them is rewarded
                court(handle, temper, rep, Courtship.Act.HEED, 1.0F, 1.0F, true);
            }

            rep.updateCrowding(Math.max(
                    Crowding.press(gap, space, rep.manner(), rep.find(now)), stagedCrowd(rep.id(), now)));
            rep.updateOffering(offering(rep, Halter.of(handle).tamingMatrix(), species, handle.hungerLevel()));
            // Neither the owner nor housemates are pressed here.
            if (!Halter.of(handle).ownedBy(rep.id()) && !household(handle, rep)) {
                boolean pushing = warned
                        && closing
                        && !careful
                        && Bend.isNegative(rep.relation().type());
                boolean lingering = warned
                        && !closing
                        && rep.pressedIn()
                        && Bend.isNegative(rep.relation().type());
                // Pushing past a warning presses by manner or distance; lingering by manner or
                // crowding. Either is reduced by the offering.
                float press = pushing
                        ? Math.max(Manner.pressureFactor(rep.manner()),
                            Crowding.within(gap, rep.sneakingSeen() ? respect : space))
                                * (1.0F - rep.offering())
                        : lingering
                        ? Math.max(Manner.pressureFactor(rep.manner()), rep.crowding())
                                * (1.0F - rep.offering())
                        : Manner.pressureFactor(rep.manner());
                // An owner's word of 1 removes the pressure entirely.
                press *= 1.0F - Mth.clamp(rep.word(), 0.0F, 1.0F);
                pressed(
                        handle,
                        temper,
                        rep,
                        press,
                        pushing || lingering ? rep.heat() : social.of(rep.id()).anger(),
                        cornered,
                        rep.sameSpecies() || rep.challengedWithin(now),
                        elapsed);
            }

            // A rebuff noted since the last pass presses same-species actors by their crowding, as
            // ritual anger.
            if (rebuffed.contains(rep.id()) && rep.sameSpecies() && !Halter.of(handle).ownedBy(rep.id())) {
                pressed(handle, temper, rep, rep.crowding(), social.of(rep.id()).anger(), cornered, true, elapsed);
            }
            // A trapped creature is pressed by visible strangers
            if (trapped(handle) && rep.visible()) {
                float stranger = 1.0F - Mth.clamp(goodwill(rep), 0.0F, 1.0F);
                pressed(handle, temper, rep, caged * stranger * calmed, social.of(rep.id()).anger(), cornered, false, elapsed);
                // With no owner and a full stranger, 1200 elapsed ticks sour like by 0.1.
                social.soured(rep.id(), KnowTuning.TRAPPED_SOUR_PER_TICK * calmed * stranger * elapsed);
                if (rep.isPlayer() && walledIn(handle)) {
                    Halter.of(handle).tellTrapped(rep.id());
                }
            }

            // Retention is raised to the elapsed ticks, so a long gap decays fear and anger as
            // much as that many single ticks.
            feel(
                    handle,
                    temper,
                    rep,
                    cornered,
                    Math.pow(fearRetention, elapsed),
                    Math.pow(angerRetention, elapsed));
            // Captured before this tick's bend and wear. underlying feeds the projection and pack
            // lines, and answered lets the log report a changed relation.
            Relation underlying = standing(rep);
            RelationType answered = rep.relation().type();
            // True when the social book moves the standing away from the species relation; quiet()
            // then does not run for this actor.
            boolean rowHolds = !underlying.equals(rep.staticRelation());
            boolean wasPack = rep.relation().type() == RelationType.PACK;
            if (Bend.isNegative(rep.relation().type())) {
                // A negative relation is pulled to the standing before the projection reads it.
                rep.bendTo(underlying);
            }

            Relation worn = Bend.toyedWith(
                    underlying,
                    Bend.projection(
                            underlying,
                            rep.relation(),
                            social.of(rep.id()).like(),
                            reserve(handle, temper, rep)),
                    wants,
                    handle.hungerLevel());
            Relation shown = rep.isPlayer() && handle.peacefulWorld()
                    ? Bend.peaceful(worn)
                    : worn;
            wear(rep, shown);
            social.holdBand(rep.id(), worn);

            SocialBook.Opinion row = social.of(rep.id());
            if (rep.relation().type() != answered && courting(handle, rep)) {
                TameLog.turned(
                        speciesName(handle),
                        handle.faunaId(),
                        rep.id(),
                        answered.name(),
                        rep.relation().type().name(),
                        row.like(),
                        row.fear(),
                        row.anger(),
                        rep.manner(),
                        handle.gameTime());
            }

            boolean hostile = Bend.isNegative(rep.relation().type());
            // In a peaceful world a player's anger is carried as fear
            boolean peacefulPerson = rep.isPlayer() && handle.peacefulWorld();
            if (hostile) {
                // A hostile relation's intensity tracks the stronger of fear and anger.
                rep.bendTo(new Relation(rep.relation().type(), Math.max(row.fear(), row.anger())));
            }

            rep.feel(
                    hostile ? (peacefulPerson ? Math.max(row.fear(), row.anger()) : row.fear()) : 0.0F,
                    hostile && !peacefulPerson ? row.anger() : 0.0F,
                    row.ritual(),
                    Math.max(row.anger() - restedAnger, 0.0F));
            if (!rowHolds) {
                rep.quiet(Bend.unanswered(
                        rep.relation(),
                        rep.answers(),
                        rep.pressing(),
                        WorldRules.strangerShare()));
            }
            // Toleration reaching an UNCOMFORTABLE or IGNORES relation voices rung 0 of the
            // courtship.
            if (courting(handle, rep)
                    && courtship.tolerated(rep.id(), Bend.tolerates(underlying, social.of(rep.id()).like()))
                    && (rep.relation().type() == RelationType.UNCOMFORTABLE
                            || rep.relation().type() == RelationType.IGNORES)) {
                moment(ExpressionKey.body(ExpressionKey.Body.COURTSHIP_RUNG));
                Halter.of(handle).tellCourter(rep.id(), 0, Courtship.length(Halter.of(handle).rideable()));
            }
            // Becoming pack this tick marks the pair as settled for play.
            if (!wasPack && rep.relation().type() == RelationType.PACK) {
                PairSession.noteSettled(handle.faunaId(), rep.id(), "play", handle.gameTime());
            }
            boolean wooed = courting(handle, rep);
            if (wooed) {
                courtship.observe(
                        rep.id(),
                        rep.relation().type() == RelationType.PACK,
                        social.of(rep.id()).familiarity(),
                        Courtship.familiarityLine(temper),
                        Halter.of(handle).rideable(),
                        ceremony(handle));
            }

            rep.ask(
                    wooed
                            ? courtship.guide(
                                    rep.id(),
                                    acts(handle),
                                    wants,
                                    handle.hungerLevel(),
                                    warned && Bend.isNegative(underlying.type())
                                            ? underlying.intensity()
                                            : 0.0F,
                                    temper,
                                    Halter.of(handle).rideable(),
                                    rep.visible() && gap <= CourtshipTuning.ASK_TELL_RANGE,
                                    ceremony(handle),
                                    quarry,
                                    holdsOff(handle, rep))
                            : null);
            if (rep.isPlayer() && MindLog.on()) {
                SocialBook.Opinion seen = social.of(rep.id());
                MindLog.standing(
                        speciesName(handle),
                        handle.faunaId(),
                        rep.id(),
                        rep.relation().type()
                                + (warned ? " warned" : "")
                                + (rep.tooClose() ? " close" : "")
                                + (rep.pressedIn() ? " in" : "")
                                + (rep.atLine() ? " line" : "")
                                + (closing ? " closing" : retreat > 0.0F ? " opening" : " still")
                                + " ask=" + (rep.asked() == null ? "-" : rep.asked().id())
                                + " want=" + wants.want(),
                        String.format("gap=%.1f line=%.1f manner=%.2f press=%.2f crowd=%.2f fear=%.2f anger=%.2f heat=%.2f like=%.2f fam=%.2f alarm=%.2f word=%.2f",
                                gap,
                                respect,
                                rep.manner(),
                                rep.attribution(),
                                rep.crowding(),
                                seen.fear(),
                                seen.anger(),
                                rep.heat(),
                                seen.like(),
                                seen.familiarity(),
                                rep.alarm(),
                                rep.word()),
                        handle.gameTime());
            }
            // Only players can carry the owner's word.
            float word = rep.isPlayer() ? ownersWord(handle, rep, now) : 0.0F;
            // A player is vouched for by nearby actors or by the owner's word, whichever is higher
            float vouch = rep.isPlayer()
                    ? Math.max(
                            Vouch.forPerson(
                                    estimate(rep, now, handle.species()),
                                    known.values(),
                                    r -> estimate(r, now, handle.species()),
                                    temper.get(Trait.SYMPATHY)),
                            word)
                    : 0.0F;
            rep.notePersonVouchedFor(vouch);
            rep.noteOwnersWord(word);
            float spike = Alarm.spike(
                    rep.relation().type(),
                    rep.relation().intensity(),
                    rep.find(now),
                    gap, sightRadius, rep.manner(), Vouch.shade(rep.offering(), vouch));
            // Alarm decays with fear retention; defending and presence decay with the plain alarm
            // retention.
            rep.updateAlarm(spike, elapsed, fearRetention);
            rep.coolDefending(elapsed, retention);
            rep.updatePresence(rep.find(now), elapsed, retention);

            // Calm company near a courter pays a little like and familiarity each tick
            boolean company = courting(handle, rep)
                    && calm(rep)
                    && !walledIn(handle)
                    && (rep.visible() || gap <= CourtshipTuning.COMPANY_RING);
            if (company) {
                introduce(rep);
                SocialBook.Opinion opinion = social.of(rep.id());
                Courtship.Pay pay = Courtship.company(
                        elapsed / CourtshipTuning.MINUTE_TICKS,
                        wants.want() == Wants.Want.RESTLESS && gap <= CourtshipTuning.COMPANY_RING,
                        temper,
                        opinion.fear(),
                        opinion,
                        Bend.packLine(underlying));
                social.courted(rep.id(), pay.like(), pay.familiarity());
                if (habituateDue && pay.familiarity() > 0.0F) {
                    moment(ExpressionKey.body(ExpressionKey.Body.TOUCH_ACCEPT));
                }
            }

            // Walking or resting together with a courter
            if (courting(handle, rep)) {
                // Asleep or tired counts as resting together; otherwise as walking.
                Courtship.Act together = handle.asleep() || wants.want() == Wants.Want.TIRED
                        ? Courtship.Act.REST
                        : Courtship.Act.WALK;
                if (acts(handle).recognises(together == Courtship.Act.REST
                        ? Check.Engagement.REST
                        : Check.Engagement.WALK)) {
                    Courtship.Kept kept = courtship.together(
                            rep.id(),
                            together,
                            calm(rep) && gap <= CourtshipTuning.COMPANY_RING,
                            handle.currentMode() == MoveMode.AIR,
                            elapsed);
                    // Paid only for ticks kept, in 1200-tick units; answers decides whether this
                    // pass closes the act.
                    if (kept.ticks() > 0) {
                        court(handle, temper, rep, together, kept.ticks() / CourtshipTuning.MINUTE_TICKS, 0.0F,
                                false, kept.answers());
                    }
                }
            }

            // Everything below needs the actor in sight.
            if (!rep.visible()) {
                continue;
            }

            // Actors already paid company this pass are not also habituated.
            if (habituateDue && !company && !walledIn(handle)) {
                social.habituate(rep.id());
            }
            // Only the owner is kept for company, resting within 8 blocks and walking together.
            if (habituateDue && keeper(handle, rep) && !guest(handle, rep) && calm(rep) && gap <= CourtshipTuning.COMPANY_RING) {
                keep(rep.id(), Courtship.Act.COMPANY, 1.0F, 0.0F);
                if (handle.asleep() && gap <= CourtshipTuning.REST_RING) {
                    keep(rep.id(), Courtship.Act.REST, 1.0F, 0.0F);
                }
                if (rep.lastVelocity().horizontalDistance() > KnowTuning.WALKING_PACE
                        && handle.velocity().horizontalDistance() > KnowTuning.WALKING_PACE) {
                    keep(rep.id(), Courtship.Act.WALK, 1.0F, 0.0F);
                }
            }

            // Peaceful shared ground warms housemates, vouched-for players and kin
            boolean peaceful = habituateDue && PairSession.find(handle.faunaId(), rep.id()) == null;
            if (peaceful && household(handle, rep)) {
                social.warm(
                        rep.id(),
                        householdWarmth(handle, temper, rep),
                        Bend.packLine(underlying, Courtship.comfort(temper)));
            } else if (peaceful && rep.word() > 0.0F) {
                float paid = householdWarmth(handle, temper, rep)
                        * obedience.away()
                        * Mth.clamp(social.of(rep.id()).familiarity() / 0.1F, 0.0F, 1.0F)
                        * (1.0F - Mth.clamp(rep.heat(), 0.0F, 1.0F));
                social.warm(rep.id(), paid, Bend.ignoreLine(underlying, Courtship.comfort(temper)));
                MindLog.event(speciesName(handle), handle.faunaId(), rep.id(),
                        String.format("WARM %.3f like=%.2f word=%.2f", paid, social.of(rep.id()).like(), rep.word()),
                        handle.gameTime());
            } else if (peaceful && companyKeeps(handle, rep, underlying)) {
                social.warm(rep.id(), 0.025F, Bend.packLine(underlying.intensity()));
            }

            // Playing together, or sharing a toy, warms a non-player actor
            if (habituateDue && !rep.isPlayer() && rep.answers() && (playingWith(handle, rep) || sharesToy(handle, rep))) {
                social.warm(rep.id(), SocialBookTuning.PLAY_LIKE_PER_PERIOD,
                        Bend.packLine(underlying, household(handle, rep) ? Courtship.comfort(temper) : 0.0F));
                social.habituate(rep.id());
            }
        }

        // Faculties settle after every actor is updated this pass.
        for (Faculty faculty : faculties) {
            faculty.settle(pass);
        }
        // Provisions read this pass's manners; rebuffs are consumed here so they act for one pass
        // only.
        provisions(handle, space, now);
        rebuffed.clear();
        social.age(now, Halter.of(handle).ownerId());
        forgiveOwner(handle, now);

        UUID ownerId = Halter.of(handle).ownerId();
        Representation ownerRep = ownerId == null ? null : known.get(ownerId);
        float worstAlarm = 0.0F;
        float fright = 0.0F;
        // Anger starts from the body's annoyance and takes the strongest found heat.
        float anger = wants.annoyance();
        for (Representation rep : known.values()) {
            worstAlarm = Math.max(worstAlarm, rep.alarm());
            // Fright sums over everyone and is clamped to 1 before reaching compliance.
            fright += rep.alarm() * rep.fearShare();
            anger = Math.max(anger, rep.heat() * rep.find(now));
        }
        Relation ownerRelation = ownerRep == null ? null : ownerRep.relation();
        estranged = ownerRelation != null && Bend.isNegative(ownerRelation.type());
        // Estrangement is the owner relation's intensity only while that relation is negative.
        estrangement = estranged ? ownerRelation.intensity() : 0.0F;
        float aggression = temper.get(Trait.AGGRESSION);
        float steadied = courage(handle, temper);
        obedience.integrate(
                now,
                ownerId == null ? 0.0F : social.of(ownerId).bond(),
                1.0F - temper.get(Trait.NERVOUSNESS),
                temper.get(Trait.SYMPATHY),
                temper.get(Trait.BRAVERY),
                ownerRep == null ? 0.0F : ownerRep.find(now),
                worstAlarm,
                // The danger at the owner's last known position
                ownerRep == null
                        ? 0.0F
                        : faculty(Places.class)
                                .map(p -> p.dangerAt(ownerRep.lastKnownPos(), now))
                                .orElse(0.0F),
                Compliance.temper(
                        handle.hungerLevel(), handle.fatigueLevel(), wants.boredom(),
                        Mth.clamp(fright, 0.0F, 1.0F), anger,
                        BidShape.threshold(aggression, 0.3F, 0.7F),
                        BidShape.threshold(1.0F - steadied, 0.25F, SurvivalTuning.THREAT_THETA_BOLD),
                        BidShape.threshold(aggression, 0.2F, 0.7F)),
                estranged,
                estrangement);
        // Forgetting runs before eviction, so eviction only trims what forgetting left.
        forget(now, species.social().forgetTicks());
        evict(now, species.social().trackerCapacity());
    }

    /**
     * Create the representation of a newly met actor. Unless the actor is prey, its type's
     * lean in the social book shades the species relation; a held band or the standing then
     * sets the starting relation.
     *
     * @param id who was met
     * @param typeKey the actor's type key
     * @param sameSpecies whether it is the same species
     * @param speciesWord the species relation
     * @param position the position
     * @param now the tick
     * @return the representation
     */
    Representation meet(
            UUID id, String typeKey, boolean sameSpecies, Relation speciesWord, Vec3 position, long now) {
        // Meeting counts as being seen, which dates the book row.
        social.saw(id, now);
        Relation staticRelation = speciesWord;
        // Prey and actors without a type key skip the type's lean.
        if (speciesWord.type() != RelationType.EATS && typeKey != null) {
            social.kind(id, typeKey);
            staticRelation = Bend.kindWord(
                    speciesWord, social.lean(typeKey, id));
        }
        // The static and live relations start out identical.
        Representation rep =
                new Representation(id, typeKey, sameSpecies, staticRelation, staticRelation, position, now);
        introduceAtMeeting(rep);
        Relation band = social.band(id);
        // A band held from an earlier meeting wins over the standing.
        rep.bendTo(band != null ? band : standing(rep));
        return rep;
    }

    /**
     * Introduce an actor at the first meeting when its species relation is negative.
     *
     * @param rep the record being opened
     */
    private void introduceAtMeeting(Representation rep) {
        Relation speciesWord = rep.staticRelation();
        if (Bend.isNegative(speciesWord.type())) {
            introduce(rep);
        }
    }

    /**
     * When the owner feeds the creature, visible housemates and vouched-for actors held at a
     * negative, non-pack relation warm a little.
     *
     * @param handle the body
     * @param temper the temper
     * @param feeder the owner who fed
     * @param share the share of the kindness
     */
    private void warmToTamesInSight(AnimalHandle handle, Temper temper, Representation feeder, float share) {
        float reserve = Courtship.comfort(temper);
        for (Representation other : known.values()) {
            boolean tame = household(handle, other);
            // Only visible housemates or actors with a word above zero, never the feeder.
            if (other != feeder && other.visible() && (tame || !(other.word() <= 0.0F))) {
                Relation base = standing(other);
                // Only those still held negative and not yet pack warm, up to the pack or ignore
                // line.
                if (Bend.isNegative(base.type()) && other.relation().type() != RelationType.PACK) {
                    social.warm(
                            other.id(),
                            0.08F * share,
                            tame ? Bend.packLine(base, reserve) : Bend.ignoreLine(base, reserve));
                }
            }
        }
    }

    /**
     * Whether anger toward an actor is ritual: same species without an owner, a housemate, or
     * a species rival.
     *
     * @param rep the record of the actor
     * @return whether it is contested
     */
    private static boolean contested(AnimalHandle handle, Representation rep, boolean sameSpecies) {
        // Ritual anger: unowned kin, any housemate, or a species rival.
        return (sameSpecies && Halter.of(handle).ownerId() == null)
                || household(handle, rep)
                || rep.staticRelation().type() == RelationType.RIVAL;
    }

    /**
     * Whether an owned actor shares the household of an owned creature.
     *
     * @param rep the record of the actor
     * @return whether it is a housemate
     */
    public static boolean household(AnimalHandle handle, Representation rep) {
        // Any owned actor counts as a housemate while this creature has an owner; the two owners
        // are not compared.
        return rep.owned() && Halter.of(handle).ownerId() != null;
    }

    /**
     * Whether the creature is in a play session with the actor.
     *
     * @param rep the record of the actor
     * @return whether they are playing
     */
    private static boolean playingWith(AnimalHandle handle, Representation rep) {
        PairSession bout = PairSession.find(handle.faunaId(), rep.id());
        return bout != null && "play".equals(bout.kind());
    }

    /**
     * Whether the creature and the actor both play with the same toy.
     *
     * @param rep the record of the actor
     * @return whether they share a toy
     */
    private boolean sharesToy(AnimalHandle handle, Representation rep) {
        for (Representation toy : known.values()) {
            // A toy is a non-player that does not answer back; both must play with it.
            if (!toy.answers() && !toy.isPlayer()
                    && playingWith(handle, toy) && playingWith(rep.id(), toy.id())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether two actors are in a play session.
     *
     * @param animal The animal
     * @param toy The toy
     * @return whether playing
     */
    private static boolean playingWith(UUID animal, UUID toy) {
        PairSession bout = PairSession.find(animal, toy);
        return bout != null && "play".equals(bout.kind());
    }

    /**
     * The creature looked at an actor: introduce and habituate.
     *
     * @param rep the record of the actor
     */
    public void lookedAt(Representation rep) {
        introduce(rep);
        social.habituate(rep.id());
    }

    /**
     * Call the creature off an actor: close their session, remember the call and bend the relation.
     *
     * @param handle the body
     * @param rep the record of the actor
     * @param word how strongly the call holds
     */
    public void callOff(AnimalHandle handle, Representation rep, float word) {
        PairSession.close(handle.faunaId(), rep.id());
        toldOff.add(rep.id());
        bend(rep, Bend.calledOff(rep.relation(), word));
    }

    /**
     * Whether the creature was called off this actor.
     *
     * @param id the actor
     * @return whether it was told off
     */
    public boolean toldOff(UUID id) {
        return toldOff.contains(id);
    }

    /**
     * Whether the owner is within {@code senses} blocks.
     *
     * @param senses the range
     * @return whether the owner is around
     */
    public static boolean ownerAround(AnimalHandle handle, double senses) {
        Vec3 owner = Halter.of(handle).ownerPosition();
        return owner != null && owner.distanceTo(handle.bodyPosition()) <= senses;
    }

    /**
     * When the owner strikes someone outside the household and the creature is not ordered to
     * stay, a strong enough bond turns the creature on the victim too.
     *
     * @param handle the body
     * @param seen The witnessed strike
     * @param victim The struck, or null if unknown
     */
    private void takeSide(AnimalHandle handle, Witness seen, @Nullable Representation victim) {
        if (victim != null && Halter.of(handle).ownedBy(seen.attackerId()) && !household(handle, victim)
                && Halter.of(handle).order() != Order.STAY) {
            SocialBook.Opinion pair = social.of(seen.attackerId());
            // A bond level below 6 leaves the victim alone.
            if (SocialBookTuning.bondLevel(pair.bond()) < SocialBookTuning.SIDE_LEVEL) {
                return;
            }

            // The urging holds at least 0.6, however low obedience is.
            bend(victim, Bend.urgedOn(victim.relation(), Math.max(obedience.share(), ObedienceTuning.WORD_FLOOR),
                    victim.sameSpecies()));
            noteUrged(handle.gameTime());
        }
    }

    /**
     * Call the creature off every housemate or vouched-for actor it is fighting or disputing with.
     *
     * @param handle the body
     */
    public void standDown(AnimalHandle handle) {
        // Iterates a snapshot of the records.
        for (Representation rep : List.copyOf(known.values())) {
            if (!household(handle, rep) && rep.word() <= 0.0F) {
                continue;
            }

            PairSession bout = PairSession.find(handle.faunaId(), rep.id());
            boolean disputing = bout != null && "territory_contest".equals(bout.kind());
            if (!disputing && !Bend.isFighting(rep.relation().type())) {
                continue;
            }

            callOff(handle, rep, obedience.listens());
        }
    }

    /**
     * Whether peaceful company with non-player kin keeps warming it: liked kin always, others
     * only while the species' bond cap is not yet reached.
     *
     * @param handle The animal handle
     * @param rep The rep
     * @param underlying The underlying relation
     * @return whether the company keeps
     */
    private boolean companyKeeps(AnimalHandle handle, Representation rep, Relation underlying) {
        if (!rep.sameSpecies() || rep.isPlayer()) {
            return false;
        }

        if (Bend.isPressable(underlying.type())) {
            return false;
        }

        // Liked at 0.5 or more always keeps warming.
        float line = SocialBookTuning.FRIEND_LINE;
        if (social.of(rep.id()).like() >= line) {
            return true;
        }

        int cap = handle.species().social().bonds();
        // A cap of zero or less means kin bonds are unlimited.
        return cap <= 0 || kithHeld(line) < cap;
    }

    /**
     * How many known actors are liked at least {@code floor}.
     *
     * @param floor The floor
     * @return the count
     */
    private int kithHeld(float floor) {
        int held = 0;
        for (Representation rep : known.values()) {
            if (social.of(rep.id()).like() >= floor) {
                held++;
            }
        }

        return held;
    }

    /**
     * Bend a relation and set the social book's fear and anger to match it.
     */
    void bend(Representation rep, Relation bent) {
        // An unchanged relation leaves the book's fear and anger untouched.
        if (bent.equals(rep.relation())) {
            return;
        }

        rep.bendTo(bent);
        // Fear and anger are overwritten to match the bent relation, so the one the new type does
        // not carry is zeroed.
        social.fearTo(rep.id(), bent.type() == RelationType.AFRAID ? bent.intensity() : 0.0F);
        social.angerTo(
                rep.id(), Bend.isFighting(bent.type()) ? bent.intensity() : 0.0F, bent.type() == RelationType.RIVAL);
    }

    /**
     * Wear a relation without touching the social book.
     */
    private void wear(Representation rep, Relation worn) {
        // Wearing never writes to the book, unlike bend.
        if (worn.equals(rep.relation())) {
            return;
        }

        rep.bendTo(worn);
    }

    /**
     * Record a lost fight: the winner is feared. A housemate settles the pecking order;
     * anyone else also loses like.
     *
     * @param id the winner
     * @param fear how much fear the loss adds
     */
    public void noteLostFight(UUID id, float fear) {
        Representation rep = known.get(id);
        if (rep == null) {
            return;
        }

        boolean housemate = lastHandle != null && household(lastHandle, rep);
        // A housemate's win counts only the given fear. Otherwise it stacks on the old fear or
        // anger: 0.3 and 0.5 plus 0.4 gives 0.9, capped at 1.
        float over = housemate ? 0.0F : Math.max(rep.fear(), rep.anger());
        bend(rep, new Relation(RelationType.AFRAID, Mth.clamp(over + Mth.clamp(fear, 0.0F, 1.0F), 0.0F, 1.0F)));
        if (housemate) {
            social.decided(id, lastHandle.gameTime());
        } else {
            // Losing to an outsider also costs like: half the fear.
            social.note(id, -fear * SocialBookTuning.DEFEAT_LIKE_SHARE, fear);
        }
    }

    /**
     * Record a won fight: fear of the loser is cleared, and any dislike is reset to neutral.
     *
     * @param id the loser
     */
    public void noteWon(UUID id) {
        social.fearTo(id, 0.0F);
        if (social.of(id).like() < 0.0F) {
            // Dislike is reset to neutral; positive like is left alone.
            social.stage(id, 0.0F);
        }
    }

    /**
     * Whether the pecking order with this actor was decided within the last 168000 ticks.
     *
     * @param other the actor
     * @param gameTime The current game tick
     * @return whether it holds
     */
    public boolean peckingOrderHolds(UUID other, long gameTime) {
        return social.decidedWithin(other, gameTime, 168000L);
    }

    /**
     * Whether the creature is in a territory contest with the actor.
     *
     * @param rep the record of the actor
     * @return whether disputing
     */
    private static boolean disputing(AnimalHandle handle, Representation rep) {
        PairSession session = PairSession.find(handle.faunaId(), rep.id());
        return session != null && "territory_contest".equals(session.kind());
    }

    /**
     * Yield an undecided territory contest when afraid or too weak to go on.
     *
     * @param rep the record of the actor
     */
    private void yieldBout(AnimalHandle handle, Temper temper, Representation rep) {
        if (!disputing(handle, rep)) {
            return;
        }

        PairSession session = PairSession.find(handle.faunaId(), rep.id());
        // A contest that already has a leader is decided and is not yielded again.
        if (session.leader() != null) {
            return;
        }

        float courage = Courage.of(temper, all(), handle.bodyPosition());
        // Already afraid yields at once; otherwise health and courage decide.
        boolean broke = rep.relation().type() == RelationType.AFRAID || Duel.yields(handle.healthFraction(), courage, 0.0F);
        if (!broke) {
            return;
        }

        session.setLeader(rep.id());
        noteLostFight(rep.id(), Mth.clamp(1.0F - handle.healthFraction(), 0.0F, 1.0F));
    }

    /**
     * A contest with a non-player actor was settled: housemates warm, habituate and fix the
     * pecking order; kin warm a little while the species' bond cap allows.
     */
    public void noteSettledWith(UUID other) {
        Representation rep = known.get(other);
        if (rep == null || rep.isPlayer()) {
            return;
        }

        if (lastHandle != null && household(lastHandle, rep)) {
            social.warm(other, 0.08F, Bend.packLine(rep.staticRelation().intensity()));
            social.habituate(other);
            social.decided(other, lastHandle.gameTime());
            return;
        }

        if (!rep.sameSpecies()) {
            return;
        }

        Relation underlying = rep.staticRelation();
        float line = SocialBookTuning.FRIEND_LINE;
        if (social.of(other).like() < line) {
            // Before the first integration no cap applies.
            int cap = lastHandle == null ? 0 : lastHandle.species().social().bonds();
            if (cap > 0 && kithHeld(line) >= cap) {
                return;
            }
        }

        social.warm(other, 0.026666665F, Bend.packLine(underlying.intensity()));
    }

    /**
     * Record play with an actor: kept as tag for a player near an owned creature, otherwise a little like.
     *
     * @param id The id identifying the entity
     */
    public void notePlayedWith(UUID id) {
        Representation rep = known.get(id);
        if (rep == null) {
            return;
        }

        if (lastHandle != null && keeper(lastHandle, rep)) {
            keep(id, Courtship.Act.TAG, 1.0F, wants.boredom());
        } else {
            social.note(id, 0.04F, 0.0F);
        }
    }

    private final SocialBook social = new SocialBook();
    /** The species of the latest integration; null before the first. */
    @Nullable
    private SpeciesProfile lastSpecies;

    /** A staged owner's word pinned to an actor, until the given tick. */
    @Nullable
    private UUID wordPin;
    private float wordPinLevel;
    private long wordPinUntil;

    /** Counts changes to the known set. */
    private int edits;

    /**
     * Record a witnessed kill of an actor the mind cares about: the killer is met if needed and
     * treated as an attacker of a friend.
     *
     * @param victimId who died
     * @param killerId who made the kill
     * @param killerKind the killer's kind
     * @param where the position
     * @param now the tick
     */
    public void noteKilled(UUID victimId, UUID killerId, Kind killerKind, Vec3 where, long now) {
        // Self-kills are ignored.
        if (killerId.equals(victimId)) {
            return;
        }

        if (!caresAbout(victimId)) {
            return;
        }

        edits++;
        Representation rep = known.computeIfAbsent(
                killerId, id -> meet(id, killerKind.typeKey(), killerKind.sameSpecies(), species(killerKind), where, now));
        bend(
                rep,
                Bend.defendingFriend(rep.relation(), 1.0F, killerKind.sameSpecies()));
    }

    /**
     * The species relation to a kind, or {@link Relation#NONE} before the first integration.
     *
     * @param kind The kind
     * @return the relation
     */
    private Relation species(Kind kind) {
        return lastSpecies == null ? Relation.NONE : lastSpecies.relationTo(kind);
    }

    /**
     * The goodwill held toward an actor from like, familiarity and relation.
     *
     * @param rep the record of the actor
     * @return the float
     */
    public float goodwill(Representation rep) {
        SocialBook.Opinion row = social.of(rep.id());
        return Bend.goodwill(row.like(), row.familiarity(), rep.relation());
    }

    /**
     * How much of a stray blow is held against the striker, from the striker's goodwill and
     * the anger at the intended mark.
     *
     * @param striker the striker's representation
     * @param markId the intended target, or null
     * @return the share kept
     */
    private float strayKept(Representation striker, @Nullable UUID markId) {
        Representation mark = markId == null ? null : known.get(markId);
        // An unknown or absent mark contributes no anger.
        return Bend.strayKept(goodwill(striker), mark == null ? 0.0F : mark.anger());
    }

    /**
     * Whether the mind cares about an actor: pack, or liked above 0.5.
     *
     * @param id the actor
     * @return whether it cares
     */
    public boolean caresAbout(UUID id) {
        Representation rep = known.get(id);
        if (rep != null && rep.relation().type() == RelationType.PACK) {
            return true;
        }

        // Like of exactly 0.5 is not enough.
        return social.of(id).like() > SocialBookTuning.FRIEND_LINE;
    }

    /**
     * The social book.
     *
     * @return the social book
     */
    public SocialBook social() {
        return social;
    }

    /**
     * Estimate an actor's current position.
     *
     * @param rep the record of the actor
     * @param now the current world time, in ticks
     * @param species the mind's species
     * @return the estimated position
     */
    public Vec3 estimate(Representation rep, long now, SpeciesProfile species) {
        return estimator.estimate(rep, now, species.senses().sightRadius());
    }

    /**
     * The stored record of {@code id}, or null if not known.
     *
     * @param id The id identifying the entity
     * @return the record
     */
    @Nullable
    public Representation of(UUID id) {
        return known.get(id);
    }

    /**
     * Forget an actor entirely, including the social book's opinion.
     *
     * @param id The id identifying the entity
     */
    public void forget(UUID id) {
        forget(id, false);
    }

    public void forget(UUID id, boolean mayReturn) {
        edits++;
        known.remove(id);
        // Keeps the book's opinion so a returning actor is met with it.
        if (mayReturn) {
            // Keep the opinion for an actor that may come back
            return;
        }
        social.forget(id);
    }

    /**
     * Record that an actor could not be reached.
     *
     * @param id the actor
     * @param now the current tick
     */
    public void noteUnreachable(UUID id, long now) {
        Representation rep = known.get(id);
        if (rep != null) {
            rep.couldNotReach(now);
        }
    }

    /**
     * Record that an actor can be reached.
     *
     * @param id the actor
     */
    public void noteReachable(UUID id) {
        Representation rep = known.get(id);
        if (rep != null) {
            rep.canReach();
        }
    }

    /**
     * Force a known actor's relation; returns false if the actor is not known.
     *
     * @param id The id identifying the entity
     * @param type The type
     * @param intensity The intensity
     * @return whether it was set
     */
    public boolean forceRelation(UUID id, RelationType type, float intensity) {
        Representation rep = known.get(id);
        if (rep == null) {
            return false;
        }

        bend(rep, new Relation(type, intensity));
        return true;
    }

    /**
     * Force a known actor's attribution and recompute its manner; returns the manner, or
     * {@code -1} if the actor is not known.
     *
     * @param id The id identifying the entity
     * @param attribution The attribution
     * @return the manner
     */
    public float forceManner(UUID id, float attribution) {
        Representation rep = known.get(id);
        if (rep == null) {
            return -1.0F;
        }

        // Attribution is clamped to [0, 1] before the manner is recomputed.
        float pressure = Mth.clamp(attribution, 0.0F, 1.0F);
        rep.updateManner(pressure, Manner.of(pressure, rep.armament(), rep.armorFraction(), rep.sneakingSeen()));
        return rep.manner();
    }

    /**
     * Record that an actor was rebuffed; read by the next integration.
     *
     * @param id the actor
     */
    public void noteRebuffed(UUID id) {
        rebuffed.add(id);
    }

    /**
     * Stage the crowding for a known actor until the given tick; false if the actor is not known.
     *
     * @param id the actor
     * @param level the staged level, clamped to [0, 1]
     * @param until the game time the stage lapses at
     * @return whether it was staged
     */
    public boolean forceCrowd(UUID id, float level, long until) {
        if (!known.containsKey(id)) {
            return false;
        }

        // Only one actor can be pinned at a time; a new pin replaces the old.
        crowdPin = id;
        crowdPinLevel = Mth.clamp(level, 0.0F, 1.0F);
        crowdPinUntil = until;
        return true;
    }

    /**
     * The staged crowding for {@code id} at {@code now} — 0 unless the pin is live.
     *
     * @param id The id identifying the entity
     * @param now The current game tick
     * @return the float
     */
    private float stagedCrowd(UUID id, long now) {
        if (crowdPin == null) {
            return 0.0F;
        }

        // An expired pin is cleared lazily, on the first read at or after its lapse tick.
        if (now >= crowdPinUntil) {
            crowdPin = null;
            return 0.0F;
        }

        return crowdPin.equals(id) ? crowdPinLevel : 0.0F;
    }

    /**
     * Stage the owner's word for a known actor until the given tick; false if the actor is not known.
     *
     * @param id the actor
     * @param level the staged word, clamped to [0, 0.9]
     * @param until the game time the stage lapses at
     * @return whether it was staged
     */
    public boolean forceWord(UUID id, float level, long until) {
        if (!known.containsKey(id)) {
            return false;
        }

        wordPin = id;
        // Capped at 0.9, matching the obedience cap on the owner's word.
        wordPinLevel = Mth.clamp(level, 0.0F, 0.9F);
        wordPinUntil = until;
        return true;
    }

    /**
     * The staged word for {@code id} at {@code now} — 0 unless the pin is live.
     *
     * @param id the actor
     * @param now the current tick
     * @return the float
     */
    private float stagedWord(UUID id, long now) {
        if (wordPin == null) {
            return 0.0F;
        }

        if (now >= wordPinUntil) {
            wordPin = null;
            return 0.0F;
        }

        return wordPin.equals(id) ? wordPinLevel : 0.0F;
    }

    /**
     * What a player is offering, in [0, 0.9]: the worth of their offers scaled by hunger,
     * reduced by the pressure of their manner. Non-players offer nothing.
     *
     * @param courter the player's record
     * @param matrix the taming matrix
     * @param species the species
     * @param hunger the hunger level
     * @return the float
     */
    private float offering(Representation courter, TamingMatrix matrix, SpeciesProfile species, float hunger) {
        if (!courter.isPlayer()) {
            return 0.0F;
        }

        float worth = Courtship.beg(offerWorth(courter, matrix, species), hunger);
        if (worth <= 0.0F) {
            return 0.0F;
        }

        float pressure = Manner.pressureFactor(courter.manner());
        // Worth 0.8 under pressure 0.5 gives 0.8 × 0.75 = 0.6; the result never exceeds 0.9.
        return Math.min(Mth.clamp(worth * (1.0F - pressure * pressure), 0.0F, 1.0F), 0.9F);
    }

    /**
     * The best craving among a player's offers: live prey they provide and larder offers they hold.
     *
     * @param courter the player's record
     * @param matrix the taming matrix
     * @param species The species
     * @return the worth, in {@code [0, 1]}
     */
    private float offerWorth(Representation courter, TamingMatrix matrix, SpeciesProfile species) {
        float best = 0.0F;
        float liveprey = Courtship.preyCraving(matrix);
        if (liveprey > 0.0F && offersPrey(courter, species)) {
            best = liveprey;
        }

        final List<Larder.Offer> offers = faculty(Larder.class)
                .map(Larder::offers).orElse(List.of());
        for (Larder.Offer offer : offers) {
            // Only offers this courter holds count.
            if (!courter.id().equals(offer.holder())) {
                continue;
            }

            float craving = Mth.clamp(offer.craving(), 0.0F, 1.0F);
            if (craving > best) {
                best = craving;
            }
        }

        return best;
    }

    /**
     * Whether a player offers prey: they lead a prey kind, or a known prey actor is leashed
     * to or provided by them.
     *
     * @param courter the player's record
     * @param species The species
     * @return whether they offer prey
     */
    private boolean offersPrey(Representation courter, SpeciesProfile species) {
        for (Kind kind : courter.leads()) {
            if (species.relationTo(kind).type() == RelationType.EATS) {
                return true;
            }
        }

        UUID id = courter.id();
        for (Representation rep : known.values()) {
            if (rep.relation().type() != RelationType.EATS) {
                continue;
            }

            if (id.equals(rep.leashHolder())) {
                return true;
            }

            if (id.equals(rep.providedBy())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Update how much each held prey actor is provided: the live-prey valence reduced by how
     * much others loom over it, including its leash holder's manner.
     *
     * @param handle the body
     * @param space the crowding space
     * @param now the current tick
     */
    private void provisions(AnimalHandle handle, float space, long now) {
        float liveprey = Valence.weightOf(Halter.of(handle).tamingMatrix().act("live_prey"));
        for (Representation rep : known.values()) {
            boolean held = rep.tethered() || rep.leashHolder() != null;
            // Only held prey counts, and only while the matrix values live prey above zero.
            if (held && rep.relation().type() == RelationType.EATS && !(liveprey <= 0.0F)) {
                UUID lead = rep.leashHolder();
                float loom = Larder.loom(estimate(rep, now, handle.species()), space,
                        lead == null ? known.values()
                                : known.values().stream().filter(r -> !r.id().equals(lead)).toList(), rep.id());
                Representation holder = lead == null ? null : known.get(lead);
                if (holder != null) {
                    loom = Math.max(loom, Manner.pressureFactor(holder.manner()));
                }
                float before = rep.provided();
                rep.updateProvision(Mth.clamp(liveprey * (1.0F - loom), 0.0F, 1.0F), loom);
                // Noticing the hunt is voiced only when provision rises from nothing.
                if (before <= 0.0F && rep.provided() > 0.0F) {
                    moment(ExpressionKey.body(ExpressionKey.Body.HUNT_NOTICE));
                }
                continue;
            }
            // Everything else is reset to no provision and no loom.
            rep.updateProvision(0.0F, 0.0F);
        }
    }

    @Nullable
    public Representation about(UUID id) {
        return known.get(id);
    }

    /**
     * All known representations.
     *
     * @return the Collection
     */
    public Collection<Representation> all() {
        // A live view of the map, not a copy.
        return known.values();
    }

    /**
     * The edit counter.
     *
     * @return the count
     */
    public int edits() {
        return edits;
    }

    /**
     * The known actors sorted by {@link Representation#find} at {@code now}, strongest first.
     *
     * @param now the current world tick
     * @return The sorted list
     */
    public List<Representation> byFind(long now) {
        List<Representation> out = new ArrayList<>(known.values());
        // Sorted strongest find first.
        out.sort((a, b) -> Float.compare(b.find(now), a.find(now)));
        return out;
    }

    /**
     * The number of known actors.
     *
     * @return the size
     */
    public int size() {
        return known.size();
    }

    /**
     * Forget unseen actors older than the species window scaled by familiarity; the owner is kept.
     *
     * @param now the now
     * @param forgetTicks the species' forget window
     */
    private void forget(long now, int forgetTicks) {
        UUID owner = lastHandle == null ? null : Halter.of(lastHandle).ownerId();
        known.values()
                .removeIf(rep -> !rep.visible()
                        && !rep.id().equals(owner)
                        && rep.age(now) > forgetTicks * Representation.memoryShare(social.of(rep.id()).familiarity()));
    }

    /**
     * Evict the lowest-scoring unseen actors above capacity; visible actors and the owner are kept.
     */
    private void evict(long now, int capacity) {
        if (known.size() <= capacity) {
            return;
        }

        List<Representation> candidates = new ArrayList<>(known.values());
        UUID owner = lastHandle == null ? null : Halter.of(lastHandle).ownerId();
        candidates.removeIf(
                rep -> rep.visible() || rep.id().equals(owner));
        // Lowest eviction score goes first.
        candidates.sort(
                (a, b) -> Float.compare(a.evictionScore(now, social.of(a.id()).familiarity()), b.evictionScore(now, social.of(b.id()).familiarity())));
        int excess = known.size() - capacity;
        // Bounded by the candidate count, so the set can stay above capacity when most entries are
        // visible or the owner.
        for (int i = 0; i < excess && i < candidates.size(); i++) {
            known.remove(candidates.get(i).id());
        }
    }
}
