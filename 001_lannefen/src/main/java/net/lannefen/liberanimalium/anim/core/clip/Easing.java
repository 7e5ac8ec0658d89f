package net.lannefen.liberanimalium.anim.core.clip;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

/**
 * Named curves map progress from 0 to 1 onto eased progress, some of them taking one argument.
 * Lookup is by lower-case name.
 */
public final class Easing {

    public static List<String> names() {
        return List.copyOf(NAMED.keySet());
    }

    /** An ease by {@link #named name} when one is asked for, linear when the name does not exist: an
     * unrecognised easing leaves a bone moving in a straight line, never not at all. */
    public static Easing namedOrLinear(String name) {
        Easing easing = named(name);
        return easing == null ? LINEAR : easing;
    }

    /**
     * This must stay above LINEAR and the static block. Static initialisers run in text order and
     * register writes into this map.
     */
    private static final Map<String, Easing> NAMED = new LinkedHashMap<>();
    private final String name;
    private final DoubleFunction<DoubleUnaryOperator> curve;
    private final DoubleUnaryOperator plain;
    private final boolean keyframeData;
    private Easing(String name, DoubleFunction<DoubleUnaryOperator> curve, boolean keyframeData) {
        this.name = name;
        this.curve = curve;
        // Every curve is built once with NaN, meaning no argument, so each must accept NaN.
        this.plain = curve.apply(Double.NaN);
        this.keyframeData = keyframeData;
    }

    private static Easing register(String name, DoubleFunction<DoubleUnaryOperator> curve) {
        Easing easing = new Easing(name, curve, false);
        NAMED.put(name, easing);
        return easing;
    }

    /**
     * Registers {@code easein}, {@code easeout} and {@code easeinout} from one basic function
     */
    private static void family(String name, DoubleFunction<DoubleUnaryOperator> in) {
        register("easein" + name, arg -> in.apply(arg));
        register("easeout" + name, arg -> out(in.apply(arg)));
        register("easeinout" + name, arg -> inOut(in.apply(arg)));
    }

    /**
     * The in-curve mirrored about the point {@code (0.5, 0.5)}.
     */
    private static DoubleUnaryOperator out(DoubleUnaryOperator f) {
        // For quad at t = 0.25 this gives 1 - 0.75² = 0.4375.
        return t -> 1 - f.applyAsDouble(1 - t);
    }

    /**
     * {@code easein} on the front half of the motion and the mirror of it on the back: it starts slow, races through the middle and settles.
     */
    private static DoubleUnaryOperator inOut(DoubleUnaryOperator f) {
        // Both halves meet at 0.5 whenever f(1) is 1.
        return t -> t < 0.5
                ? f.applyAsDouble(t * 2) / 2
                : 1 - f.applyAsDouble((1 - t) * 2) / 2;
    }

