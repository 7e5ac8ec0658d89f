/*
 * Holds a fixed list of named signals that a binding's conditions may test, each typed as a flag,
 * a choice among values or a number, with an optional unit and a line of description. The static
 * block fills the list once when the class loads; afterwards it is only read, through find for
 * lookups by name and through signals for listing. BindingCheck.condition resolves every condition
 * key through find and checks the key's value against the kind and choices found here.
 */
package net.lannefen.liberanimalium.anim.core.binding;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The signals a binding's conditions may name, with their kinds, choices and units.
 */
public final class SignalTable {

    /**
     * The kind decides what BindingCheck.condition accepts: true or false for BOOL, one value or
     * an array of values from choices for ENUM, and a number, a "$"-prefixed string or a
     * comparison object such as {"<": 0.2} for SCALAR.
     */
    public enum Kind {
        /** One of a list of values. */
        ENUM,
        /** A flag. */
        BOOL,
        /** A number; a condition compares it. */
        SCALAR
    }

    /**
     * @param choices only for {@code ENUM}: the values the signal can read; empty for
     *                the other kinds
     */
    public record Signal(String name, Kind kind, List<String> choices, String unit, String text) {
        /**
         * The kind is written in lower case, for example "scalar"; choices is left out when empty
         * and unit when null, so a BOOL signal carries only name, kind and text.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("kind", kind.name().toLowerCase(Locale.ROOT));
            if (!choices.isEmpty()) {
                JsonArray a = new JsonArray();
                choices.forEach(a::add);
                o.add("choices", a);
            }
            if (unit != null) {
                o.addProperty("unit", unit);
            }
            o.addProperty("text", text);
            return o;
        }
    }

    /**
     * These lists become the signals' choices as they are, and BindingCheck compares given values
     * against them exactly, case included, so "grounded" does not match "GROUNDED".
     */
    public static final List<String> TRANSPORT = List.of("GROUNDED", "AIRBORNE", "AQUATIC", "CLIMBING");
    public static final List<String> ATTACK = List.of("NONE", "CHARGE_START", "CHARGE_LOOP", "FIRING_PROJ",
            "WINDUP", "BREATHING", "BITING");
    public static final List<String> GRIP = List.of("NONE", "REACHING", "HOLDING");
    public static final List<String> STANCE = List.of("NONE", "SOFT_REPEL", "POSTURE", "ADVANCE", "RETREAT");
    public static final List<String> TURN = List.of("NONE", "LEFT", "RIGHT");
    /**
     * A value missing from this list is only a warning in BindingCheck, because the check relaxes
     * the error flag for the key "activity"; for every other choice signal it is an error.
     */
    public static final List<String> ACTIVITY = List.of("NONE", "beg", "bring", "buck", "command", "enmity",
            "explore", "forage", "friend", "loaf", "noise", "pack", "perch", "pilfer", "play", "prey", "rest",
            "rival", "space", "spar", "stuck", "threat", "wander", "warn", "rescue");
    /** The fauna poses, each signalled as {@code fauna_<pose>}. */
    public static final List<String> POSES = List.of("sprinting", "stalking", "alert", "eating",
            "sleeping", "posturing", "startled", "inviting", "bucking", "gliding", "wall_hit",
            "loafing", "perched", "playful", "fleeing");

    /**
     * Signals are kept in registration order, which is also the order signals() lists them in.
     */
    private static final List<Signal> SIGNALS = new ArrayList<>();

