package net.lannefen.liberanimalium.body;

/** Elects which part reports for the body. Pure: the caller gathers {@code (id, distanceSqr)}
    candidates and persists the elected id. A rider always wins; otherwise the current
    reporter is kept while it stays close enough, else the nearest part in range is elected. */
public final class ReporterElection {
    private ReporterElection() {}

    public static final int NONE = -1;

    /** One part's squared distance from the looker. */
    public record Candidate(int id, double distanceSqr) {}

    /** The rider's part when there is one; else the current reporter while it is within the
        keep range; else the nearest part within the elect range, or {@link #NONE}. */
    public static int elect(int currentId, int ridingId, Iterable<Candidate> candidates) {
        if (ridingId != NONE) return ridingId;
        // the keep range is wider than the elect range so the reporter does not flicker at the edge
        double keepWithinSq = 3136.0;
        double electWithinSq = 2304.0;
        int bestId = NONE;
        double bestDistanceSq = Double.MAX_VALUE;
        for (Candidate candidate : candidates) {
            // The current reporter returns as soon as it is met within keep range, even over
            // nearer parts already seen.
            if (candidate.id() == currentId && candidate.distanceSqr() <= keepWithinSq) return currentId;
            // Strict less-than keeps the first of several equally near parts.
            if (candidate.distanceSqr() <= electWithinSq && candidate.distanceSqr() < bestDistanceSq) {
                bestId = candidate.id();
                bestDistanceSq = candidate.distanceSqr();
            }
        }
        return bestId;
    }
}
