package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.util.Mth;

/**
 * How much of an animal's appetite survives its arousal. Fear and annoyance are the two axes
 * of arousal; a fierce animal's appetite absorbs most of it, a placid one's little.
 */
public final class Arousal {

    private Arousal() {}

    /** The arousal, 0 calm … 1 fully roused: the mean of fear and annoyance. */
    public static float level(DriveContext context) {
        float fear = ThreatDrive.threatStore(context);
        float anger = context.reservoir("annoyance");
        return Mth.clamp((fear + anger) / SurvivalTuning.APPETITE_ABSORB_AXES, 0f, 1f);
    }

    /**
     * The share of appetite left, 0..1: arousal takes away what the animal's appetite does not
     * absorb, the absorbed share running from placid to fierce by aggression.
     */
    public static float appetite(DriveContext context) {
        float absorb = Mth.lerp(Mth.clamp(context.trait(Trait.AGGRESSION), 0f, 1f),
                SurvivalTuning.APPETITE_ABSORB_PLACID, SurvivalTuning.APPETITE_ABSORB_FIERCE);
        return 1f - level(context) * (1f - absorb);
    }
}