    static {
        choice("transport", TRANSPORT, "Where the body is: on the ground, in the air, in water, on a face");
        bool("is_sitting", "Sitting");
        bool("is_incapacitated", "Crippled: down and still");
        bool("is_charging_takeoff", "Crouched for a takeoff");
        bool("is_fin_split", "The fins are split");
        bool("is_hovering", "Hovering");
        bool("is_climbing", "Climbing in the air");

        choice("attack", ATTACK, "The attack under way");
        choice("grip", GRIP, "What the grip is doing");
        bool("isLowHealth", "Low on health");
        bool("isMeleeSwinging", "A melee swing is under way");
        bool("isMeleeFallback", "The melee cycle is past its first attack");
        bool("isSprinting", "Sprinting");
        bool("isStationary", "Standing still");
        bool("isBraking", "Braking in the air");
        bool("isBoosting", "Boosting in the air");
        bool("isAccelerating", "Speeding up in the air");
        bool("isDiveBreaking", "Pulling out of a dive");
        bool("isAbilityActive", "The secondary ability is open");
        bool("is_dodge_rolling", "A dodge's roll is on its way round");

        // Each pose becomes one flag; for example "wall_hit" gives the signal "fauna_wall_hit"
        // described as "The wall hit pose".
        for (String pose : POSES) {
            bool("fauna_" + pose, "The " + pose.replace('_', ' ') + " pose");
        }

        bool("isMoving", "Moving over the ground");
        scalar("horiz_speed", "blocks/tick", "Speed over the ground");
        scalar("heading_off", "deg", "How far the travel is off the facing");
        bool("is_steered", "A rider steers");
        bool("steps_reverse", "A steered body walks backward");

        scalar("vert_speed", "blocks/tick", "Vertical speed");
        scalar("world_vel_y", "blocks/tick", "Vertical speed in the world");
        scalar("total_speed", "blocks/tick", "Speed in all directions");
        scalar("normalized_y", null, "The vertical share of the motion, -1 to 1");
        scalar("local_vel_x", "blocks/tick", "Speed sideways in the body's frame");
        scalar("local_vel_y", "blocks/tick", "Speed up in the body's frame");
        scalar("local_vel_z", "blocks/tick", "Speed forward in the body's frame");
        scalar("gait_phase", null, "The gait's phase, 0 to 1");
        scalar("pitch", "deg", "The flight pitch");
        scalar("roll", "deg", "The flight roll");
        scalar("roll_abs", "deg", "The flight roll, unsigned");

        scalar("food_level", null, "Hunger");
        scalar("wariness", null, "Wariness, 0 to 1");
        bool("isBegging", "Begging");
        bool("isEating", "Eating");
        choice("activity", ACTIVITY, "The drive holding the body");
        choice("stance", STANCE, "The outward stance toward anything in sight");
        bool("isRefusing", "Refusing, a short pulse");
        // Registers six scalars, "temper_aggression" through "temper_sympathy", each read on a 0
        // to 1 scale.
        for (String trait : List.of("aggression", "bravery", "dominance", "energy",
                "nervousness", "sympathy")) {
            scalar("temper_" + trait, null, "The " + trait + " trait, 0 to 1");
        }

        scalar("yaw_rate", "deg/tick", "The turn rate on the spot");
        choice("turn_dir", TURN, "The turn's direction on the spot");
        bool("on_ground", "On the ground");
        bool("in_water", "In water");
        bool("is_in_air", "In the air");
        scalar("fall_distance", "blocks", "How far it has fallen");
        scalar("health_frac", null, "Health, 0 to 1");
        scalar("look_yaw", "deg", "The look's yaw off the body");
        scalar("look_pitch", "deg", "The look's pitch");
        bool("has_look_target", "Something to look at");
    }

    private SignalTable() {
    }

    /**
     * Callers get a read-only view of the shared list; a call to add or set on it throws
     * UnsupportedOperationException.
     */
    public static List<Signal> signals() {
        return Collections.unmodifiableList(SIGNALS);
    }

    /**
     * Scans the list and returns the first exact, case-sensitive match, or null when nothing
     * matches. BindingCheck first looks up the key as written; only if that fails and the key ends
     * in "In" does it strip those two letters and look again, so "attackIn" resolves to "attack"
     * while a real signal name is never cut short.
     */
    public static Signal find(String name) {
        for (Signal s : SIGNALS) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * These three helpers are called only from the static block, so SIGNALS gains entries only
     * while the class is loading.
     */
    private static void choice(String name, List<String> choices, String text) {
        SIGNALS.add(new Signal(name, Kind.ENUM, choices, null, text));
    }

    private static void bool(String name, String text) {
        SIGNALS.add(new Signal(name, Kind.BOOL, List.of(), null, text));
    }

    private static void scalar(String name, String unit, String text) {
        SIGNALS.add(new Signal(name, Kind.SCALAR, List.of(), unit, text));
    }
}
