/*
 * Adapts a FaunaMind to the DriveContext the drive evaluators read, with each query delegating to
 * the mind's body handle, species profile, halter, temper, reservoirs or knowledge faculties.
 * Optional faculties such as Larder, Noises, Territory, Beckons and Chests fall back to an empty
 * list, zero, one or null when the creature lacks them. Pair queries read the static PairSession
 * registries, keyed by the creature's fauna id and the other party's id. The only state this class
 * keeps is the cached snapshot of known representations.
 */
package net.lannefen.liberanimalium.fauna.core;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Beckons;
import net.lannefen.liberanimalium.fauna.know.Chests;
import net.lannefen.liberanimalium.fauna.know.Courage;
import net.lannefen.liberanimalium.fauna.know.KnowTuning;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Noises;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.SocialBook;
import net.lannefen.liberanimalium.fauna.know.Territory;
import net.minecraft.world.phys.Vec3;

/**
 * The mind seen as a {@link DriveContext}: read-only access to the creature's knowledge,
 * temper, reservoirs and body for the drive evaluators.
 */
final class MindContext implements DriveContext {

    /**
     * The wrapped mind is read on every call, so answers follow the mind's current state rather
     * than a copy taken at construction.
     */
    private final FaunaMind mind;

    MindContext(FaunaMind mind) {
        this.mind = mind;
    }

    @Override
    public long age() {
        return mind.age();
    }

    @Override
    public float speciesWeight(String id) {
        return mind.handle().species().driveWeight(id);
    }

    @Override
    public SpeciesProfile.Smoothing smoothing(String id) {
        return mind.handle().species().smoothingFor(id);
    }

    @Override
    public float reservoir(String name) {
        return mind.reservoirs().level(name);
    }

    @Override
    public float trait(Trait trait) {
        return mind.temper().get(trait);
    }

    @Override
    public List<Representation> known() {
        // Cached against the knowledge's edit count: the list is rebuilt only after it changed.
        int edits = mind.knowledge().edits();
        // A null snapshot forces the first build, whatever knownEdits holds, and any change in the
        // edit count forces a rebuild.
        if (knownSnapshot == null || knownEdits != edits) {
            // List.copyOf yields an unmodifiable list, so evaluators cannot alter the knowledge
            // through it, and it rejects null elements.
            knownSnapshot = List.copyOf(mind.knowledge().all());
            knownEdits = edits;
        }
        return knownSnapshot;
    }

    /** The immutable snapshot {@link #known()} hands out until the knowledge changes. */
    private List<Representation> knownSnapshot;
    private int knownEdits = Integer.MIN_VALUE;

    @Override
    public List<Larder.Morsel> morsels() {
        // Without a Larder faculty the creature knows of no morsels, and the empty list stands in.
        return mind.knowledge().faculty(Larder.class).map(Larder::morsels).orElse(List.of());
    }

    @Override
    public List<Larder.Offer> offers() {
        return mind.knowledge().faculty(Larder.class).map(Larder::offers).orElse(List.of());
    }

    @Override
    public Vec3 estimate(Representation rep) {
        // Passes the mind's current age and the species profile, so the same representation can
        // give a different estimate as the mind ages.
        return mind.knowledge().estimate(rep, mind.age(), mind.handle().species());
    }

    @Override
    public Vec3 position() {
        return mind.handle().bodyPosition();
    }

    @Override
    public float draw(long salt) {
        // Derived from the creature's fauna id and the caller's salt through Seeds.unit, so this
        // context holds no random state of its own.
        return Seeds.unit(mind.handle().faunaId(), salt);
    }

    @Override
    public float healthFraction() {
        return mind.handle().healthFraction();
    }

    @Override
    public SocialBook.Opinion opinion(UUID creature) {
        return mind.knowledge().social().of(creature);
    }

    @Override
    public Order order() {
        return Halter.of(mind.handle()).order();
    }

    @Override
    public Vec3 home() {
        return Halter.of(mind.handle()).home();
    }

    @Override
    public float complianceShare() {
        return mind.knowledge().obedience().share();
    }

    @Override
    public float fightClaim() {
        return mind.knowledge().obedience().fightClaim();
    }

    @Override
    public boolean owned() {
        // Ownership means only that the halter reports a non-null owner id.
        return Halter.of(mind.handle()).ownerId() != null;
    }

    @Override
    public UUID unwelcomeRider() {
        return Halter.of(mind.handle()).unwelcomeRider();
    }

    @Override
    public boolean carrying() {
        return Halter.of(mind.handle()).carrying();
    }

    @Override
    public float mysteryCount() {
        // Without a Noises faculty the count reads as zero. mysteryMeals and mysteryPoint below
        // likewise fall back to zero and null.
        return mind.knowledge().faculty(Noises.class).map(Noises::count).orElse(0F);
    }

