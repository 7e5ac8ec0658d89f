package net.lannefen.liberanimalium.ride.flight.rotation;

import com.mojang.logging.LogUtils;

import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.util.Mth;
import net.minecraft.util.SmoothDouble;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.slf4j.Logger;

public class FaunaRotationModifiers {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Reference rate the per-frame turn and roll clamp is scaled by, so the limits follow the frame delta.
     */
    private static final double REFERENCE_HZ = 960;

    /**
     * Each NaN component is replaced by 0 on its own, with one warning per component per call, and
     * the other components are kept. Infinities pass through unchanged. The key only labels the
     * log message.
     */
    public static FaunaRotationContext.RotationModifier fixNaN(String key) {
        return (rotationInstant, context) -> {
            if (Double.isNaN(rotationInstant.pitch())) {
                rotationInstant = new FaunaRotationInstant(0, rotationInstant.yaw(), rotationInstant.roll());
                LOGGER.warn("NaN found in pitch for " + key + ", setting to 0 as fallback");
            }

            if (Double.isNaN(rotationInstant.yaw())) {
                rotationInstant = new FaunaRotationInstant(rotationInstant.pitch(), 0, rotationInstant.roll());
                LOGGER.warn("NaN found in yaw for " + key + ", setting to 0 as fallback");
            }

            if (Double.isNaN(rotationInstant.roll())) {
                rotationInstant = new FaunaRotationInstant(rotationInstant.pitch(), rotationInstant.yaw(), 0);
                LOGGER.warn("NaN found in roll for " + key + ", setting to 0 as fallback");
            }

            return rotationInstant;
        };
    }

    /**
     * Optionally inverts pitch and swaps the yaw and roll axes of the input.
     */
    public static FaunaRotationContext.RotationModifier configureAxes(boolean invertPitch) {
        return (rotationInstant, context) -> {
            // Applying this twice with the same flag restores the original instant.
            return new FaunaRotationInstant(
                invertPitch ? -rotationInstant.pitch() : rotationInstant.pitch(),
                rotationInstant.roll(),
                rotationInstant.yaw()
            );
        };
    }

    public static FaunaRotationContext.RotationModifier applySensitivity(double pSens, double ySens, double rSens) {
        return (rotationInstant, context) -> rotationInstant.multiply(pSens, ySens, rSens);
    }

    /**
     * The airspeed responsiveness of the body, a {@code 0..1} smooth fade across its usable airspeed band
     * ({@link net.lannefen.liberanimalium.body.physics.PhysicsSheet.Attitude#envelopeLow()}..
     * {@link net.lannefen.liberanimalium.body.physics.PhysicsSheet.Attitude#envelopeHigh()}). Returns 1 without a body.
     */
    public static double computeAirspeedEnvelope(FaunaBase fauna) {
        if (fauna == null) {
            return 1;
        }
        return envelopeAt(fauna, airspeedShare(fauna));
    }

