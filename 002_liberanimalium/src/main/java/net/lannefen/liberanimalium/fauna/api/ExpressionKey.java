/*
 * Builds the dotted string keys under which a body's expressions are broadcast. Each key starts
 * with its family's word and a dot, so familyOf can read the family back from a bare string. The
 * factories join the family word, an id segment and an edge or body word. Goal ids are used as
 * given, while beat ids, mode names, rung names and pose flags are lower-cased.
 */
package net.lannefen.liberanimalium.fauna.api;

import java.util.Locale;

public record ExpressionKey(Family family, String key) {

    public static ExpressionKey drive(String goalId, Edge edge) {
        // For example, drive("graze", Edge.BEGIN) yields "drive.graze.begin".
        return new ExpressionKey(Family.DRIVE, Family.DRIVE.word() + "." + goalId + "." + edge.word());
    }

    public static ExpressionKey rung(String goalId, String driverRung, Edge edge) {
        // A rung key inserts a literal "rung" segment, so rung("hunt", "Stalk", Edge.END) yields
        // "behavior.hunt.rung.stalk.end".
        return new ExpressionKey(Family.BEHAVIOR,
                Family.BEHAVIOR.word() + "." + goalId + ".rung." + driverRung.toLowerCase(Locale.ROOT) + "." + edge.word());
    }

    public static ExpressionKey beat(String beatId, Edge edge) {
        return new ExpressionKey(Family.BEAT, Family.BEAT.word() + "." + beatId.toLowerCase(Locale.ROOT) + "." + edge.word());
    }

    public static ExpressionKey mode(String fromMode, String toMode) {
        return new ExpressionKey(Family.MODE, Family.MODE.word() + "." + fromMode.toLowerCase(Locale.ROOT) + "." + toMode.toLowerCase(Locale.ROOT));
    }

    public static ExpressionKey pose(PoseFlag flag, Edge edge) {
        return new ExpressionKey(Family.POSE, Family.POSE.word() + "." + flag.name().toLowerCase(Locale.ROOT) + "." + edge.word());
    }

    public static ExpressionKey body(Body what) {
        // Body words may hold dots of their own, as in "body.fall.impact"; familyOf still reads
        // "body" because it stops at the first dot.
        return new ExpressionKey(Family.BODY, Family.BODY.word() + "." + what.word());
    }

    /// The family named by the prefix of a key string, up to the first dot.
    ///
    /// @param key the full key string
    /// @return the family it names, or null when the prefix is unrecognized
    public static Family familyOf(String key) {
        int dot = key.indexOf('.');
        // A key with no dot is matched whole, so "pose" alone names POSE.
        String head = dot < 0 ? key : key.substring(0, dot);
        for (Family family : Family.values()) {
            if (family.word().equals(head)) return family;
        }
        // Only the prefix is checked, so "beat.anything" yields BEAT whether or not a factory
        // built it.
        return null;
    }

    @Override
    public String toString() {
        // Returns only the key string, without the family, since the key already begins with the
        // family word.
        return key;
    }

    public enum Family {
        DRIVE("drive"),
        BEHAVIOR("behavior"),
        BEAT("beat"),
        MODE("mode"),
        POSE("pose"),
        BODY("body");

        private final String word;

        Family(String word) {
            this.word = word;
        }

        public String word() {
            return word;
        }
    }

    /**
     * Edge words form the last segment of drive, rung, beat and pose keys; mode keys take no edge.
     */
    public enum Edge {
        BEGIN("begin"),
        END("end"),
        ENTER("enter"),
        EXIT("exit"),
        /// A pose going on.
        RAISE("raise"),
        /// A pose going off — the mirror of [#RAISE].
        DROP("drop");

        private final String word;

        Edge(String word) {
            this.word = word;
        }

        public String word() {
            return word;
        }
    }

    /// Body-channel triggers, keyed under [Family#BODY].
    public enum Body {
        FALL_IMPACT("fall.impact"),
        HURT("hurt"),
        EAT_BITE("eat.bite"),
        STRIKE("strike"),
        TRIGGER_PRESS("trigger.press"),
        TRIGGER_RELEASE("trigger.release"),
        BREATH_BEGIN("breath.begin"),
        BREATH_END("breath.end"),
        HOP_BEGIN("hop.begin"),
        HOP_FALL("hop.fall"),
        HOP_END("hop.end"),
        BLINK("blink"),
        ABILITY("ability"),
        COURTSHIP_RUNG("courtship.rung"),
        TOUCH_REBUFF("touch.rebuff"),
        TOUCH_DECLINE("touch.decline"),
        TOUCH_ACCEPT("touch.accept"),
        PLAY_INVITE("play.invite"),
        PLAY_CAUGHT("play.caught"),
        PLAY_WON("play.won"),
        COURTSHIP_TAMED("courtship.tamed"),
        COURTSHIP_RESET("courtship.reset"),
        MOUNT_THROWN("mount.thrown"),
        HUNT_NOTICE("hunt.notice");

        private final String word;

        Body(String word) {
            this.word = word;
        }

        public String word() {
            return word;
        }
    }
}
