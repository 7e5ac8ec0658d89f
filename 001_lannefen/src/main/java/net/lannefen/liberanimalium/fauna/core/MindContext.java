/*
 * Each DriveContext query reads straight through to the wrapped FaunaMind: its knowledge registry
 * and reservoirs, the body handle's species data, and the Halter for that handle. Every call
 * therefore reflects the mind as it stands when asked. Optional knowledge faculties such as
 * larder, noises, territory, beckons and chests, and the gullet endowment, fall back to an empty
 * list, zero, one or null when the animal lacks them. Pair-session questions look up sessions
 * keyed by this animal's fauna id and the other animal's id.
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
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Beckons;
import net.lannefen.liberanimalium.fauna.know.Chests;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.KnowTuning;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Noises;
import net.lannefen.liberanimalium.fauna.know.ObedienceTuning;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.SocialBook;
import net.lannefen.liberanimalium.fauna.know.SocialBookTuning;
import net.lannefen.liberanimalium.fauna.know.Territory;
import net.lannefen.liberanimalium.fauna.steer.Flock;
import net.minecraft.world.phys.Vec3;

/**
 * Adapts a {@link FaunaMind} to the {@link DriveContext} the scorers and behaviors read. The known
 * list is snapshotted and re-copied only when the registry changes.
 */
final class MindContext implements DriveContext {

    /**
     * The mind every query reads from; apart from the known list, nothing read through it is
     * cached here.
     */
    private final FaunaMind mind;
    /**
     * Unmodifiable copy of the registry contents, null until the first call to known().
     */
    private List<Representation> knownSnapshot;

    MindContext(FaunaMind mind) {
        this.mind = mind;
    }

    @Override public long age() {
        return mind.age();
    }

    @Override public float speciesWeight(String driveId) {
        return mind.handle().species().driveWeight(driveId);
    }

    @Override public SpeciesProfile.Smoothing smoothing(String driveId) {
        return mind.handle().species().smoothingFor(driveId);
    }

    @Override public float reservoir(String name) {
        return mind.reservoirs().level(name);
    }

    @Override public float trait(Trait trait) {
        return mind.temper().get(trait);
    }

    /**
     * Callers keep getting the same list instance until the registry's edit count moves, so a
     * scorer iterating it is unaffected by registry edits made while it runs.
     */
    @Override public List<Representation> known() {
        // Re-copied only when the registry's edit counter changed.
        int edits = mind.knowledge().edits();
        if (knownSnapshot == null || knownEdits != edits) {
            knownSnapshot = List.copyOf(mind.knowledge().all());
            knownEdits = edits;
        }
        return knownSnapshot;
    }

    /**
     * Integer.MIN_VALUE is only a starting marker; the null check on the snapshot still forces the
     * first copy even if the registry ever reported that count.
     */
    private int knownEdits = Integer.MIN_VALUE;

    /**
     * With no larder faculty the animal sees no morsels, and the same empty-list fallback applies
     * to offers below, so callers never receive null.
     */
    @Override public List<Larder.Morsel> morsels() {
        return mind.knowledge().faculty(Larder.class).map(Larder::morsels).orElse(List.of());
    }

    @Override public List<Larder.Offer> offers() {
        return mind.knowledge().faculty(Larder.class).map(Larder::offers).orElse(List.of());
    }

    @Override public Vec3 estimate(Representation rep) {
        return mind.knowledge().estimate(rep, mind.age(), mind.handle().species());
    }

    @Override public Vec3 position() {
        return mind.handle().bodyPosition();
    }

    /**
     * Takes only the fauna id and the caller's salt as inputs, so scorers get a per-animal draw
     * without any shared random state here.
     */
    @Override public float draw(long salt) {
        return Seeds.unit(mind.handle().faunaId(), salt);
    }

    @Override public float healthFraction() {
        return mind.handle().healthFraction();
    }

    @Override public SocialBook.Opinion opinion(UUID id) {
        return mind.knowledge().social().of(id);
    }

    @Override public Order order() {
        return Halter.of(mind.handle()).order();
    }

    @Override public Vec3 home() {
        return Halter.of(mind.handle()).home();
    }

