/*
 * Builds the client settings spec for dragon riding, the camera, the book, ask popups, HUD
 * placement and dragon drawing style, and reads and writes those settings through static helpers.
 * The static block hands a fresh builder to the private constructor, which defines each value in
 * order under a "client" section, and keeps both the resulting instance and the spec. The getters
 * read through getSafe, which yields each value's default until the spec has loaded, so callers
 * may ask early without failing. The setters and the HudPlace writers do nothing before load, and
 * after changing a value they save the spec.
 */
package net.lannefen.bookofdragons.config;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import net.lannefen.bookofdragons.client.gui.hud.Reticles;
import net.lannefen.liberanimalium.platform.Services;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class ModClientConfig {

    public static final ModConfigSpec SPEC;
    public static final ModClientConfig INSTANCE;

    static {
        // configure runs the constructor with the builder and returns the built instance paired
        // with its spec. SPEC stays null until this block finishes, so nothing the constructor
        // calls may go through getSafe.
        final Pair<ModClientConfig, ModConfigSpec> specPair = new ModConfigSpec.Builder()
                .configure(ModClientConfig::new);
        INSTANCE = specPair.getLeft();
        SPEC = specPair.getRight();
    }

    /**
     * isSprintToggleMode reports true for TOGGLE and false for HOLD; the spec defaults to TOGGLE.
     */
    public enum SprintMode {
        HOLD,   // Sprint while holding the key (like vanilla)
        TOGGLE  // Press once to start sprinting, press again to stop
    }

    public enum CameraPerspective {
        FIRST_PERSON,  // First-person camera while riding
        THIRD_PERSON   // Third-person camera (behind the dragon)
    }

    public final ModConfigSpec.EnumValue<SprintMode> sprintMode;
    public final ModConfigSpec.BooleanValue readableBookFont;
    public final ModConfigSpec.BooleanValue bookNewMarks;
    public final ModConfigSpec.BooleanValue askPopups;
    /** Seconds before the same ask shows again when the player looks away and back. */
    public final ModConfigSpec.DoubleValue askRepeatSeconds;
    public final ModConfigSpec.BooleanValue cameraRollEnabled;
    public final ModConfigSpec.DoubleValue thirdPersonDistance;
    public final ModConfigSpec.DoubleValue firstPersonFovOffset;
    public final ModConfigSpec.BooleanValue barrelRollEnabled;
    public final ModConfigSpec.BooleanValue speedFovEffectEnabled;
    public final ModConfigSpec.DoubleValue speedFovEffectStrength;
    public final ModConfigSpec.DoubleValue dragonMouseSensitivity;
    public final ModConfigSpec.EnumValue<CameraPerspective> ridingCameraPerspective;
    /** Whether to remember the last-used camera perspective while riding (overrides ridingCameraPerspective). */
    public final ModConfigSpec.BooleanValue rememberLastCameraPerspective;
    public final ModConfigSpec.BooleanValue dragonCameraLooseFollow;
    /**
     * The spring settings share their ranges: stiffness and damping run from 0 to 100 with
     * defaults 30 and 15, and the three looseness values run from 0 to 1, forward defaulting to
     * 0.125 against 0.5 for the other two.
     */
    public final ModConfigSpec.DoubleValue cinematicRotStiffness;
    public final ModConfigSpec.DoubleValue cinematicRotDamping;
    public final ModConfigSpec.DoubleValue cinematicPosStiffness;
    public final ModConfigSpec.DoubleValue cinematicPosDamping;
    public final ModConfigSpec.DoubleValue cinematicRotLooseness;
    public final ModConfigSpec.DoubleValue cinematicPosLoosenessLateral;
    public final ModConfigSpec.DoubleValue cinematicPosLoosenessForward;
    /** Procedural tail and neck physics, body tilt and leg reach on dragons. */
    public final ModConfigSpec.BooleanValue proceduralRigEnabled;
    /** Camera shake in the buffeting of fast flight and dives. */
    public final ModConfigSpec.BooleanValue turbulenceEnabled;
    /** Multiplier on the turbulence amplitude. */
    public final ModConfigSpec.DoubleValue turbulenceStrength;
    /** Streaks of foreground air past the rider as speed rises. */
    public final ModConfigSpec.BooleanValue speedLinesEnabled;
    public final ModConfigSpec.BooleanValue plushSoundsEnabled;
    /** Seconds for the camera to swing 90 degrees entering or leaving free look. */
    public final ModConfigSpec.DoubleValue viewSwingSeconds;
    public final Reticle playerReticle;
    /** Where the pinned-dragons panel, the bucking frame and the book strip sit on the screen. */
    public final HudPlace pinnedHud;
    public final HudPlace buckingHud;
    public final HudPlace stripHud;
    /** Ids of the dragons drawn in the NBD style; every other dragon is drawn in the BOD style. */
    public final ModConfigSpec.ConfigValue<List<? extends String>> nbdDragons;

    /** A configurable crosshair: visibility, style, colour, size and opacity. */
    public static final class Reticle {
        public final ModConfigSpec.BooleanValue shown;
        public final ModConfigSpec.ConfigValue<String> style;
        public final ModConfigSpec.ConfigValue<String> color;
        public final ModConfigSpec.DoubleValue size;
        public final ModConfigSpec.DoubleValue opacity;

        /**
         * Pushes a subsection named by key, defines the five values inside it, then pops. Without
         * the pop, every value defined after the reticle would land inside its subsection. The
         * translation key built from key is attached to shown, the define that follows it.
         */
        Reticle(ModConfigSpec.Builder b, String key, String description, String defStyle, String defColor, double defSize, double defOp) {
            b.comment(description).push(key);
            shown = b.translation("bookofdragons.config." + key).define("shown", true);
            style = b.comment("cross, dot, circle, ring_dot, brackets, chevron, or a texture in textures/gui/reticle/")
                    .define("style", defStyle);
            // Accepts exactly six hex digits, with or without a leading #, so "#FFFFFF" and
            // "ff8800" pass, while "#FFF" or a non-string value is rejected.
            color = b.comment("Colour as #RRGGBB").define("color", defColor, value ->
                    value instanceof String s && s.matches("#?[0-9a-fA-F]{6}"));
            size = b.comment("Width in GUI pixels").defineInRange("size", defSize, 4.0, 48.0);
            opacity = b.defineInRange("opacity", defOp, 0.1, 1.0);
            b.pop();
        }

        /**
         * Each reader goes through getSafe, so a reticle drawn before the spec loads uses its
         * defaults.
         */
        public boolean isShown() { return ModClientConfig.getSafe(shown); }
        public String styleNow() { return ModClientConfig.getSafe(style); }
        /**
         * Hands the stored colour text and opacity to Reticles.argb and returns its int result.
         */
        public int argb() { return Reticles.argb(ModClientConfig.getSafe(color), ModClientConfig.getSafe(opacity)); }
        /**
         * Rounds the stored width to whole GUI pixels: 9.0 gives 9 and 9.5 gives 10. The range
         * keeps the stored width between 4 and 48.
         */
        public int sizeNow() { return (int) Math.round(ModClientConfig.getSafe(size)); }

    }

    /**
     * Where one HUD element sits: its centre as a share of the screen's width and height, so it
     * keeps its place when the window or GUI scale changes.
     */
    public static final class HudPlace {
        public final ModConfigSpec.DoubleValue x;
        public final ModConfigSpec.DoubleValue y;

        /** Like a reticle, each place lives in its own subsection named by key. */
        HudPlace(ModConfigSpec.Builder b, String key, String description, double defX, double defY) {
            b.comment(description).push(key);
            x = b.comment("Centre, as a share of the screen width").defineInRange("x", defX, 0.0, 1.0);
            y = b.comment("Centre, as a share of the screen height").defineInRange("y", defY, 0.0, 1.0);
            b.pop();
        }

        /** The top-left corner {x, y} of a w by h element on this screen, kept fully on it. */
        public int[] place(int screenW, int screenH, int w, int h) {
            // The centre share times the screen size, less half the element, gives the corner. For
            // example, with x at 0.88 on a 320-wide screen and a 100-wide element, 281.6 - 50 =
            // 231.6, which rounds to 232. The clamp below pulls that back to 320 - 100 = 220.
            int left = (int) Math.round(ModClientConfig.getSafe(x) * screenW - w / 2.0);
            int top = (int) Math.round(ModClientConfig.getSafe(y) * screenH - h / 2.0);
            // Clamped so the element stays on screen; one wider than the screen sticks to the edge.
            return new int[] {Math.max(0, Math.min(screenW - w, left)), Math.max(0, Math.min(screenH - h, top))};
        }

        /** Stores where a w by h element was dropped, with its corner at (left, top), and saves. */
        public void drop(int screenW, int screenH, int left, int top, int w, int h) {
            // Like the other setters, this is ignored until the spec loads.
            if (!SPEC.isLoaded() || screenW <= 0 || screenH <= 0) return;
            // Undoes place by storing the element's centre as a share, clamped to 0..1. A 100-wide
            // element dropped at left 220 on a 320-wide screen stores (220 + 50) / 320 = 0.84375.
            // The screen-size guard above keeps these divisions from dividing by zero.
            x.set(Math.max(0.0, Math.min(1.0, (left + w / 2.0) / screenW)));
            y.set(Math.max(0.0, Math.min(1.0, (top + h / 2.0) / screenH)));
            // Saving here means each drop is kept without a separate save call.
            SPEC.save();
        }

        /** Puts the element back where it starts out, and saves. */
        public void reset() {
            // Before load, place already reads the defaults through getSafe, so returning early
            // leaves the element at its starting place anyway.
            if (!SPEC.isLoaded()) return;
            x.set(x.getDefault());
            y.set(y.getDefault());
            SPEC.save();
        }
    }

    /**
     * Defines the values in the order they are written to the client section. Each comment and
     * translation call applies to the define that follows it. Reticle and HudPlace push and pop
     * their own subsections, so the closing pop at the end leaves only the client section.
     */
    private ModClientConfig(ModConfigSpec.Builder builder) {
        builder.comment("Book of Dragons Client Settings").push("client");

        sprintMode = builder
                .comment(
                        "Sprint mode while riding dragons",
                        "HOLD: Sprint while holding the sprint key (like vanilla)",
                        "TOGGLE: Press to start sprinting, press again to stop")
                .translation("bookofdragons.config.sprintMode")
                .defineEnum("sprintMode", SprintMode.TOGGLE);

        cameraRollEnabled = builder
                .comment(
                        "Enable camera roll while riding dragons",
                        "Set to false to disable for motion sickness accessibility")
                .translation("bookofdragons.config.cameraRollEnabled")
                .define("cameraRollEnabled", true);

        thirdPersonDistance = builder
                .comment("Third person camera distance when riding dragons")
                .translation("bookofdragons.config.thirdPersonDistance")
                .defineInRange("thirdPersonDistance", 8.0, 4.0, 100.0);

        firstPersonFovOffset = builder
                .comment("FOV offset for first-person view while riding")
                .translation("bookofdragons.config.firstPersonFovOffset")
                .defineInRange("firstPersonFovOffset", 0.0, -50.0, 50.0);

        barrelRollEnabled = builder
                .comment(
                        "Enable barrel roll with A/D keys while flying",
                        "When true: A/D causes the dragon to roll left/right",
                        "When false: A/D applies yaw (turn left/right) with natural banking")
                .translation("bookofdragons.config.barrelRollEnabled")
                .define("barrelRollEnabled", true);

        speedFovEffectEnabled = builder
                .comment("Enable speed-based FOV effects while flying")
                .translation("bookofdragons.config.speedFovEffectEnabled")
                .define("speedFovEffectEnabled", true);

        speedFovEffectStrength = builder
                .comment("Multiplier for the speed-based FOV effect")
                .translation("bookofdragons.config.speedFovEffectStrength")
                .defineInRange("speedFovEffectStrength", 1.0, 0.0, 10.0);

        dragonMouseSensitivity = builder
                .comment(
                        "Dragon flight mouse sensitivity multiplier",
                        "Applied on top of vanilla camera sensitivity after normalisation.",
                        "Increase if dragon controls feel too heavy (e.g. Raw Input disabled,",
                        "remote desktop, or low-DPI mouse with non-default pointer speed).",
                        "Default 1.0 = same feel as before for players with Raw Input enabled.")
                .translation("bookofdragons.config.dragonMouseSensitivity")
                .defineInRange("dragonMouseSensitivity", 1.0, 0.1, 10.0);

        ridingCameraPerspective = builder
                .comment(
                        "Preferred camera perspective when mounting a dragon",
                        "FIRST_PERSON: First-person view",
                        "THIRD_PERSON: Third-person view (behind the dragon)")
                .translation("bookofdragons.config.ridingCameraPerspective")
                .defineEnum("ridingCameraPerspective", CameraPerspective.THIRD_PERSON);

        rememberLastCameraPerspective = builder
                .comment(
                        "When true, remembers the last camera perspective used while riding",
                        "and restores it on the next mount instead of always switching to the preferred one")
                .translation("bookofdragons.config.rememberLastCameraPerspective")
                .define("rememberLastCameraPerspective", false);

        dragonCameraLooseFollow = builder
                .comment(
                        "Enable loose-follow camera for 3D barrel-roll flight (third-person only).",
                        "When true, the third-person camera lags slightly behind the dragon's rotation",
                        "with a small overshoot on settle, giving a cinematic feel.",
                        "Has no effect in first-person or 2D flight mode.")
                .translation("bookofdragons.config.dragonCameraLooseFollow")
                .define("dragonCameraLooseFollow", true);

        cinematicRotStiffness = builder
                .comment("Cinematic Camera: Rotation Stiffness")
                .translation("bookofdragons.config.cinematicRotStiffness")
                .defineInRange("cinematicRotStiffness", 30.0, 0.0, 100.0);
        cinematicRotDamping = builder
                .comment("Cinematic Camera: Rotation Damping")
                .translation("bookofdragons.config.cinematicRotDamping")
                .defineInRange("cinematicRotDamping", 15.0, 0.0, 100.0);
        cinematicPosStiffness = builder
                .comment("Cinematic Camera: Position Stiffness")
                .translation("bookofdragons.config.cinematicPosStiffness")
                .defineInRange("cinematicPosStiffness", 30.0, 0.0, 100.0);
        cinematicPosDamping = builder
                .comment("Cinematic Camera: Position Damping")
                .translation("bookofdragons.config.cinematicPosDamping")
                .defineInRange("cinematicPosDamping", 15.0, 0.0, 100.0);

        cinematicRotLooseness = builder
                .comment("Cinematic Camera: Rotation Looseness")
                .translation("bookofdragons.config.cinematicRotLooseness")
                .defineInRange("cinematicRotLooseness", 0.5, 0.0, 1.0);
        cinematicPosLoosenessLateral = builder
                .comment("Cinematic Camera: Position Looseness (Lateral)")
                .translation("bookofdragons.config.cinematicPosLoosenessLateral")
                .defineInRange("cinematicPosLoosenessLateral", 0.5, 0.0, 1.0);
        cinematicPosLoosenessForward = builder
                .comment("Cinematic Camera: Position Looseness (Forward)")
                .translation("bookofdragons.config.cinematicPosLoosenessForward")
                .defineInRange("cinematicPosLoosenessForward", 0.125, 0.0, 1.0);

        readableBookFont = builder
                .comment("Write the Book of Dragons in upright letters instead of the slanted hand")
                .translation("bookofdragons.config.readableBookFont")
                .define("readableBookFont", false);

        bookNewMarks = builder
                .comment("Mark the class ribbons and species pages of the Book of Dragons that hold something new")
                .translation("bookofdragons.config.bookNewMarks")
                .define("bookNewMarks", true);

        askPopups = builder
                .comment("Show what a wild dragon asks of you when you look at it")
                .translation("bookofdragons.config.askPopups")
                .define("askPopups", true);

        askRepeatSeconds = builder
                .comment("Seconds before the same ask shows again when you look away and back")
                .translation("bookofdragons.config.askRepeatSeconds")
                .defineInRange("askRepeatSeconds", 10.0, 0.0, 120.0);

        proceduralRigEnabled = builder
                .comment(
                        "Procedural animation on dragons: tail and neck physics, the body tilting to",
                        "the ground and the legs reaching for it. Off, dragons play their animations",
                        "as a distant dragon does")
                .translation("bookofdragons.config.proceduralRigEnabled")
                .define("proceduralRigEnabled", true);

        turbulenceEnabled = builder
                .comment("Shake the camera in the buffeting of fast flight and dives")
                .translation("bookofdragons.config.turbulenceEnabled")
                .define("turbulenceEnabled", true);
        turbulenceStrength = builder
                .comment("Multiplier for the turbulence shake")
                .translation("bookofdragons.config.turbulenceStrength")
                .defineInRange("turbulenceStrength", 1.0, 0.0, 3.0);

        speedLinesEnabled = builder
                .comment("Draw streaks of air rushing past the rider at speed")
                .translation("bookofdragons.config.speedLinesEnabled")
                .define("speedLinesEnabled", true);

        plushSoundsEnabled = builder
                .comment("Stuffed toys squeak when squeezed, hit or bounced")
                .translation("bookofdragons.config.plushSoundsEnabled")
                .define("plushSoundsEnabled", true);

        // The range of 0.1 to 3 seconds excludes zero, so the swing time is never zero.
        viewSwingSeconds = builder
                .comment("Seconds for the camera to turn 90 degrees entering or leaving free look")
                .translation("bookofdragons.config.viewSwingSeconds")
                .defineInRange("viewSwingSeconds", 0.5, 0.1, 3.0);

        playerReticle = new Reticle(builder, "playerReticle",
                "Third-person crosshair",
                "chevron", "#FFFFFF", 9.0, 1.0);

        // The bucking frame starts centred on two thirds of the width, where the QTE draws it; the
        // strip starts at the top centre.
        pinnedHud = new HudPlace(builder, "pinnedHud", "Pinned dragons panel", 0.88, 0.3);
        buckingHud = new HudPlace(builder, "buckingHud", "Bucking frame", 2.0 / 3.0, 0.5);
        stripHud = new HudPlace(builder, "stripHud", "Book strip", 0.5, 0.06);

        // The validator accepts any string element and the default list is empty, so with a fresh
        // config no dragon is in the NBD style.
        nbdDragons = builder
                .comment("The dragons drawn in the NBD style; every other dragon is drawn in the BOD style")
                .translation("bookofdragons.config.nbdDragons")
                .defineList("nbdDragons", List.of(), id -> id instanceof String);

        builder.pop();
    }

    /**
     * Before the spec loads this reads the default, TOGGLE, so it returns true.
     */
    public static boolean isSprintToggleMode() {
        return getSafe(INSTANCE.sprintMode) == SprintMode.TOGGLE;
    }

    public static boolean isCameraRollEnabled() {
        return getSafe(INSTANCE.cameraRollEnabled);
    }

    public static double getThirdPersonDistance() {
        return getSafe(INSTANCE.thirdPersonDistance);
    }

    public static double getFirstPersonFovOffset() {
        return getSafe(INSTANCE.firstPersonFovOffset);
    }

    public static boolean isBarrelRollEnabled() {
        return getSafe(INSTANCE.barrelRollEnabled);
    }

    public static boolean isSpeedFovEffectEnabled() {
        return getSafe(INSTANCE.speedFovEffectEnabled);
    }

    public static double getSpeedFovEffectStrength() {
        return getSafe(INSTANCE.speedFovEffectStrength);
    }

    public static double getDragonMouseSensitivity() {
        return getSafe(INSTANCE.dragonMouseSensitivity);
    }

    public static CameraPerspective getRidingCameraPerspective() {
        return getSafe(INSTANCE.ridingCameraPerspective);
    }

    public static boolean isRememberLastCameraPerspective() {
        return getSafe(INSTANCE.rememberLastCameraPerspective);
    }

    public static boolean isCameraLooseFollowEnabled() {
        return getSafe(INSTANCE.dragonCameraLooseFollow);
    }

    /**
     * One-line readers for the spring settings; like the other getters, they return the defaults
     * until the spec loads.
     */
    public static double getCinematicRotStiffness() { return getSafe(INSTANCE.cinematicRotStiffness); }
    public static double getCinematicRotDamping() { return getSafe(INSTANCE.cinematicRotDamping); }
    public static double getCinematicPosStiffness() { return getSafe(INSTANCE.cinematicPosStiffness); }
    public static double getCinematicPosDamping() { return getSafe(INSTANCE.cinematicPosDamping); }
    public static double getCinematicRotLooseness() { return getSafe(INSTANCE.cinematicRotLooseness); }
    public static double getCinematicPosLoosenessLateral() { return getSafe(INSTANCE.cinematicPosLoosenessLateral); }
    public static double getCinematicPosLoosenessForward() { return getSafe(INSTANCE.cinematicPosLoosenessForward); }

    public static boolean isReadableBookFont() {
        return getSafe(INSTANCE.readableBookFont);
    }

    public static boolean isBookNewMarks() {
        return getSafe(INSTANCE.bookNewMarks);
    }

    public static boolean isAskPopups() {
        return getSafe(INSTANCE.askPopups);
    }

    public static double getAskRepeatSeconds() {
        return getSafe(INSTANCE.askRepeatSeconds);
    }

    public static boolean isProceduralRigEnabled() {
        return getSafe(INSTANCE.proceduralRigEnabled);
    }

    public static boolean isTurbulenceEnabled() {
        return getSafe(INSTANCE.turbulenceEnabled);
    }

    public static double getTurbulenceStrength() {
        return getSafe(INSTANCE.turbulenceStrength);
    }

    public static boolean isSpeedLinesEnabled() {
        return getSafe(INSTANCE.speedLinesEnabled);
    }

    public static double getViewSwingSeconds() {
        return getSafe(INSTANCE.viewSwingSeconds);
    }

    public static boolean isPlushSoundsEnabled() {
        return getSafe(INSTANCE.plushSoundsEnabled);
    }

    /** Whether the dragon with this id is drawn in the NBD style; always false in production. */
    public static boolean isNbd(String id) {
        // The production check comes first, so in production the stored list is never consulted.
        // Otherwise contains matches ids exactly, case included, against the stored list.
        if (Services.platform().isProduction()) return false;
        return getSafe(INSTANCE.nbdDragons).contains(id);
    }

    /** Replaces the whole set, sorted, and saves the config. */
    public static void setNbdDragons(Collection<String> ids) {
        // Before load, nothing is stored or saved.
        if (!SPEC.isLoaded()) return;
        // The TreeSet sorts the ids and drops duplicates, so b, a, b is stored as [a, b]. A null
        // id makes the TreeSet or List.copyOf throw NullPointerException.
        INSTANCE.nbdDragons.set(List.copyOf(new TreeSet<>(ids)));
        SPEC.save();
    }

    public static void setReadableBookFont(boolean value) {
        // Ignored before load like the other setters. Otherwise it stores the choice and saves it
        // at once.
        if (!SPEC.isLoaded()) return;
        INSTANCE.readableBookFont.set(value);
        SPEC.save();
    }

    /**
     * The single read path for the getters: the stored value once the spec has loaded, otherwise
     * the value's declared default. Early callers therefore get the answers a config holding only
     * defaults would give.
     */
    private static <T> T getSafe(ModConfigSpec.ConfigValue<T> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

}