    /**
     * The responsiveness at a given {@code share} of this species' usable airspeed: a smoothstep across
     * {@link PhysicsSheet.Attitude#envelopeLow()}..{@link PhysicsSheet.Attitude#envelopeHigh()}.
     */
    public static double envelopeAt(FaunaBase fauna, double share) {
        PhysicsSheet.Attitude a = fauna.attitudeNumbers();
        // With envelopeLow 0.2 and envelopeHigh 0.8, a share of 0.35 gives t = 0.25 and 0.25² × (3
        // − 0.5) ≈ 0.156. A share of 0.5 gives 0.5. Shares outside the band clamp to 0 or 1.
        double t = Mth.clamp((share - a.envelopeLow()) / (a.envelopeHigh() - a.envelopeLow()), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * The share of usable airspeed: for aquatic bodies the current speed over the top swim speed, otherwise the
     * throttled flying speed over the roll reference speed.
     */
    private static double airspeedShare(FaunaBase fauna) {
        if (fauna.isAquatic()) {
            FaunaStatSheet stats = fauna.getStatSheet();
            double top = stats == null ? 1.0 : WaterEngine.topSpeed(fauna, stats);
            // The max guards a zero or negative top speed. Without a stat sheet the share is the
            // raw speed.
            return fauna.getDeltaMovement().length() / Math.max(0.001, top);
        }

        double topSpeed = fauna.getAttributeValue(Attributes.FLYING_SPEED);
        // This can exceed 1 at full throttle, and envelopeAt clamps it.
        return fauna.getThrottleLevel() * topSpeed / PhysicsSheet.of(fauna).flight().rollReferenceSpeed();
    }

    public static FaunaRotationContext.RotationModifier applyTurnRateLimitNormalised(FaunaBase entity, float frameDelta) {
        return (rotationInstant, context) -> {
            double throttle = entity.getThrottleLevel();

            PhysicsSheet.Flight flight = entity.flightNumbers();
            float agility = entity.getStatSheet().agility();

            // Throttle raises the divisor, so faster flight turns slower. For example, turnRate 2,
            // agility 1.5, throttle 1 and penalty 0.5 give 3 / 1.5 = 2.
            float maxTurn = (float) (flight.turnRate() * agility / (1 + throttle * flight.turnSpeedPenalty()));
            float maxRoll = maxTurn * flight.rollRate();


            // A frameDelta of 1/960 leaves the limits unchanged, and twice that doubles them.
            float normFactor = (float) (frameDelta * REFERENCE_HZ);
            float normMaxTurn = maxTurn * normFactor;
            float normMaxRoll = maxRoll * normFactor;

            return new FaunaRotationInstant(
                Mth.clamp(rotationInstant.pitch(), -normMaxTurn, normMaxTurn),
                Mth.clamp(rotationInstant.yaw(), -normMaxTurn, normMaxTurn),
                Mth.clamp(rotationInstant.roll(), -normMaxRoll, normMaxRoll)
            );
        };
    }

    public static FaunaRotationContext.RotationModifier smoothing(SmoothDouble pS, SmoothDouble yS, SmoothDouble rS, double smoothness) {
        return smoothing(pS, yS, rS, smoothness, smoothness);
    }

    public static FaunaRotationContext.RotationModifier smoothing(SmoothDouble pS, SmoothDouble yS, SmoothDouble rS, double smoothness, double rollSmoothness) {
        return (rotationInstant, context) -> {
            // Smoothness 0 skips the SmoothDouble, so its state is not advanced. Otherwise the
            // factor is renderDelta / smoothness, so a larger smoothness responds more slowly.
            // Each SmoothDouble keeps its own state, so one instance must not be shared between
            // axes.
            return new FaunaRotationInstant(
                smoothness == 0 ? rotationInstant.pitch() : pS.getNewDeltaValue(rotationInstant.pitch(), 1 / smoothness * context.getRenderDelta()),
                smoothness == 0 ? rotationInstant.yaw() : yS.getNewDeltaValue(rotationInstant.yaw(), 1 / smoothness * context.getRenderDelta()),
                rollSmoothness == 0 ? rotationInstant.roll() : rS.getNewDeltaValue(rotationInstant.roll(), 1 / rollSmoothness * context.getRenderDelta())
            );
        };
    }

    public static FaunaRotationContext.RotationModifier banking(double bankingStrength, FaunaBase  body) {
        return (rotInstant, ctx) -> {
            // Banking is skipped during a flight-mode transition. With a null body it still runs,
            // using the attitude from PhysicsSheet.of(null) and an envelope of 1.
            if (body != null && body.getFlightModeTransitionTimer() > 0) return rotInstant;
            double delta = ctx.getRenderDelta();
            FaunaRotationInstant currRot = ctx.getCurrentRotation();

            double currRoll = currRot.roll() * (Math.PI / 180);
            double currPitch = currRot.pitch() * (Math.PI / 180);

            double speedEnvelope = computeAirspeedEnvelope(body);

            // cos(pitch) fades banking to 0 at ±90° pitch. The max stops it reversing past
            // vertical.
            double pitchDampening = Math.max(0, Math.cos(currPitch));
            // The pitch drop scales with the airspeed envelope. The yaw part uses the hull
            // conversion instead.
            double aeroYaw = bankingStrength * pitchDampening * speedEnvelope;

            // how much roll turns into yaw, blended from the low to the high value across the speed envelope
            double hullConversion = 1;
            if (body != null) {
                PhysicsSheet.Flight flight = body.flightNumbers();
                hullConversion = Mth.lerp(speedEnvelope, flight.bankYawLow(), flight.bankYawHigh());
            }
            double totalYawStrength = bankingStrength * pitchDampening * hullConversion;

            PhysicsSheet.Attitude a = body == null ? PhysicsSheet.of(null).attitude()
                    : body.attitudeNumbers();

            double dX = (Math.sin(currRoll) * Math.cos(currPitch) * a.bankYawGain()) * totalYawStrength;
            // (cos(roll) − 1) is 0 when level, −0.5 at 60° roll, −1 at 90° and −2 when inverted,
            // so the nose only drops while banked.
            double dY = ((-1 + Math.cos(currRoll)) * Math.cos(currPitch) * a.bankPitchDrop()) * aeroYaw;

            // The third argument is the current roll in radians.
            return rotInstant.addAbsolute(dX * delta, dY * delta, currRoll);
        };
    }

    /**
     * The level-off strength of the roll axis for the given {@link PhysicsSheet.Attitude} numbers and airspeed
     * envelope: an aerodynamic part with a floor that fades as speed rises, plus a hover boost that fades out with
     * {@link PhysicsSheet.Attitude#levelHoverFade()}. This is the roll factor {@link #autoLevel} applies.
     */
    public static double rollLevelFactor(PhysicsSheet.Attitude a, double speedEnvelope) {
        // For example, levelAero 1, floor 0.2, fade 1 and envelope 0.5 give an aero part of 1 ×
        // max(0.2, 0.5) = 0.5.
        double aeroFactor = a.levelAero() * Math.max(a.levelAeroFloor(), a.levelAeroFade() - speedEnvelope);
        return aeroFactor + a.levelHoverRoll() * Math.max(0.0, 1.0 - speedEnvelope * a.levelHoverFade());
    }

    public static FaunaRotationContext.RotationModifier autoLevel(double strengthPitch, double strengthRoll) {
        return (rotInstant, ctx) -> {
            double delta = ctx.getRenderDelta();
            FaunaRotationInstant currRot = ctx.getCurrentRotation();

            // Wrapping maps 350° to −10°, so levelling takes the short way back.
            double p = Mth.wrapDegrees(currRot.pitch());
            double r = Mth.wrapDegrees(currRot.roll());

            double speedEnvelope = computeAirspeedEnvelope(ctx.getBody());

            // pitch and roll share the aerodynamic part and differ in their hover boost
            PhysicsSheet.Attitude a = PhysicsSheet.of(ctx.getBody()).attitude();
            // This must stay equal to the aero part in rollLevelFactor, or pitch and roll level at
            // different aerodynamic rates.
            double aeroFactor = a.levelAero() * Math.max(a.levelAeroFloor(), a.levelAeroFade() - speedEnvelope);
            double hoverBoostPitch = a.levelHoverPitch() * Math.max(0.0, 1.0 - speedEnvelope * a.levelHoverFade());
            double rollFactor = rollLevelFactor(a, speedEnvelope);
            double pitchFactor = aeroFactor + hoverBoostPitch;

            // The correction is proportional and opposes the angle. With p = 20, strength 1, delta
            // 0.5 and factor 1, it adds −10.
            double dPitch = -p * strengthPitch * delta * pitchFactor;
            double dRoll = -r * strengthRoll * delta * rollFactor;

            // Yaw is never touched here.
            return rotInstant.add(dPitch, 0, dRoll);
        };
    }
}