    @Override public boolean carriesGift() {
        return Halter.of(mind.handle()).carriesGift();
    }

    @Override public Vec3 giftInSight() {
        return Halter.of(mind.handle()).giftInSight();
    }

    @Override public boolean ownerFalling() {
        return Halter.of(mind.handle()).ownerFalling();
    }

    @Override public boolean holdsOwner() {
        return Halter.of(mind.handle()).holdsOwner();
    }

    /**
     * An unowned animal has every drive locked. With an owner, a drive that has no gate entry is
     * unlocked outright; otherwise the bond with the owner, turned into a level, must reach the
     * gate. For example, a gate of 2 opens at bond level 2 or higher and stays shut at level 1.
     */
    @Override public boolean unlocked(String driveId) {
        UUID bonded = Halter.of(mind.handle()).ownerId();
        if (bonded == null) {
            return false;
        }
        Integer need = mind.handle().species().drives().gates().get(driveId);
        return need == null || SocialBookTuning
                .bondLevel(mind.knowledge().social().of(bonded).bond()) >= need;
    }

    @Override public float listening() {
        return mind.knowledge().obedience().listens();
    }

    @Override public float complianceShare() {
        return mind.knowledge().obedience().share();
    }

    @Override public float fightClaim() {
        return mind.knowledge().fightShare(mind.handle());
    }

    /**
     * Returns 0 when there is no owner, the owner is riding, the animal has been urged, or the
     * owner is out of sight range. A told-off target gets the obedience cap directly, with no
     * share scaling. Otherwise the calm for the current order is scaled by the compliance share
     * once obedience has settled, and applies at full strength before that.
     */
    @Override public float calm(UUID other) {
        Knowledge knowledge = mind.knowledge();
        if (Halter.of(mind.handle()).ownerId() == null
                || Halter.of(mind.handle()).riddenBy(Halter.of(mind.handle()).ownerId())
                || knowledge.urged()
                || !Knowledge.ownerAround(mind.handle(), sightRange())) {
            return 0;
        }
        float held = knowledge.obedience().settled() ? knowledge.obedience().share() : 1f;
        if (knowledge.toldOff(other)) {
            return knowledge.obedience().cap();
        }
        return held * ObedienceTuning.calm(order() == Order.FREE);
    }

    /**
     * Shares the owner and riding gates with calm but skips the urged and sight checks, so an
     * owner who is out of sight still restrains the animal.
     */
    @Override public float restraint(String driveId) {
        if (Halter.of(mind.handle()).ownerId() == null
                || Halter.of(mind.handle()).riddenBy(Halter.of(mind.handle()).ownerId())) {
            return 0;
        }
        float held = mind.knowledge().obedience().settled() ? mind.knowledge().obedience().share() : 1f;
        return held * ObedienceTuning.held(driveId, order() == Order.FREE);
    }

    @Override public boolean owned() {
        return Halter.of(mind.handle()).ownerId() != null;
    }

    @Override public UUID unwelcomeRider() {
        return Halter.of(mind.handle()).unwelcomeRider();
    }

    @Override public boolean carrying() {
        return Halter.of(mind.handle()).carrying();
    }

    /**
     * The noise counts fall back to 0, and mysteryPoint to null, when the animal has no noises
     * faculty.
     */
    @Override public float mysteryCount() {
        return mind.knowledge().faculty(Noises.class)
                .map(Noises::count).orElse(0f);
    }

    @Override public float mysteryMeals() {
        return mind.knowledge().faculty(Noises.class)
                .map(Noises::meals).orElse(0f);
    }

    @Override @Nullable public Vec3 mysteryPoint() {
        return mind.knowledge().faculty(Noises.class)
                .map(Noises::point).orElse(null);
    }

    @Override public float freshGround() {
        // Non-territorial species always find ground fresh; otherwise freshness shrinks with the
        // home advantage, floored at 0.2.
        if (!mind.handle().species().social().territorial()) {
            return 1f;
        }
        // A territorial species with no territory faculty also counts as fresh. For example, a
        // home advantage of 0.3 gives 0.7, while 0.95 gives 0.05, which the floor constant lifts.
        return mind.knowledge().faculty(Territory.class)
                .map(terr -> Math.max(KnowTuning.FRESH_GROUND_CORE_MIN,
                        1f - terr.homeAdvantage(mind.handle().bodyPosition())))
                .orElse(1f);
    }

