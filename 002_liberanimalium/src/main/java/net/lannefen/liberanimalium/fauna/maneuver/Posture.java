package net.lannefen.liberanimalium.fauna.maneuver;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.util.Mth;

/**
 * A STATE in a four-axis movement posture space: {@code (radial, tangential, covert, grip)}, each {@code [0..1]}. A
 * behavior is a REGION of this space. Each axis comes DIRECTLY from the read feeling ({@link #of}).
 *
 * <p>The four axes:
 * <ul>
 *   <li>{@code radial}: range. Drive to close, release to open.</li>
 *   <li>{@code tangential}: approach LANE -- 0 = hold the lane, 1 = MAX lateral swing.</li>
 *   <li>{@code covert}: low = conspicuous pressure, high = concealment/cover.</li>
 *   <li>{@code grip}: brace vs commit -- low = hold/let go, high = persist.</li>
 * </ul>
 *
 * <p>{@link #of} is the EXPERIENTIAL mapping: posture per {@link Situation} from the traits and the read feeling.
 */
public record Posture(float radial, float tangential, float covert, float grip) {

    /** The posture for situations without one of their own (TRAVEL, IDLE). */
    public static final Posture NONE = new Posture(1f, 0f, 0f, 1f);

    /**
     * Posture per {@link Situation} from the trait make-up (identical formula for all) and the read
     * feeling -- {@code health} = composure (wounded -> withdraw), {@code observed} = observed attention (hunt stealth).
     */
    public static Posture of(Situation situation, TraitReader traits, float health, float observed) {
        // Strain 0 removes both strain terms, so FIGHT here matches the strained form exactly.
        return of(situation, traits, health, observed, 0f);
    }

    /**
     * As {@link #of(Situation, TraitReader, float, float)}, with {@code strain} (clamped to 0..1) shifting the FIGHT
     * posture: less radial, more tangential swing. At {@code strain 0} this equals the four-argument form.
     */
    public static Posture of(Situation situation, TraitReader traits, float health, float observed,
                             float strain) {
        // Each trait is read once. timidity is 1 - bravery, so it rises as bravery falls.
        float aggression = traits.get(Trait.AGGRESSION);
        float bravery = traits.get(Trait.BRAVERY);
        float nervousness = traits.get(Trait.NERVOUSNESS);
        float timidity = 1f - bravery;
        return switch (situation) {
            // HUNT always drives full radial with no lateral swing. Example: bravery 0.5, observed
            // 0 gives covert 0.5 + 0.075 = 0.575.
            case HUNT -> new Posture(1f,
                    0f,
                    Mth.clamp(PostureTuning.STALK_BASE + PostureTuning.STALK_TIMIDITY * timidity + PostureTuning.STALK_OBSERVED * observed, 0f, 1f),
                    Mth.clamp(PostureTuning.HUNT_GRIP_BASE + PostureTuning.HUNT_GRIP_AGGRESSION * aggression, 0f, 1f));
            // Example: aggression 0.5, health 1, strain 0 gives radial 0.70; at health 0.5 it
            // drops to 0.225. Strain is clamped on its own, so out-of-range strain adds at most
            // one full term.
            case FIGHT -> new Posture(
                    Mth.clamp(PostureTuning.FIGHT_RADIAL_BASE + PostureTuning.FIGHT_RADIAL_AGGRESSION * aggression
                            - PostureTuning.FIGHT_RADIAL_WOUND * (1f - health) - PostureTuning.FIGHT_RADIAL_STRAIN * Mth.clamp(strain, 0f, 1f), 0f, 1f),
                    Mth.clamp(PostureTuning.FIGHT_TANGENTIAL_BASE + PostureTuning.FIGHT_TANGENTIAL_NERVES * nervousness * (1f - PostureTuning.FIGHT_NERVES_AGGRESSION_DAMP * aggression)
                            - PostureTuning.FIGHT_TANGENTIAL_BRAVERY * bravery + PostureTuning.FIGHT_TANGENTIAL_STRAIN * Mth.clamp(strain, 0f, 1f), 0f, 1f),
                    // cover: the timid seek it as wounds mount.
                    Mth.clamp(PostureTuning.FIGHT_COVERT * timidity * (1f - health), 0f, 1f),
                    Mth.clamp(PostureTuning.GRIP_BASE + PostureTuning.GRIP_BRAVERY * bravery + PostureTuning.GRIP_AGGRESSION * aggression
                            - PostureTuning.GRIP_WOUND * (1f - health), 0f, 1f));
            // display: keep distance, swing laterally.
            case POSTURE -> new Posture(PostureTuning.DISPLAY_RADIAL,
                    Mth.clamp(PostureTuning.DISPLAY_TANGENTIAL_BASE + PostureTuning.DISPLAY_TANGENTIAL_AGGRESSION * aggression, 0f, 1f), 0f,
                    Mth.clamp(PostureTuning.GRIP_BASE + PostureTuning.GRIP_BRAVERY * bravery, 0f, 1f));
            // the defended zone.
            case SPACE -> new Posture(
                    PostureTuning.SPACE_RADIAL,
                    Mth.clamp(PostureTuning.SPACE_TANGENTIAL_BASE + PostureTuning.SPACE_TANGENTIAL_AGGRESSION * aggression, 0f, 1f),
                    0f, Mth.clamp(PostureTuning.GRIP_BASE + PostureTuning.GRIP_BRAVERY * bravery, 0f, 1f));
            // disengage: open range, cover rising with wounds.
            case FLEE -> new Posture(0f, PostureTuning.FLEE_TANGENTIAL, Mth.clamp(PostureTuning.FLEE_COVERT_BASE + PostureTuning.FLEE_COVERT_WOUND * (1f - health), 0f, 1f), 0f);
            // COURT and SOCIAL ignore traits and health; they are fixed points.
            case COURT -> new Posture(PostureTuning.COURT_RADIAL, PostureTuning.COURT_TANGENTIAL, 0f, PostureTuning.COURT_GRIP);
            // The everyday body.
            case SOCIAL -> new Posture(PostureTuning.SOCIAL_RADIAL, PostureTuning.SOCIAL_TANGENTIAL, 0f, PostureTuning.SOCIAL_GRIP);
            // No posture of their own.
            case TRAVEL, IDLE -> Posture.NONE;
        };
    }

    /**
     * Functional, so a lambda such as t -> 0.5f serves as a uniform reader.
     */
    @FunctionalInterface
    public interface TraitReader { float get(Trait trait); }
}
