package net.lannefen.liberanimalium.anim.core.molang;

import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/**
 * The Molang function library. A function is a minimum argument count plus a body; whether it is
 * PURE (same args ⇒ same value) is carried explicitly because pure calls are handed to
 * {@link Molang#fold} while random ones are evaluated on every read.
 *
 * <p>Calling a name that is not in the table throws, as does calling with too few arguments.
 */
final class Functions {
	private Functions() {}

	/** A function body over its argument values. */
	private interface Body {
		double apply(Molang.Value[] args);
	}

	/** One library entry: minimum arity, purity (folds when true), and the body. */
	private record Function(int arguments, boolean pure, Body body) {}

	/**
	 * Written only during class initialisation and only read afterwards.
	 */
	private static final Map<String, Function> TABLE = new HashMap<>();

	static {
		pure("abs", 1, a -> Math.abs(a[0].get()));
		pure("acos", 1, a -> Math.acos(a[0].get()));
		pure("asin", 1, a -> Math.asin(a[0].get()));
		pure("atan", 1, a -> Math.atan(a[0].get()));
		pure("atan2", 2, a -> Math.atan2(a[0].get(), a[1].get()));
		pure("ceil", 1, a -> Math.ceil(a[0].get()));
		pure("floor", 1, a -> Math.floor(a[0].get()));
		// Math.round returns a long, widened here; halves round up: round(-2.5) is -2.
		pure("round", 1, a -> Math.round(a[0].get()));
		pure("trunc", 1, a -> {
			double v = a[0].get();
			// Truncates toward zero: -2.7 gives -2, 2.7 gives 2.
			return v < 0 ? Math.ceil(v) : Math.floor(v);
		});
		pure("clamp", 3, a -> {
			double v = a[0].get();
			double lo = a[1].get();
			double hi = a[2].get();
			// lo is tested first, so with lo above hi a low v returns lo: clamp(5, 10, 0) is 10.
			return v < lo ? lo : (v > hi ? hi : v);
		});
		pure("max", 2, a -> Math.max(a[0].get(), a[1].get()));
		pure("min", 2, a -> Math.min(a[0].get(), a[1].get()));
		// Degree-based — Molang's angle natives take degrees.
		pure("cos", 1, a -> Math.cos(a[0].get() / 180D * Math.PI));
		// Degrees in: sin(90) is 1.
		pure("sin", 1, a -> Math.sin(a[0].get() / 180D * Math.PI));
		pure("exp", 1, a -> Math.exp(a[0].get()));
		pure("ln", 1, a -> Math.log(a[0].get()));
		pure("sqrt", 1, a -> Math.sqrt(a[0].get()));
		// Java % keeps the dividend's sign: mod(-7, 3) is -1.
		pure("mod", 2, a -> a[0].get() % a[1].get());
		pure("pow", 2, a -> Math.pow(a[0].get(), a[1].get()));
		pure("lerp", 3, a -> {
			double from = a[0].get();
			// t is not clamped, so t = 2 extrapolates past the end.
			return from + (a[1].get() - from) * a[2].get();
		});
		// lerp_rotate rotates from→to by the shorter angular path.
		pure("lerprotate", 3, a -> {
			double from = wrapDegrees(a[0].get());
			double to = wrapDegrees(a[1].get());
			double diff = from - to;
			// Wraps both ends, then takes the short way round: from 170 to -170 gives diff 340, so
			// to becomes 190 and the result runs 170 to 190.
			if (diff > 180.0 || diff < -180.0) to = from + Math.copySign(360.0 - Math.abs(diff), diff);
			return from + (to - from) * a[2].get();
		});
		pure("hermite_blend", 1, a -> {
			double t = a[0].get();
			return t * t * (3.0 - 2.0 * t);
		});
		pure("copy_sign", 2, a -> {
			double magnitude = Math.abs(a[0].get());
			return a[1].get() < 0.0 ? -magnitude : magnitude;
		});
		pure("sign", 1, a -> {
			double v = a[0].get();
			return v < 0.0 ? -1.0 : (v > 0.0 ? 1.0 : 0.0);
		});
		pure("inverse_lerp", 3, a -> {
			double start = a[0].get();
			double end = a[1].get();
			// Equal ends would divide by zero, so they return 0.
			return start == end ? 0.0 : (a[2].get() - start) / (end - start);
		});
		// min_angle: the angle wrapped into [-180, 180).
		pure("min_angle", 1, a -> {
			double angle = a[0].get() % 360.0;
			if (angle >= 180.0) angle -= 360.0;
			else if (angle < -180.0) angle += 360.0;
			return angle;
		});

		// Arity 0: no args gives [0, 1), one gives [0, a), two take their bounds in either order.
		random("random", 0, a -> {
			double r = Math.random();
			if (a.length >= 2) {
				double lo = Math.min(a[0].get(), a[1].get());
				double hi = Math.max(a[0].get(), a[1].get());
				return r * (hi - lo) + lo;
			}
			return a.length == 1 ? r * a[0].get() : r;
		});
		random("random_integer", 2, a -> {
			// Bounds are pulled inward to whole numbers: (1.5, 6.2) uses 2 and 6.
			double lo = Math.ceil(a[0].get());
			double hi = Math.floor(a[1].get());
			return Math.floor(Math.random() * (hi - lo + 1.0) + lo);
		});
		random("die_roll", 3, a -> {
			double total = 0.0;
			// The count is compared each pass, so 2.5 rolls three times; each roll is uniform
			// between the second and third argument.
			for (int i = 0; i < a[0].get(); i++) total += Math.random() * (a[2].get() - a[1].get()) + a[1].get();
			return total;
		});
		random("die_roll_integer", 3, a -> {
			double total = 0.0;
			for (int i = 0; i < a[0].get(); i++)
				total += Math.round(a[1].get() + Math.random() * (a[2].get() - a[1].get()));
			return total;
		});

		// Easing: each base (ease-in) shape registers its in, out and in_out variants.
		curve("quad", t -> t * t);
		curve("cubic", t -> t * t * t);
		curve("quart", t -> t * t * t * t);
		curve("quint", t -> t * t * t * t * t);
		curve("sine", t -> 1.0 - Math.cos(t * Math.PI / 2.0));
		// 2^(10t-10) is not exactly 0 at t = 0, so 0 is returned directly.
		curve("expo", t -> t == 0.0 ? 0.0 : Math.pow(2.0, 10.0 * t - 10.0));
		curve("circ", t -> 1.0 - Math.sqrt(1.0 - t * t));
		// The coefficients differ by exactly 1, so the curve is 0 at t = 0 and 1 at t = 1 while
		// dipping below 0 between.
		curve("back", t -> 2.70158 * t * t * t - 1.70158 * t * t);
		// Endpoints are returned exactly; the formula alone gives -2^0·sin(-0.5π) at t = 1.
		curve("elastic", t -> (t == 0.0 || t == 1.0) ? t :
				-Math.pow(2.0, 10.0 * t - 10.0) * Math.sin((t * 10.0 - 10.75) * 2.0 * Math.PI / 3.0));
		curve("bounce", t -> 1.0 - bounceOut(1.0 - t));
	}