    /**
     * A cubic Catmull-Rom spline between {@code p1} and {@code p2}, with {@code p0} and {@code p3} as the neighbours.
     */
    private static double catmullRom(double t, double p0, double p1, double p2, double p3) {
        // This returns p1 at t = 0 and p2 at t = 1.
        return 0.5 * (2 * p1
                + (p2 - p0) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
    }

    /** A symmetric Catmull-Rom ease over a unit segment, used when a keyframe carries no neighbour values. */
    private static final DoubleUnaryOperator CATMULL_ROM = inOut(t -> catmullRom(t, 0, 0, 1, 1));

    // Straight interpolation, also the fallback for unknown names
    public static final Easing LINEAR = register("linear", arg -> t -> t);
    public static final Easing CATMULLROM;

    static {
        // "none" is another name for linear
        NAMED.put("none", LINEAR);

        // Snaps to evenly spaced steps; the argument is the step count, at least 2.
        register(
                "step",
                arg -> {
                    // Without an argument there are 2 steps. A fractional count is truncated, so
                    // 3.7 gives 3.
                    double n = Double.isNaN(arg) ? 2 : arg;
                    // This throws each time a frame with such an argument is evaluated, not when
                    // the clip is read.
                    if (n < 2) throw new IllegalArgumentException("Steps must be >= 2, got: " + n);
                    int steps = (int) n;

                    return t -> {
                        if (t < 0) return 0;

                        double stepLength = 1.0 / steps;
                        double last = (steps - 1) * stepLength;
                        // The output never reaches 1; lerp supplies the end value once the frame
                        // is over. With 4 steps, t = 0.6 gives 0.5 and t = 0.9 gives 0.75.
                        if (t >= last) return last;

                        int left = 0;
                        int right = steps - 1;
                        while (right - left != 1) {
                            int test = left + (right - left) / 2;
                            if (t >= test * stepLength) left = test;
                            else right = test;
                        }
                        return left * stepLength;
                    };
                }
        );

        family("sine", arg -> n -> 1 - Math.cos(n * Math.PI / 2));
        family("quad", arg -> n -> n * n);
        family("cubic", arg -> n -> n * n * n);
        family("quart", arg -> n -> Math.pow(n, 4));
        family("quint", arg -> n -> Math.pow(n, 5));
        family("expo", arg -> n -> Math.pow(2, 10 * (n - 1)));
        family("circ", arg -> n -> 1 - Math.sqrt(1 - n * n));

        // Overshoots; the argument scales the overshoot
        family(
                "back",
                arg -> {
                    // The argument multiplies the default, so 2 gives 3.40316.
                    double n = Double.isNaN(arg) ? 1.70158 : arg * 1.70158;
                    return t -> t * t * ((n + 1) * t - n);
                }
        );

        // The oscillation dies out, so the curve still lands on 1 at the very end
        family(
                "elastic",
                arg -> {
                    double n = Double.isNaN(arg) ? 1 : arg;
                    // At t = 1 the cosine cube is 0, giving exactly 1; at t = 0 it gives 0.
                    return t -> 1 - Math.pow(Math.cos(t * Math.PI / 2), 3) * Math.cos(t * n * Math.PI);
                }
        );

        // Four parabolic bounces; the argument defaults to 0.5
        family(
                "bounce",
                arg -> {
                    double n = Double.isNaN(arg) ? 0.5 : arg;
                    // The result is the lowest of four parabolas. At t = 1 the last one is n³ + 1
                    // - n³ = 1.
                    return t -> Math.min(Math.min(
                            7.5625 * t * t,
                            30.25 * n * Math.pow(t - 6 / 11f, 2) + 1 - n
                    ), Math.min(
                            121 * n * n * Math.pow(t - 18 / 22f, 2) + 1 - n * n,
                            484 * n * n * n * Math.pow(t - 21 / 22f, 2) + 1 - n * n * n
                    ));
                }
        );

        // This is built directly so it can carry keyframeData. Its curve ignores the argument.
        CATMULLROM = new Easing("catmullrom", arg -> CATMULL_ROM, true);
        NAMED.put("catmullrom", CATMULLROM);
    }

    /**
     * This easing's curve for an argument.
     *
     * @param argument the keyframe's {@code easingArgs}. Pass {@link Double#NaN} for none.
     */
    public DoubleUnaryOperator curve(double argument) {
        // Only the no-argument curve is cached. Any argument builds a new operator on every call.
        return Double.isNaN(argument) ? plain : curve.apply(argument);
    }

    /**
     * Eases from {@code start} to {@code end} over {@code length} ticks.
     * Once {@code tick} reaches {@code length} the result is {@code end}, narrowed to float unless the easing is Catmull-Rom.
     *
     * @param tick  the ticks into this keyframe, {@code 0} leaving it at {@code start}.
     * @param start the value the keyframe starts on.
     * @param end   the value it lands on.
     * @param override the easing every keyframe uses, or null to honour what each keyframe asks,
     *                 same as {@link Channel#value}.
     */
    public static double lerp(Keyframe keyframe, double tick, double length, double start, double end, Easing override) {
        Easing authored = keyframe == null ? LINEAR : keyframe.easing();
        Easing easing = override;

        // A Catmull-Rom override only applies to keyframes already authored as Catmull-Rom; every
        // other frame keeps its own easing.
        if (easing == null || easing.keyframeData && easing != authored) easing = authored;
        // This runs before the division below, so frames of 0 ticks never divide by zero. As a
        // float, an end of 0.1 reads 0.10000000149011612.
        if (tick >= length) return easing == CATMULLROM ? end : (float) end;

        double t = tick / length;
        if (easing == LINEAR) return start + (end - start) * t;

        double[] args = keyframe == null ? NO_ARGS : keyframe.args();

        if (easing == CATMULLROM) {
            // Without both neighbour values, fall back to the symmetric spline.
            if (args.length < 2) return start + (end - start) * CATMULL_ROM.applyAsDouble(t);
            // args[0] is the value before start and args[1] the value after end.
            return catmullRom(t, args[0], start, end, args[1]);
        }

        // Other curves take the first argument, if any.
        return start + (end - start) * easing.curve(args.length == 0 ? Double.NaN : args[0]).applyAsDouble(t);
    }

    public String name() {
        return name;
    }

    /**
     * Whether the easing reads neighbour values from the keyframe's arguments, so it cannot override
     * a keyframe that uses a different easing.
     */
    public boolean keyframeData() {
        return keyframeData;
    }

    public static Easing named(String name) {
        // All registered names are lower case. The ROOT locale keeps the case-folding the same in
        // every default locale.
        return name == null ? null : NAMED.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name;
    }

    private static final double[] NO_ARGS = new double[0];
}