    @Override
    public float mysteryMeals() {
        return mind.knowledge().faculty(Noises.class).map(Noises::meals).orElse(0F);
    }

    @Override
    @Nullable
    public net.minecraft.world.phys.Vec3 mysteryPoint() {
        return mind.knowledge().faculty(Noises.class).map(Noises::point).orElse(null);
    }

    @Override
    public float freshGround() {
        // Non-territorial species always get 1, as does a creature without a Territory faculty.
        // Otherwise a home advantage of 0.7 gives 0.3, raised to FRESH_GROUND_CORE_MIN if that
        // floor is higher.
        if (!mind.handle().species().social().territorial()) {
            return 1f;
        }
        return mind.knowledge().faculty(Territory.class)
                .map(terr -> Math.max(KnowTuning.FRESH_GROUND_CORE_MIN,
                        1f - terr.homeAdvantage(mind.handle().bodyPosition())))
                .orElse(1f);
    }

    @Override
    public float sleepPhase() {
        return mind.sleepPhase();
    }

    @Override
    public boolean asleep() {
        return mind.handle().asleep();
    }

    @Override
    public float contagion() {
        return mind.contagion();
    }

    @Override
    public float courage() {
        // Recomputed on each call from the live knowledge list, not the cached snapshot from
        // known().
        return Courage.of(mind.temper(), mind.knowledge().all(), mind.handle().bodyPosition());
    }

    @Override
    public double sightRange() {
        return mind.handle().senses().sightRadius();
    }

    @Override
    public double flockRadius() {
        return net.lannefen.liberanimalium.fauna.steer.Flock.cohesionRadius(mind.handle());
    }

    @Override
    public boolean settledWith(java.util.UUID other) {
        // A dispute settled at tick 1000 counts until tick 2199, since settledRecently requires
        // gameTime minus the stamp to be under 1200. PairKey.of throws if other equals this
        // creature's own id.
        return PairSession.settledRecently(mind.handle().faunaId(), other,
                PairSession.DISPUTE, mind.handle().gameTime(), 1200L);
    }

    @Override
    public boolean playedWith(java.util.UUID other) {
        // The window comes from the creature's current play appetite. PlayDrive.appetite receives
        // this context, so the call reads other queries here while it computes.
        return PairSession.settledRecently(mind.handle().faunaId(), other,
                PairSession.PLAY, mind.handle().gameTime(),
                net.lannefen.liberanimalium.fauna.drive.SocialTuning.playedCooldownTicks(
                        net.lannefen.liberanimalium.fauna.drive.PlayDrive.appetite(this)));
    }

    @Override
    public boolean playingWith(java.util.UUID other) {
        // True only while the pair's live session is of kind PLAY. A live dispute or spar between
        // the same two gives false, because a pair holds at most one session.
        PairSession open = PairSession.find(mind.handle().faunaId(), other);
        return open != null && PairSession.PLAY.equals(open.kind());
    }

    @Override
    public boolean sparringWith(java.util.UUID other) {
        PairSession open = PairSession.find(mind.handle().faunaId(), other);
        return open != null && PairSession.SPAR.equals(open.kind());
    }

    @Override
    public boolean sparredWith(java.util.UUID other) {
        // A settled sparring match counts for 600 ticks.
        return PairSession.settledRecently(mind.handle().faunaId(), other,
                PairSession.SPAR, mind.handle().gameTime(), 600L);
    }

    @Override
    public boolean disputeOpenWith(java.util.UUID other) {
        PairSession session = PairSession.find(mind.handle().faunaId(), other);
        return session != null && PairSession.DISPUTE.equals(session.kind());
    }

    @Override
    public float territoryBase() {
        return mind.handle().species().social().territoryRadius();
    }

    @Override
    public float stuckPressure() {
        return mind.stuckPressure();
    }

    @Override
    @Nullable
    public java.util.UUID loot() {
        // Reads the Gullet endowment on the body, and null means nothing is held or the body has
        // no Gullet.
        return mind.handle().endowed(Gullet.class).map(Gullet::loot).orElse(null);
    }

    @Override
    @Nullable
    public java.util.UUID perchInvitation() {
        // Null either when the Beckons faculty is absent or when it holds no invitation.
        return mind.knowledge().faculty(Beckons.class).map(Beckons::invitation).orElse(null);
    }

    @Override
    public boolean perched() {
        return Halter.of(mind.handle()).perched();
    }

    @Override
    public java.util.List<Chests.Chest> chests() {
        // Without a Chests faculty no chests are known, so an empty list is returned.
        return mind.knowledge().faculty(Chests.class).map(Chests::all).orElse(java.util.List.of());
    }
}