	private static void pure(String name, int arguments, Body body) {
		TABLE.put(name, new Function(arguments, true, body));
	}

	private static void random(String name, int arguments, Body body) {
		TABLE.put(name, new Function(arguments, false, body));
	}

	/** Register the in/out/in_out easing family for one base shape. */
	private static void curve(String name, DoubleUnaryOperator in) {
		// Mirrors the ease-in curve; inOut runs it at double speed per half: ease_in_out_quad at
		// 0.25 is in(0.5)/2 = 0.125.
		var out = (DoubleUnaryOperator) t -> 1.0 - in.applyAsDouble(1.0 - t);
		var inOut = (DoubleUnaryOperator) t ->
				t < 0.5 ? in.applyAsDouble(t * 2.0) / 2.0 : 1.0 - in.applyAsDouble((1.0 - t) * 2.0) / 2.0;
		easing("ease_in_" + name, in);
		easing("ease_out_" + name, out);
		easing("ease_in_out_" + name, inOut);
	}

	/** lerp(start, end, curve(clamp(t, 0, 1))) — registered as pure. */
	private static void easing(String name, DoubleUnaryOperator curve) {
		pure(name, 3, a -> {
			double start = a[0].get();
			double end = a[1].get();
			// Only t is clamped; start and end may be any values.
			double t = Math.max(0.0, Math.min(1.0, a[2].get()));
			return start + (end - start) * curve.applyAsDouble(t);
		});
	}

	/** The bounce out-curve (1 - bounce_out(1 - t) inverts it for bounce_in). */
	private static double bounceOut(double t) {
		double n = 7.5625;
		double d = 2.75;
		// At t = 1 the last branch gives 7.5625·(1 − 2.625/2.75)² + 0.984375 = 1.
		if (t < 1.0 / d) return n * t * t;
		// The left operand is evaluated first, so the assignment shifts t before the right operand
		// reads it and the shifted value is squared.
		if (t < 2.0 / d) return n * (t -= 1.5 / d) * t + 0.75;
		if (t < 2.5 / d) return n * (t -= 2.25 / d) * t + 0.9375;
		return n * (t -= 2.625 / d) * t + 0.984375;
	}

	private static double wrapDegrees(double degrees) {
		double d = degrees % 360.0;
		if (d >= 180.0) d -= 360.0;
		if (d < -180.0) d += 360.0;
		return d;
	}

	/**
	 * Validate a call: the name must be a known function and {@code arguments} must meet its
	 * arity, otherwise this throws. {@link #call} resolves (and can throw) the same way.
	 */
	static void check(String name, int arguments) {
		function(name, arguments);
	}

	/** Resolve + validate one call (shared by {@link #check} and {@link #call}); throws if unknown or short on args. */
	private static Function function(String name, int arguments) {
		// The error message keeps the caller's spelling, with the prefix.
		String key = name.startsWith("math.") ? name.substring(5) : name;
		Function function = TABLE.get(key);
		if (function == null) throw new IllegalArgumentException("no function " + name);
		// Only a minimum: extra arguments are accepted and unused by most bodies.
		if (arguments < function.arguments()) throw new IllegalArgumentException(name + " takes "
				+ function.arguments() + " arguments");
		return function;
	}

	/** Build the node for one call; pure calls are passed through {@link Molang#fold}. */
	static Molang.Value call(String name, Molang.Value[] args) {
		Function function = function(name, args.length);
		Body body = function.body();
		// Arguments are evaluated on each get(), not when the node is built.
		Molang.Value value = () -> body.apply(args);
		// Random calls stay unfolded so each read draws a new value.
		return function.pure() ? Molang.fold(value, args) : value;
	}
}
