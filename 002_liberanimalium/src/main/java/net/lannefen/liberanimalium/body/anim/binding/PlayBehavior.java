package net.lannefen.liberanimalium.body.anim.binding;

import java.util.Locale;

import mod.azure.azurelib.common.animation.play_behavior.AzPlayBehavior;
import mod.azure.azurelib.common.animation.play_behavior.AzPlayBehaviors;

/**
 * The playback directive of a signal: whether its animation repeats, plays once,
 * or plays once and holds its final frame. Each constant maps to the matching
 * AzureLib behavior through {@link #az}.
 */
public enum PlayBehavior {
    LOOP(AzPlayBehaviors.LOOP),
    PLAY_ONCE(AzPlayBehaviors.PLAY_ONCE),
    HOLD_ON_LAST_FRAME(AzPlayBehaviors.HOLD_ON_LAST_FRAME);

    /** The AzureLib behavior this directive maps to. */
    public final AzPlayBehavior az;

    PlayBehavior(AzPlayBehavior az) {
        this.az = az;
    }

    /** Parses the {@code play_behavior} JSON string; absent yields {@code defaultVal}, unknown yields {@link #LOOP}. */
    public static PlayBehavior parse(String s, PlayBehavior defaultVal) {
        // Only a null string, marking an absent key, yields the default.
        if (s == null) {
            return defaultVal;
        }
        // Matching ignores case, and Locale.ROOT keeps the upper-casing independent of the default
        // locale. Any unknown value lands on LOOP.
        return switch (s.toUpperCase(Locale.ROOT)) {
            case "PLAY_ONCE" -> PLAY_ONCE;
            case "HOLD_ON_LAST_FRAME" -> HOLD_ON_LAST_FRAME;
            default -> LOOP;
        };
    }
}
