/*
 * Connects this mod's configuration to the shared RideSettings, WorldRules and WindSettings
 * sources. install registers one adapter of each kind. Every adapter method reads its value from
 * the config at the moment it is asked, so nothing is copied and a changed setting shows on the
 * next query. Ride values come from ModClientConfig and world rules from ModCommonConfig's static
 * accessors. Wind values come from fields of ModCommonConfig.INSTANCE, through a guarded read that
 * falls back to the WindSettings.Source defaults.
 */
package net.lannefen.bookofdragons.config;

import java.util.function.Function;

import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.config.WindSettings;
import net.lannefen.liberanimalium.config.WorldRules;

/**
 * Hands this mod's config values to the shared {@link RideSettings}, {@link WorldRules} and
 * {@link WindSettings} sources.
 */
public final class DragonSettings {

    /**
     * Holds no state and is never instantiated; install is its only public method.
     */
    private DragonSettings() {
    }

    /**
     * The ride source is registered under the mod id bookofdragons, while the world and wind
     * sources are installed without an id; each call hands over a fresh adapter instance.
     */
    public static void install() {
        RideSettings.install("bookofdragons", new Ride());
        WorldRules.install(new World());
        WindSettings.install(new Wind());
    }

    /**
     * Ride and camera adapter: each override returns its ModClientConfig getter's value as is,
     * with no scaling or clamping here.
     */
    private static final class Ride implements RideSettings.Source {

        @Override
        public boolean sprintToggles() {
            return ModClientConfig.isSprintToggleMode();
        }

        @Override
        public boolean cameraRoll() {
            return ModClientConfig.isCameraRollEnabled();
        }

        @Override
        public double thirdPersonDistance() {
            return ModClientConfig.getThirdPersonDistance();
        }

        @Override
        public double firstPersonFovOffset() {
            return ModClientConfig.getFirstPersonFovOffset();
        }

        @Override
        public boolean barrelRoll() {
            return ModClientConfig.isBarrelRollEnabled();
        }

        @Override
        public boolean speedFov() {
            return ModClientConfig.isSpeedFovEffectEnabled();
        }

        @Override
        public double speedFovStrength() {
            return ModClientConfig.getSpeedFovEffectStrength();
        }

        @Override
        public double mouseSensitivity() {
            return ModClientConfig.getDragonMouseSensitivity();
        }

        @Override
        public boolean ridesInFirstPerson() {
            // Compares the configured riding perspective with FIRST_PERSON by identity; every
            // other configured perspective gives false.
            return ModClientConfig.getRidingCameraPerspective()
                    == ModClientConfig.CameraPerspective.FIRST_PERSON;
        }

        @Override
        public boolean remembersLastPerspective() {
            return ModClientConfig.isRememberLastCameraPerspective();
        }

        @Override
        public boolean cameraLooseFollow() {
            return ModClientConfig.isCameraLooseFollowEnabled();
        }

        @Override
        public double cinematicRotStiffness() {
            return ModClientConfig.getCinematicRotStiffness();
        }

        @Override
        public double cinematicRotDamping() {
            return ModClientConfig.getCinematicRotDamping();
        }

        @Override
        public double cinematicPosStiffness() {
            return ModClientConfig.getCinematicPosStiffness();
        }

        @Override
        public double cinematicPosDamping() {
            return ModClientConfig.getCinematicPosDamping();
        }

        @Override
        public double cinematicRotLooseness() {
            return ModClientConfig.getCinematicRotLooseness();
        }

        @Override
        public double cinematicPosLoosenessLateral() {
            return ModClientConfig.getCinematicPosLoosenessLateral();
        }

        @Override
        public double cinematicPosLoosenessForward() {
            return ModClientConfig.getCinematicPosLoosenessForward();
        }

        @Override
        public boolean proceduralRig() {
            return ModClientConfig.isProceduralRigEnabled();
        }

        @Override
        public boolean turbulence() {
            return ModClientConfig.isTurbulenceEnabled();
        }

        @Override
        public double turbulenceStrength() {
            return ModClientConfig.getTurbulenceStrength();
        }

        @Override
        public boolean speedLines() {
            return ModClientConfig.isSpeedLinesEnabled();
        }

        @Override
        public double viewSwingSeconds() {
            return ModClientConfig.getViewSwingSeconds();
        }
    }

    /**
     * World-rule adapter over ModCommonConfig's static accessors; unlike Wind it has no try/catch,
     * so an exception thrown while reading the config reaches the caller.
     */
    private static final class World implements WorldRules.Source {

        @Override
        public boolean maySetFire() {
            return ModCommonConfig.dragonsMaySetFire();
        }

        @Override
        public boolean mayBreakBlocks() {
            return ModCommonConfig.dragonsMayBreakBlocks();
        }

        @Override
        public boolean qteTapAssist() {
            return ModCommonConfig.isQteTapAssistEnabled();
        }

        @Override
        public boolean grabPlayers() {
            return ModCommonConfig.dragonsMayGrabPlayers();
        }

        @Override
        public float strangerShare() {
            return ModCommonConfig.strangerReactionShare();
        }

        @Override
        public boolean incapacitation() {
            return ModCommonConfig.incapacitationOn();
        }
    }

    /**
     * The wind's tuning values, each answered live from ModCommonConfig. Until the config can be
     * read, each falls back to WindSettings' own default.
     */
    private static final class Wind implements WindSettings.Source {

        /**
         * Applies the getter to ModCommonConfig.INSTANCE and returns fallback if that throws
         * IllegalStateException or NullPointerException, for example when INSTANCE is still null;
         * any other exception still propagates.
         */
        private static <T> T read(Function<ModCommonConfig, T> value, T fallback) {
            try { return value.apply(ModCommonConfig.INSTANCE); }
            catch (IllegalStateException | NullPointerException e) { return fallback; }
        }

        @Override
        public boolean enabled() {
            // The fallback argument is the interface's default method, and it is called eagerly on
            // every query even when the config read succeeds, so that default must stay cheap and
            // free of side effects.
            return read(c -> c.windEnabled.get(), WindSettings.Source.super.enabled());
        }

        @Override
        public double fullStrength() {
            // For the double settings T is the boxed Double, and the fallback is boxed to match;
            // read's result is unboxed to double on return.
            return read(c -> c.windFullStrength.get(), WindSettings.Source.super.fullStrength());
        }

        @Override
        public double taper() {
            return read(c -> c.windTaper.get(), WindSettings.Source.super.taper());
        }

        @Override
        public double flight() {
            return read(c -> c.windFlight.get(), WindSettings.Source.super.flight());
        }

        @Override
        public double lean() {
            return read(c -> c.windLean.get(), WindSettings.Source.super.lean());
        }

        @Override
        public double sway() {
            return read(c -> c.windSway.get(), WindSettings.Source.super.sway());
        }

        @Override
        public double membranes() {
            return read(c -> c.windMembranes.get(), WindSettings.Source.super.membranes());
        }

        @Override
        public double attacks() {
            // Like the other wind values, this is returned as read with no range check here, so
            // any limits belong to the config definition.
            return read(c -> c.windAttacks.get(), WindSettings.Source.super.attacks());
        }
    }
}
