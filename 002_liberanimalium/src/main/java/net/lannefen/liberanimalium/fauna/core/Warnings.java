package net.lannefen.liberanimalium.fauna.core;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.behavior.Behavior;
import net.lannefen.liberanimalium.fauna.behavior.Contest;
import net.lannefen.liberanimalium.fauna.behavior.Shoo;
import net.lannefen.liberanimalium.fauna.drive.WarnDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * Which subject an expression is aimed at, decided by its key: the warn
 * drive's subject, the contest's rival, or the shoo's crowder.
 */
final class Warnings {
    /**
     * This class holds only static lookups and is never instantiated.
     */
    private Warnings() {
    }

    /** Key of the warn drive's begin edge. */
    private static final String WARN = ExpressionKey.drive("warn", ExpressionKey.Edge.BEGIN).key();
    /** Key of entering the contest's display rung. */
    private static final String DISPLAY = ExpressionKey.rung("rival", Contest.Rung.DISPLAY.name(), ExpressionKey.Edge.ENTER).key();
    /** Key of entering the shoo's warn rung. */
    private static final String SHOO = ExpressionKey.rung("space", Shoo.Rung.WARN.name(), ExpressionKey.Edge.ENTER).key();

    /** The subject the expression with this key is aimed at, or {@code null} when there is none. */
    @Nullable
    static UUID subjectOf(final FaunaMind mind, final ExpressionKey key) {
        final String k = key.key();
        // The warn key needs no running behaviour; its subject comes from the drive context.
        if (k.equals(WARN)) {
            final Representation s = WarnDrive.subject(mind.context());
            return s == null ? null : s.id();
        }
        final Behavior running = mind.runningBehavior();
        // A display key counts only while a Contest is running. Otherwise it falls through and
        // yields null.
        if (k.equals(DISPLAY) && running instanceof Contest contest) {
            return contest.rival();
        }
        if (k.equals(SHOO) && running instanceof Shoo shoo) {
            return shoo.crowder();
        }
        return null;
    }
}
