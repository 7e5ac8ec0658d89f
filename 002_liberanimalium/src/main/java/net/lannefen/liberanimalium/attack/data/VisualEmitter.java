package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.lannefen.liberanimalium.attack.data.render.RenderConfig;

/**
 * A purely-visual emitter: renders a particle effect on a phase of the attack (fire / charge /
 * release) at one of the anchor points (source / projectile / impact).
 *
 * <p>The particle effect is driven by an {@link EmissionConfig} and an {@link EmitterSim}, composed
 * declaratively from data.
 */
public record VisualEmitter(
        String anchor,
        String phase,
        ChargeScale chargeScale,
        EmissionConfig emission,
        EmitterSim sim,
        RenderConfig render,
        // Force-floor (optional): 0 = always render (default).
        float minPower
) implements EmitterConfig {

    /** The attack phases a VFX emitter can fire on. */
    public static final String PHASE_FIRE = "fire";
    public static final String PHASE_CHARGE = "charge";
    public static final String PHASE_RELEASE = "release";

    /**
     * Anchor and phase are free strings that the codec never checks. A value matching none of the
     * names makes every anchor or phase test below return false.
     */
    @Override public String kind() { return "visual"; }

    /**
     * The constant goes first, so a null anchor passed through a constructor returns false instead
     * of throwing.
     */
    public boolean isProjectileAnchored() { return "projectile".equals(anchor); }
    public boolean isSourceAnchored() { return "source".equals(anchor); }
    public boolean isImpactAnchored() { return "impact".equals(anchor); }

    public boolean isFirePhase() { return PHASE_FIRE.equals(phase); }
    public boolean isChargePhase() { return PHASE_CHARGE.equals(phase); }
    public boolean isReleasePhase() { return PHASE_RELEASE.equals(phase); }

    public record ChargeScale(boolean count, boolean size) {
        public static final ChargeScale NONE = new ChargeScale(false, false);
        /**
         * Both flags default to false, so an empty object decodes equal to NONE.
         */
        public static final Codec<ChargeScale> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("count", false).forGetter(ChargeScale::count),
                Codec.BOOL.optionalFieldOf("size", false).forGetter(ChargeScale::size)
        ).apply(i, ChargeScale::new));
    }

    /**
     * Convenience ctor without a force-floor (minPower 0 = always render).
     */
    public VisualEmitter(String anchor, String phase, ChargeScale chargeScale,
                         EmissionConfig emission, EmitterSim sim, RenderConfig render) {
        // A floor of 0 means the emitter renders at any power.
        this(anchor, phase, chargeScale, emission, sim, render, 0.0f);
    }

    /**
     * Only "render" is required and decoding fails without it. A minimal entry renders at the
     * source on the fire phase, with no charge scaling.
     */
    public static final Codec<VisualEmitter> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("anchor", "source").forGetter(VisualEmitter::anchor),
            Codec.STRING.optionalFieldOf("phase", PHASE_FIRE).forGetter(VisualEmitter::phase),
            ChargeScale.CODEC.optionalFieldOf("charge_scale", ChargeScale.NONE).forGetter(VisualEmitter::chargeScale),
            EmissionConfig.CODEC.optionalFieldOf("emission", EmissionConfig.POINT_SINGLE).forGetter(VisualEmitter::emission),
            EmitterSim.CODEC.optionalFieldOf("sim", EmitterSim.DEFAULT).forGetter(VisualEmitter::sim),
            RenderConfig.CODEC.fieldOf("render").forGetter(VisualEmitter::render),
            // Optional force-floor: 0 = always render.
            Codec.FLOAT.optionalFieldOf("min_power", 0.0f).forGetter(VisualEmitter::minPower)
    ).apply(i, VisualEmitter::new));
}
