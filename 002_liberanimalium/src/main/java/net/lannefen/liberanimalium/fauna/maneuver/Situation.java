package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.Locale;

/** The situation buckets that posture and move-style selection read. */
public enum Situation { HUNT, FIGHT, POSTURE, SPACE, FLEE, TRAVEL, IDLE, SOCIAL, COURT;
    /**
     * Locale.ROOT keeps ids such as "fight" the same under any default locale.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }
}