    @Override public float sleepPhase() {
        return mind.sleepPhase();
    }

    @Override public boolean asleep() {
        return mind.handle().asleep();
    }

    @Override public float contagion() {
        return mind.contagion();
    }

    @Override public float courage() {
        return mind.knowledge().courage(mind.handle(), mind.temper());
    }

    @Override public double sightRange() {
        return mind.handle().senses().sightRadius();
    }

    @Override public double flockRadius() {
        return Flock.cohesionRadius(mind.handle());
    }

    /**
     * True when a territory contest with this partner settled within the last 1200 ticks, or when
     * the pecking order between the two still holds at the current game time.
     */
    @Override public boolean settledWith(UUID other) {
        return PairSession.settledRecently(
                mind.handle().faunaId(), other, "territory_contest", mind.handle().gameTime(), 1200)
                || mind.knowledge().peckingOrderHolds(other, mind.handle().gameTime());
    }

    @Override public float heeded(UUID courter) {
        return mind.knowledge().courtship().had(courter, Courtship.Act.HEED);
    }

    /**
     * The cooldown window comes from this animal's play appetite, computed from this context
     * itself, so the window shifts as appetite changes.
     */
    @Override public boolean playedWith(UUID other) {
        var handle = mind.handle();
        return PairSession.settledRecently(handle.faunaId(), other, "play",
                handle.gameTime(),
                SocialTuning.playedCooldownTicks(PlayDrive.appetite(this)));
    }

    /**
     * Checks only the session found for the pair and compares its kind. sparringWith and
     * disputeOpenWith differ from this only in the kind string.
     */
    @Override public boolean playingWith(UUID other) {
        PairSession open = PairSession.find(mind.handle().faunaId(), other);
        return open != null && "play".equals(open.kind());
    }

    @Override public boolean sparringWith(UUID other) {
        PairSession open = PairSession.find(mind.handle().faunaId(), other);
        return open != null && "spar".equals(open.kind());
    }

    /**
     * Uses a fixed 600-tick window, unlike the appetite-driven window in playedWith.
     */
    @Override public boolean sparredWith(UUID other) {
        return PairSession.settledRecently(mind.handle().faunaId(), other, "spar",
                mind.handle().gameTime(), 600L);
    }

    @Override public boolean disputeOpenWith(UUID other) {
        PairSession open = PairSession.find(mind.handle().faunaId(), other);
        return open != null && "territory_contest".equals(open.kind());
    }

    @Override public float territoryBase() {
        return mind.handle().species().social().territoryRadius();
    }

    @Override public float stuckPressure() {
        return mind.stuckPressure();
    }

    @Override public boolean trapped() {
        return mind.pocket().trapped();
    }

    /**
     * The caged amount is scaled by how little fight the animal claims. A caged value of 1 with a
     * fight share of 0.25 gives 0.75 fear, and a full fight share removes the fear entirely.
     */
    @Override public float cageFear() {
        return mind.caged() * (1f - mind.knowledge().fightShare(mind.handle()));
    }

    /**
     * Gives the pocket centre only while the caged value is positive, and null otherwise.
     */
    @Override public Vec3 cage() {
        return mind.caged() > 0 ? mind.pocket().centre() : null;
    }

    /**
     * Null when the body carries no gullet endowment.
     */
    @Override @Nullable public UUID loot() {
        return mind.handle().endowed(Gullet.class)
                .map(Gullet::loot).orElse(null);
    }

    /**
     * Null when the animal has no beckons faculty.
     */
    @Override @Nullable public UUID perchInvitation() {
        return mind.knowledge().faculty(Beckons.class)
                .map(Beckons::invitation).orElse(null);
    }

    @Override public boolean perched() {
        return Halter.of(mind.handle()).perched();
    }

    /**
     * With no chests faculty, the animal knows of no chests and gets an empty list.
     */
    @Override public List<Chests.Chest> chests() {
        return mind.knowledge().faculty(Chests.class)
                .map(Chests::all).orElse(List.of());
    }
}
