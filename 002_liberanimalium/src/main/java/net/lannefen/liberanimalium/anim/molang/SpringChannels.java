package net.lannefen.liberanimalium.anim.molang;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ObjDoubleConsumer;

import net.lannefen.liberanimalium.anim.rig.DampedSpring;
import net.lannefen.liberanimalium.anim.rig.Smoothing;

/**
 * Runs one controller's springs and reads its channels - the runtime half of {@link SpringChannelSpec}.
 *
 * <p>The springs are stepped by {@link #step}; {@link #evaluate} reads the channels against
 * values interpolated between the last two steps.
 */
public final class SpringChannels {

    private final Map<String, DampedSpring> springs = new HashMap<>();
    /** The latest values, by spring name. */
    private final Map<String, Double> values = new HashMap<>();
    /** The previous step's values, so a channel can sit between the two. */
    private final Map<String, Double> previous = new HashMap<>();
    /** The last evaluated channel values, by key. */
    private final Map<String, Double> channelValues = new HashMap<>();

    /** Forgets every spring and value. */
    public void reset() {
        springs.clear();
        values.clear();
        previous.clear();
        channelValues.clear();
    }

    /**
     * Advances every spring by {@code seconds} towards its target; when not {@code live}, the
     * target is 0.
     *
     * <p>A target that fails to evaluate contributes 0. A target reads the springs through
     * {@code spring.*}, seeing values already updated earlier in this step.
     */
    public void step(SpringChannelSpec spec, double seconds, boolean live) {
        // The values from before this step are kept, so value(name, lerp) can interpolate across
        // it.
        previous.clear();
        previous.putAll(values);
        // SPRINGS is a single static namespace, so step and evaluate on different instances must
        // not interleave. Springs earlier in declaration order already show this step's value;
        // later ones still show the last step's.
        SpringChannelSpec.SPRINGS.bind(this::value);
        try {
            for (SpringChannelSpec.Spring s : spec.springs.values()) {
                // Springs are created on first step. One later dropped from the spec stays in this
                // map and in names().
                DampedSpring spring = springs.computeIfAbsent(s.name, n -> new DampedSpring());
                double target = live ? s.target().eval(0.0) : 0.0;
                if (Smoothing.on) {
                    spring.step(target, seconds, s.frequency, s.damping, s.limit);
                } else {
                    // with smoothing off, jump straight to the target, bounded by the limit
                    double bound = s.limit > 0.0 ? s.limit : Double.MAX_VALUE;
                    // A non-finite target resets the spring to 0.
                    spring.reset(Double.isFinite(target) ? Math.max(-bound, Math.min(bound, target)) : 0.0);
                }
                // Stored at once, so springs later in this loop read the new value.
                values.put(s.name, spring.value());
            }
        } finally {
            // Unbound even when a step throws, so nothing reads this instance's values afterwards.
            SpringChannelSpec.SPRINGS.unbind();
        }
    }

    /**
     * Evaluates every channel with {@code spring.*} reading {@code lerp} of the way between the
     * last two steps, and hands each value to {@code out}.
     */
    public void evaluate(SpringChannelSpec spec, double lerp,
            ObjDoubleConsumer<SpringChannelSpec.Channel> out) {
        SpringChannelSpec.SPRINGS.bind(name -> value(name, lerp));
        try {
            for (SpringChannelSpec.Channel c : spec.channels.values()) {
                double v = c.expression().eval(0.0);
                // A non-finite result is stored and passed on as 0.
                if (!Double.isFinite(v)) v = 0.0;
                channelValues.put(c.key(), v);
                out.accept(c, v);
            }
        } finally {
            SpringChannelSpec.SPRINGS.unbind();
        }
    }

    /** The spring's latest value, or 0 when it does not exist. */
    public double value(String name) {
        Double v = values.get(name);
        return v == null ? 0.0 : v;
    }

    /** The value {@code lerp} of the way from the previous step to the current one. */
    public double value(String name, double lerp) {
        Double n = values.get(name);
        Double o = previous.get(name);
        double vN = n == null ? 0.0 : n;
        // With no previous value, for example on a spring's first step, it holds at the latest
        // value instead of rising from 0. For example, previous 1, latest 3 and lerp 0.25 give
        // 1.5.
        double vO = o == null ? vN : o;
        return vO + (vN - vO) * lerp;
    }

    /** A channel's latest value. Keys are {@code <bone>.<dof>}. */
    public double channel(String key) {
        Double v = channelValues.get(key);
        return v == null ? 0.0 : v;
    }

    /** Every spring stepped so far. */
    public Set<String> names() {
        // This is the live key set, including springs no longer in the spec.
        return springs.keySet();
    }

    /**
     * Gives a spring some speed.
     *
     * @return false when no spring answers to the name
     */
    public boolean kick(String name, double unitsPerSecond) {
        DampedSpring s = springs.get(name);
        // Only a spring that has been stepped at least once can be kicked.
        if (s == null) return false;
        s.kick(unitsPerSecond);
        return true;
    }

}
