package net.lannefen.liberanimalium.fauna.drive;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Chests;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.SocialBook;
import net.lannefen.liberanimalium.fauna.know.Ties;
import net.minecraft.world.phys.Vec3;

/**
 * What a drive may read about its animal and the world when scoring.
 */
public interface DriveContext {

    long age();

    /**
     * The weight the species profile gives a need.
     */
    float speciesWeight(String reservoir);

    /**
     * The species profile's smoothing for a need, or null when it sets none.
     */
    @Nullable
    SpeciesProfile.Smoothing smoothing(String reservoir);

    /**
     * A reservoir's current level.
     */
    float reservoir(String id);

    /**
     * The animal's value for one trait.
     */
    float trait(Trait trait);

    /**
     * The individuals the animal knows.
     */
    List<Representation> known();

    /**
     * Known morsels of food.
     */
    List<Larder.Morsel> morsels();

    /**
     * Known offers, each held by someone.
     */
    List<Larder.Offer> offers();

    /**
     * The animal's model of where an individual is.
     */
    Vec3 estimate(Representation representation);

    /**
     * Where a known individual is by the animal's own estimate, or null when it does not know them.
     */
    @Nullable
    default Vec3 whereIs(java.util.UUID who) {
        // Linear scan by id; the first match wins.
        for (Representation r : known()) {
            // Returns the animal's estimate, which may differ from where the individual really is.
            if (r.id().equals(who)) return estimate(r);
        }
        // Unknown individuals give null, so callers must check.
        return null;
    }

    Vec3 position();

    /**
     * A random draw for a salt.
     */
    float draw(long salt);

    /**
     * The animal's opinion of one individual.
     */
    SocialBook.Opinion opinion(java.util.UUID kind);

    float mysteryCount();

    /**
     * Defaults to 0 so a context need not supply it.
     */
    default float mysteryMeals() {
        return 0f;
    }

    @Nullable
    Vec3 mysteryPoint();

    float freshGround();

    float sleepPhase();

    /**
     * Whether the animal is asleep.
     */
    default boolean asleep() {
        return false;
    }

    float contagion();

    float courage();

    double sightRange();

    double flockRadius();

    float healthFraction();

    boolean settledWith(java.util.UUID partner);

    boolean disputeOpenWith(java.util.UUID partner);

    boolean playedWith(java.util.UUID partner);

    /**
     * Whether the animal is playing with this one right now.
     */
    boolean playingWith(java.util.UUID partner);

    /**
     * Whether the animal is sparring with this one right now.
     */
    default boolean sparringWith(java.util.UUID partner) {
        return false;
    }

    /**
     * Whether the animal has sparred with this one.
     */
    default boolean sparredWith(java.util.UUID partner) {
        return false;
    }

    float territoryBase();

    float stuckPressure();

    /**
     * Whether the animal is trapped.
     */
    default boolean trapped() {
        return false;
    }

    default float cageFear() {
        return 0f;
    }

    /**
     * The cage to get away from, or null.
     */
    @Nullable
    default Vec3 cage() {
        return null;
    }

    /**
     * The last order, free when nothing was ever commanded.
     */
    default net.lannefen.liberanimalium.fauna.api.Order order() {
        // FREE makes CommandDrive bid zero.
        return net.lannefen.liberanimalium.fauna.api.Order.FREE;
    }

    /**
     * The animal's home, or null when it has none.
     */
    @Nullable
    default Vec3 home() {
        return null;
    }

    /**
     * How strongly the animal is tied to a known individual, given its order and home.
     */
    default float tie(Representation rep) {
        // Uses the estimated position, and whatever order and home this context reports.
        return Ties.pull(rep, age(), order(), home(), estimate(rep));
    }

    /**
     * How much the animal heeds this courter.
     */
    default float heeded(java.util.UUID courter) {
        return 0f;
    }

    /**
     * Whether the animal is carrying a gift.
     */
    default boolean carriesGift() {
        return false;
    }

    /**
     * Where a gift in sight is, or null.
     */
    @Nullable
    default Vec3 giftInSight() {
        return null;
    }

    /**
     * Whether the owner is falling.
     */
    default boolean ownerFalling() {
        return false;
    }

    /**
     * Whether the animal is holding its owner.
     */
    default boolean holdsOwner() {
        return false;
    }

    /**
     * Whether the named drive is unlocked for this animal.
     */
    default boolean unlocked(String driveId) {
        // False by default, which keeps BringDrive at zero until a context unlocks it.
        return false;
    }

    /**
     * How closely the animal is listening to its orders.
     */
    default float listening() {
        // Zero by default, so CommandDrive bids nothing even when an order is set.
        return 0f;
    }

    /**
     * The share of the animal's will its owner holds.
     */
    default float complianceShare() {
        return 0f;
    }

    /**
     * How strongly a fight claims the animal, in {@code [0, 1]}.
     */
    default float fightClaim() {
        return 0f;
    }

    /**
     * How calm the animal is toward another.
     */
    default float calm(java.util.UUID courter) {
        // Zero by default, which leaves the enmity bid unsoftened.
        return 0f;
    }

    /**
     * The animal's current restraint over the named drive.
     */
    default float restraint(String driveId) {
        return 0f;
    }

    /**
     * Whether the animal has an owner.
     */
    default boolean owned() {
        // False by default; BuckDrive then treats any rider as fully unwelcome, but it bids only
        // once unwelcomeRider() names one.
        return false;
    }

    /**
     * A rider the animal does not welcome, or null.
     */
    @Nullable
    default java.util.UUID unwelcomeRider() {
        return null;
    }

    /**
     * Whether the animal is carrying something.
     */
    default boolean carrying() {
        return false;
    }

    /**
     * What the animal has taken, or null.
     */
    @Nullable
    default java.util.UUID loot() {
        return null;
    }

    /**
     * Who is inviting the animal to perch, or null.
     */
    @Nullable
    default java.util.UUID perchInvitation() {
        return null;
    }

    /**
     * Whether the animal is perched.
     */
    default boolean perched() {
        return false;
    }

    /**
     * The chests the animal may use.
     */
    default List<Chests.Chest> chests() {
        // Empty by default.
        return List.of();
    }

}
