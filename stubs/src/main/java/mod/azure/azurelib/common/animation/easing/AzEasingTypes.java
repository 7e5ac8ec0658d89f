// Stand-in for AzureLib's mod.azure.azurelib.common.animation.easing.AzEasingTypes: only what this project calls.
package mod.azure.azurelib.common.animation.easing;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import java.util.function.Function;

import mod.azure.azurelib.common.animation.controller.keyframe.AzAnimationPoint;

/** The built-in easing curves (Bedrock names), registered with {@link AzEasingTypeRegistry}. */
public final class AzEasingTypes {
    private AzEasingTypes() {
    }

    /** An easing defined by its curve alone. */
    private record Curve(String name, Function<Double, Double2DoubleFunction> curve) implements AzEasingType {
        @Override
        public Double2DoubleFunction buildTransformer(Double value) {
            return curve.apply(value);
        }
    }

    private static AzEasingType curve(String name, Function<Double, Double2DoubleFunction> curve) {
        return AzEasingTypeRegistry.register(new Curve(name, curve));
    }

    private static AzEasingType in(String name, Double2DoubleFunction f) {
        return curve("easeIn" + name, v -> f);
    }

    private static AzEasingType out(String name, Double2DoubleFunction f) {
        return curve("easeOut" + name, v -> t -> 1 - f.get(1 - t));
    }

    private static AzEasingType inOut(String name, Double2DoubleFunction f) {
        return curve("easeInOut" + name, v -> t -> t < 0.5 ? f.get(t * 2) / 2 : 1 - f.get((1 - t) * 2) / 2);
    }

    private static double bounce(double t) {
        double n = 7.5625, d = 2.75;
        if (t < 1 / d) return n * t * t;
        if (t < 2 / d) return n * (t -= 1.5 / d) * t + 0.75;
        if (t < 2.5 / d) return n * (t -= 2.25 / d) * t + 0.9375;
        return n * (t -= 2.625 / d) * t + 0.984375;
    }

    private static final Double2DoubleFunction SINE = t -> 1 - Math.cos(t * Math.PI / 2);
    private static final Double2DoubleFunction QUAD = t -> t * t;
    private static final Double2DoubleFunction CUBIC = t -> t * t * t;
    private static final Double2DoubleFunction QUART = t -> t * t * t * t;
    private static final Double2DoubleFunction QUINT = t -> t * t * t * t * t;
    private static final Double2DoubleFunction EXPO = t -> t == 0 ? 0 : Math.pow(2, 10 * t - 10);
    private static final Double2DoubleFunction CIRC = t -> 1 - Math.sqrt(1 - t * t);
    private static final Double2DoubleFunction BACK = t -> 2.70158 * t * t * t - 1.70158 * t * t;
    private static final Double2DoubleFunction ELASTIC = t -> t == 0 || t == 1 ? t
            : -Math.pow(2, 10 * t - 10) * Math.sin((t * 10 - 10.75) * (2 * Math.PI / 3));
    private static final Double2DoubleFunction BOUNCE = t -> 1 - bounce(1 - t);

    public static final AzEasingType LINEAR = curve("linear", v -> t -> t);
    public static final AzEasingType STEP = curve("step", v -> {
        double steps = v == null ? 2 : Math.max(1, v);
        return t -> Math.floor(t * steps) / steps;
    });
    public static final AzEasingType EASE_IN_SINE = in("Sine", SINE);
    public static final AzEasingType EASE_OUT_SINE = out("Sine", SINE);
    public static final AzEasingType EASE_IN_OUT_SINE = inOut("Sine", SINE);
    public static final AzEasingType EASE_IN_QUAD = in("Quad", QUAD);
    public static final AzEasingType EASE_OUT_QUAD = out("Quad", QUAD);
    public static final AzEasingType EASE_IN_OUT_QUAD = inOut("Quad", QUAD);
    public static final AzEasingType EASE_IN_CUBIC = in("Cubic", CUBIC);
    public static final AzEasingType EASE_OUT_CUBIC = out("Cubic", CUBIC);
    public static final AzEasingType EASE_IN_OUT_CUBIC = inOut("Cubic", CUBIC);
    public static final AzEasingType EASE_IN_QUART = in("Quart", QUART);
    public static final AzEasingType EASE_OUT_QUART = out("Quart", QUART);
    public static final AzEasingType EASE_IN_OUT_QUART = inOut("Quart", QUART);
    public static final AzEasingType EASE_IN_QUINT = in("Quint", QUINT);
    public static final AzEasingType EASE_OUT_QUINT = out("Quint", QUINT);
    public static final AzEasingType EASE_IN_OUT_QUINT = inOut("Quint", QUINT);
    public static final AzEasingType EASE_IN_EXPO = in("Expo", EXPO);
    public static final AzEasingType EASE_OUT_EXPO = out("Expo", EXPO);
    public static final AzEasingType EASE_IN_OUT_EXPO = inOut("Expo", EXPO);
    public static final AzEasingType EASE_IN_CIRC = in("Circ", CIRC);
    public static final AzEasingType EASE_OUT_CIRC = out("Circ", CIRC);
    public static final AzEasingType EASE_IN_OUT_CIRC = inOut("Circ", CIRC);
    public static final AzEasingType EASE_IN_BACK = in("Back", BACK);
    public static final AzEasingType EASE_OUT_BACK = out("Back", BACK);
    public static final AzEasingType EASE_IN_OUT_BACK = inOut("Back", BACK);
    public static final AzEasingType EASE_IN_ELASTIC = in("Elastic", ELASTIC);
    public static final AzEasingType EASE_OUT_ELASTIC = out("Elastic", ELASTIC);
    public static final AzEasingType EASE_IN_OUT_ELASTIC = inOut("Elastic", ELASTIC);
    public static final AzEasingType EASE_IN_BOUNCE = in("Bounce", BOUNCE);
    public static final AzEasingType EASE_OUT_BOUNCE = out("Bounce", BOUNCE);
    public static final AzEasingType EASE_IN_OUT_BOUNCE = inOut("Bounce", BOUNCE);

    /** Smooth interpolation through the neighbouring values; it overrides apply, so it counts as special. */
    public static final AzEasingType CATMULLROM = AzEasingTypeRegistry.register(new AzEasingType() {
        @Override
        public String name() {
            return "catmullrom";
        }

        @Override
        public Double2DoubleFunction buildTransformer(Double value) {
            return t -> t;
        }

        @Override
        public double apply(AzAnimationPoint point) {
            double t = point.transitionLength() <= 0 ? 1 : Math.min(1, point.currentTick() / point.transitionLength());
            double a = point.animationStartValue(), b = point.animationEndValue();
            // With no outer neighbours known, the end values stand in for them.
            double p0 = a, p1 = a, p2 = b, p3 = b;
            double t2 = t * t, t3 = t2 * t;
            return 0.5 * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                    + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
        }

        @Override
        public String toString() {
            return "catmullrom";
        }
    });
}
