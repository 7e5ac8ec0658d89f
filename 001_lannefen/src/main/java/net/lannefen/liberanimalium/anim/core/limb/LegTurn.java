package net.lannefen.liberanimalium.anim.core.limb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-leg turn bend: each leg accumulates a bend from the yaw rate on its own
 * side, which decays each tick and is clamped to the leg's limit. The bend is
 * drawn by interpolating between the previous and current tick's values.
 */
public final class LegTurn {
    /**
     * One leg's parameters: its bone, whether it is a left leg, how much yaw rate
     * builds bend, how fast the bend decays, and the largest bend allowed.
     */
    public record Leg(String bone, boolean left, double strength, double decay, double maxBend) {}

    private final List<Leg> legs;
    private final double[] accum;
    private final double[] before;

    public LegTurn(List<Leg> legs) {
        // The list is copied, so later changes to the argument are not seen.
        this.legs = List.copyOf(legs);
        // Each leg has three slots (x, y, z) starting at 3·i. Only y ever gains from yaw; x and z
        // only decay.
        this.accum = new double[3 * legs.size()];
        this.before = new double[3 * legs.size()];
    }

    public List<Leg> legs() {
        return legs;
    }

    /** Reads legs from an object of bone name to {@code [side, strength, decay, maxBend]}. */
    public static List<Leg> parse(JsonObject json) {
        List<Leg> legs = new ArrayList<>();
        // Null input gives an empty list.
        if (json == null) return legs;
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonArray()) continue;
            JsonArray a = entry.getValue().getAsJsonArray();
            // Entries that are not arrays, or that have fewer than 4 elements, are skipped. Extra
            // elements are ignored.
            if (a.size() < 4) continue;
            legs.add(new Leg(
                    entry.getKey(), "left".equalsIgnoreCase(a.get(0).getAsString()),
                    a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble()));
        }
        return legs;
    }

    /**
     * One tick: decay every bend, then, when grounded, add the yaw rate on the
     * leg's own side.
     */
    public void step(double omegaX, double omegaY, double omegaZ, boolean grounded) {
        // The previous values are saved before updating so that bend() can interpolate across the
        // tick.
        System.arraycopy(accum, 0, before, 0, accum.length);

        for (int i = 0; i < legs.size(); i++) {
            Leg leg = legs.get(i);
            int k = 3 * i;
            // Every axis decays by the leg's rate and is clamped to its maxBend.
            double y = accum[k + 1] * leg.decay();
            if (grounded) {
                // Left legs take only positive yaw rate and right legs only negative. For a left
                // leg with decay 0.9, strength 0.1 and omegaY 2, y becomes 0.9·y + 0.2, then is
                // clamped.
                double filtered = leg.left() ? Math.max(omegaY, 0) : Math.min(omegaY, 0);
                // Small yaw rates are ignored.
                if (Math.abs(filtered) < 0.8) filtered = 0;
                y += filtered * leg.strength();
            }
            accum[k]     = clamp(accum[k] * leg.decay(), leg.maxBend());
            accum[k + 1] = clamp(y, leg.maxBend());
            accum[k + 2] = clamp(accum[k + 2] * leg.decay(), leg.maxBend());
        }
    }

    /** The bend for leg {@code i}, interpolated between the last two ticks. */
    public double[] bend(int i, float partialTick, double[] out) {
        // out must hold at least 3 values.
        int k = 3 * i;
        for (int a = 0; a < 3; a++) {
            // A partialTick of 0 gives the previous tick and 1 the current one. For before 0.1,
            // accum 0.3 and partialTick 0.5, this gives 0.2.
            out[a] = before[k + a] + partialTick * (accum[k + a] - before[k + a]);
        }
        return out;
    }

    private static double clamp(double v, double max) {
        return v < -max ? -max : Math.min(v, max);
    }
}
