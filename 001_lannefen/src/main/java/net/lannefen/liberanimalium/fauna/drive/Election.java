package net.lannefen.liberanimalium.fauna.drive;

import java.util.List;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * Picks the best-scoring candidate with stickiness toward the incumbent: a challenger takes over
 * only when it scores more than {@code stickiness} times the incumbent. Candidates scoring zero
 * or less are never elected.
 */
public final class Election {

    private Election() {}

    /**
     * The winner among {@code candidates}, or null when none scores above zero. The incumbent
     * counts only when it is one of the candidates.
     */
    @Nullable
    public static <T> T elect(@Nullable T incumbent, List<T> candidates, ToDoubleFunction<? super T> score,
            float stickiness) {
        T best = null;
        double bestScore = 0.0;
        double held = 0.0;
        for (T candidate : candidates) {
            double s = score.applyAsDouble(candidate);
            if (candidate == incumbent || candidate.equals(incumbent)) held = s;
            // Ties keep the first candidate found.
            if (s > bestScore) {
                best = candidate;
                bestScore = s;
            }
        }
        if (best == null) return null;
        // The incumbent holds unless the best challenger beats it by the stickiness factor.
        if (incumbent != null && held > 0.0 && bestScore <= held * stickiness) {
            for (T candidate : candidates) {
                if (candidate == incumbent || candidate.equals(incumbent)) return candidate;
            }
        }
        return best;
    }

    /**
     * The known individual scoring most, with {@link SurvivalTuning#PREY_SWITCH_BIAS} stickiness
     * toward {@code current}, matched by id so a stale representation still counts.
     */
    @Nullable
    public static Representation elect(DriveContext context, @Nullable Representation current,
            ToDoubleFunction<Representation> score) {
        Representation incumbent = null;
        if (current != null) {
            for (Representation r : context.known()) {
                if (r.id().equals(current.id())) {
                    incumbent = r;
                    break;
                }
            }
        }
        return elect(incumbent, context.known(), score, SurvivalTuning.PREY_SWITCH_BIAS);
    }
}
