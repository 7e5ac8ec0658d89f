package net.lannefen.liberanimalium.ride.render;

import java.util.List;
import java.util.Locale;

/**
 * A tunable first-person arm pose: an offset {@code x/y/z} and {@code yaw/pitch/roll} in degrees, with defaults it
 * can be reset to. Fields can be read and set by name.
 */
public final class ArmPose {
    /** The six tunable field names. */
    public static final List<String> FIELDS = List.of("x", "y", "z", "yaw", "pitch", "roll");

    /**
     * The defaults are fixed at construction, in the order of FIELDS.
     */
    private final float[] defaults;

    public float x;
    public float y;
    public float z;
    public float yaw;
    public float pitch;
    public float roll;

    /** Creates a pose whose defaults are the given values. */
    public ArmPose(float x, float y, float z, float yaw, float pitch, float roll) {
        this.defaults = new float[]{x, y, z, yaw, pitch, roll};
        reset();
    }

    /** Restores the default values. */
    public void reset() {
        x = defaults[0]; y = defaults[1]; z = defaults[2];
        yaw = defaults[3]; pitch = defaults[4]; roll = defaults[5];
    }

    /** One readable line describing the pose. */
    public String describe() {
        // Locale.ROOT keeps a dot as the decimal separator in every locale.
        return String.format(Locale.ROOT, "x %.3f  y %.3f  z %.3f  yaw %.1f  pitch %.1f  roll %.1f",
                    x, y, z, yaw, pitch, roll);
    }

    /** The named component's current value, or {@link Float#NaN} for an unknown name. */
    public float get(String name) {
        // Names are case-sensitive and match FIELDS. Test the result with Float.isNaN, since NaN
        // never equals itself.
        return switch (name) {
            case "x" -> x; case "y" -> y; case "z" -> z;
            case "yaw" -> yaw; case "pitch" -> pitch; case "roll" -> roll;
            default -> Float.NaN;
        };
    }

    /** Sets the named component, or returns false for an unknown name. */
    public boolean set(String name, float value) {
        // An unknown name leaves the pose unchanged.
        switch (name) {
            case "x" -> x = value;
            case "y" -> y = value;
            case "z" -> z = value;
            case "yaw" -> yaw = value;
            case "pitch" -> pitch = value;
            case "roll" -> roll = value;
            default -> { return false; }
        }
        return true;
    }
}
