package net.lannefen.liberanimalium.body.anim.binding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands a {@code "style"} shorthand into the springs and channels it denotes.
 * Optional traits (slither, tail whip) are emitted only when their amplitude is
 * greater than zero and the rig has the bones they need. Any explicit
 * {@code springs} or {@code channels} entry overrides the generated one of the
 * same name. A body without a {@code style} object is returned unchanged.
 */
final class BodyStyle {
    /** Target lags over this fraction of the period. */
    private static final double FOLLOW = 0.8;

    /** Tuning references. */
    private static final double AT_WALK = 1.525;
    private static final double STRIDE_SHARE = 0.74;
    private static final double SWAY_SHARE = 0.52;
    private static final double LEAN_AT_WALK = 5.25;
    private static final double DEFAULT_WALK = 0.0875;

    /** Largest neck-yaw share any neck bone may carry, hold included. */
    private static final double SHARE_MAX = 1.6;

    private static final Pattern WALK = Pattern.compile("horiz_speed\\s*/\\s*([\\d.]+)");

    private BodyStyle() {
    }

    static JsonObject build(JsonObject body, JsonObject file, BindingSource.Model model) {
        // The very same body object is returned, so its springs and channels pass through
        // untouched.
        if (!body.has("style") || !body.get("style").isJsonObject()) {
            return body;
        }
        JsonObject style = body.getAsJsonObject("style");
        // Explicit springs are laid over the generated ones later, replacing a spring of the same
        // name whole rather than merging its fields.
        JsonObject wrote = body.has("springs") && body.get("springs").isJsonObject()
                ? body.getAsJsonObject("springs") : new JsonObject();
        JsonObject wroteCh = body.has("channels") && body.get("channels").isJsonObject()
                ? body.getAsJsonObject("channels") : new JsonObject();

        JsonObject rig = file.has("rig") ? file.getAsJsonObject("rig") : new JsonObject();
        JsonObject chains = rig.has("chains") ? rig.getAsJsonObject("chains") : new JsonObject();
        List<String> prefixes = strings(rig, "prefixes");
        // A single empty prefix lets lines() match an unprefixed rig.
        if (prefixes.isEmpty()) {
            prefixes = List.of("");
        }
        // The spine chain runs chest first and hips last. With one bone, that bone serves as
        // chest, hips and middle.
        List<String> row = strings(chains, "spine");
        String chest = row.isEmpty() ? "" : row.get(0);
        String hips = row.isEmpty() ? "" : row.get(row.size() - 1);
        String middle = row.size() > 1 ? row.get(1) : chest;
        String root = strings(chains, "root").isEmpty() ? "" : strings(chains, "root").get(0);
        double walk = walkSpeed(file);

        Map<String, JsonObject> springs = new LinkedHashMap<>();

        // Paint springs, only when the style gives both chest and hips amplitudes.
        if (style.has("chest") && style.has("hips")) {
            // Once chest and hips are given, frequency, damping (chest then hips), bob and nod
            // must be present too. Each amplitude array holds yaw, then roll.
            double cy = at(style, "chest", 0), cr = at(style, "chest", 1);
            double hy = at(style, "hips", 0), hr = at(style, "hips", 1);
            JsonElement f = style.get("frequency"); double fv = f.getAsDouble();
            JsonElement dC = style.getAsJsonArray("damping").get(0);
            JsonElement dH = style.getAsJsonArray("damping").get(1);
            // The gain makes the factor reach AT_WALK at walking speed. Walk 0.0875 gives (1 +
            // gait.speed * 6), which is 1.525 when gait.speed is 0.0875.
            String sp = "(1 + gait.speed * " + num((AT_WALK - 1.0) / walk) + ")";
            // Hips subtract the sway term and take 1.5 times the yaw rate, while chest adds it.
            // The limit is 1.4 times the amplitude plus 2, so hips yaw 5 gives stride 3.03, sway
            // 2.13 and limit 9.
            spring(springs, "hips_yaw", "(gait.rear_stride * " + num(STRIDE_SHARE * base(hy))
                            + " - gait.rear_sway * " + num(SWAY_SHARE * base(hy)) + ") * " + sp + " - gait.yaw_rate * 1.5",
                    f, dH, round(hy * 1.4 + 2.0, 1));
            spring(springs, "chest_yaw", "(gait.front_stride * " + num(STRIDE_SHARE * base(cy))
                            + " + gait.front_sway * " + num(SWAY_SHARE * base(cy)) + ") * " + sp
                            + " - gait.yaw_rate",
                    f, dC, round(cy * 1.4 + 2.0, 1));
            spring(springs, "hips_roll", "-gait.rear_sway * " + num(2.0 * base(hr)) + " * " + sp,
                    f, dH, round(hr * 1.4 + 2.0, 1));
            spring(springs, "chest_roll", "-gait.front_sway * " + num(2.0 * base(cr)) + " * " + sp,
                    f, dC, round(cr * 1.4 + 2.0, 1));
            double bob = style.get("bob").getAsDouble();
            double nod = style.get("nod").getAsDouble();
            // Bob runs 0.4 above the style frequency, capped at 10, and its limit is the bob
            // amplitude itself.
            spring(springs, "bob", "gait.lift * " + num(bob),
                    number(round(Math.min(10.0, fv + 0.4), 2)), number(0.6), bob);
            spring(springs, "nod", "(gait.front_lift - gait.rear_lift) * " + num(nod),
                    f, number(0.55), nod);
            // At walking lateral speed the lean target is 5.25, so walk 0.0875 gives a gain of 60.
            // Lean and pitch frequencies are floored at 1.
            spring(springs, "lean", "-gait.lateral_speed * " + num(LEAN_AT_WALK / walk)
                            + " - gait.accel_right * 12",
                    number(round(Math.max(1.0, fv * 0.55), 2)), number(0.6), 8.0);
            spring(springs, "pitch", "gait.accel_forward * 10",
                    number(round(Math.max(1.0, fv * 0.6), 2)), number(0.6), 6.0);
        }
        // The overlay runs after painting but before the lag springs, so they read an explicit
        // chest_yaw or hips_yaw limit, and generate() leaves an explicit lag spring in place.
        for (Map.Entry<String, JsonElement> entry : wrote.entrySet()) {
            springs.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }

        // Gather — present rows only.
        double slither = number(style, "slither");
        double whip = number(style, "tail_whip");
        double hold = number(style, "neck_hold");
        double centre = number(style, "neck_centre");
        List<Line> necks = lines(model, prefixes, strings(chains, "neck"));
        // Head bones of each line, keyed by prefix.
        Map<String, List<String>> heads = new LinkedHashMap<>();
        for (Line l : lines(model, prefixes, strings(chains, "head"))) {
            heads.put(l.prefix(), l.bones());
        }
        List<String> tailRow = strings(chains, "tail");
        // Only the first tail bone is matched, so a line exists for each prefix that has that
        // bone.
        List<Line> tails = lines(model, prefixes, tailRow.isEmpty() ? List.of() : tailRow.subList(0, 1));

        // Lag springs need some neck line of two or more bones. A one-bone line gets no lag terms,
        // since n / 2 is 0.
        boolean longNeck = necks.stream().anyMatch(l -> l.bones().size() >= 2);
        if (slither > 0 && longNeck) {
            // The lag springs reuse the chest yaw limit.
            JsonElement limit = springs.get("chest_yaw").get("limit");
            JsonArray lag = style.getAsJsonArray("slither_lag");
            generate(springs, "neck_lag", "spring.chest_yaw", lag.get(0), number(0.5), limit);
            generate(springs, "neck_lag2", "spring.neck_lag", lag.get(1), number(0.5), limit);
        }
        if (whip > 0 && !tails.isEmpty()) {
            // This needs a hips_yaw spring, painted or explicit.
            generate(springs, "tail_lag", "spring.hips_yaw", style.get("tail_lag"), number(0.4),
                    springs.get("hips_yaw").get("limit"));
        }

        // Distribute — defaults first, explicit after, so explicit wins.
        Map<String, String> channels = new LinkedHashMap<>();
        // Re-putting a key keeps its first position in the map, so the output order follows these
        // defaults.
        channels.put(hips + ".ry", "spring.hips_yaw");
        channels.put(hips + ".rz", "spring.hips_roll");
        channels.put(chest + ".ry", "spring.chest_yaw");
        channels.put(chest + ".rz", "spring.chest_roll");
        // The carrier (the "<bone>_rot" sibling), else the bone — prebaked families.
        channels.put(carrier(model, middle) + ".rx", "spring.nod");
        channels.put(root + ".ty", "spring.bob");
        channels.put(root + ".rz", "spring.lean");
        if (style.has("side")) {
            // Side moves the root along x in step with the lean spring.
            channels.put(root + ".tx", num(style.get("side").getAsDouble()) + " * spring.lean");
        }
        channels.put(root + ".rx", "spring.pitch");
        // Neck: yaw carries the pivot-derived shares of the chest yaw; bank and pitch
        // are split evenly over the bones, scaled by the hold.
        for (Line neck : necks) {
            // The head bone is taken from the head line of the same prefix, else the unprefixed
            // head line, else the last neck bone.
            String head = heads.containsKey(neck.prefix())
                    ? heads.get(neck.prefix()).get(0)
                    : (heads.containsKey("") ? heads.get("").get(0) : neck.bones().get(neck.bones().size() - 1));
            double[] shares = neckShares(model, chest, neck.bones(), head, hold, centre);
            Map<String, String> yaw = new LinkedHashMap<>(), roll = new LinkedHashMap<>(), pitch = new LinkedHashMap<>();
            int n = neck.bones().size();
            // Slither: the last 2p bones take alternating lag terms, added on the first p
            // and subtracted on the next p, so the lag terms cancel over the line.
            int slithered = slither > 0 ? n / 2 : 0;
            int first = n - 2 * slithered;
            String[] lag = {"(spring.neck_lag - spring.chest_yaw)", "(spring.neck_lag2 - spring.neck_lag)"};
            for (int i = 0; i < n; i++) {
                String bone = carrier(model, neck.bones().get(i));
                String expr = num(shares[i]) + " * spring.chest_yaw";
                int j = i - first;
                if (j >= 0 && j < slithered) {
                    expr += " + " + num(slither) + " * " + lag[j % 2];
                } else if (j >= slithered && j < 2 * slithered) {
                    expr += " - " + num(slither) + " * " + lag[(j - slithered) % 2];
                }
                yaw.put(bone + ".ry", expr);
                // Roll and pitch split -hold evenly: hold 1 over 4 bones gives -0.25 each.
                roll.put(bone + ".rz", num(-hold / n) + " * (spring.chest_roll + spring.lean)");
                pitch.put(bone + ".rx", num(-hold / n) + " * (spring.pitch + spring.nod)");
            }
            // In the written channel order, all yaw entries come before roll, then pitch.
            channels.putAll(yaw);
            channels.putAll(roll);
            channels.putAll(pitch);
        }
        if (whip > 0) {
            for (Line tail : tails) {
                // Whip drives only the first tail bone, by the lag of tail_lag behind hips_yaw.
                channels.put(carrier(model, tail.bones().get(0)) + ".ry",
                        num(whip) + " * (spring.tail_lag - spring.hips_yaw)");
            }
        }

        JsonObject out = new JsonObject();
        JsonObject springsObj = new JsonObject();
        springs.forEach(springsObj::add);
        JsonObject channelsObj = new JsonObject();
        channels.forEach(channelsObj::addProperty);
        // Explicit channels are written last and replace any generated channel with the same key.
        for (Map.Entry<String, JsonElement> entry : wroteCh.entrySet()) {
            channelsObj.add(entry.getKey(), entry.getValue());
        }
        out.add("springs", springsObj);
        out.add("channels", channelsObj);
        // Only springs and channels are returned, and every other key of body is dropped.
        return out;
    }

    private static double base(double amplitude) {
        // For example, base(6.1) is 5.
        return amplitude / 1.22;
    }

    /**
     * This overwrites any spring of the same name. Values are deep-copied so springs sharing one
     * style element do not alias it in the output.
     */
    private static void spring(Map<String, JsonObject> springs, String name, String target,
                               JsonElement frequency, JsonElement damping, double limit) {
        JsonObject s = new JsonObject();
        s.addProperty("target", target);
        s.add("frequency", frequency.deepCopy());
        s.add("damping", damping.deepCopy());
        s.addProperty("limit", limit);
        springs.put(name, s);
    }

    /**
     * Unlike spring, this keeps an existing spring of that name, so an explicit entry wins.
     */
    private static void generate(Map<String, JsonObject> springs, String name, String target,
                                 JsonElement frequency, JsonElement damping, JsonElement limit) {
        if (springs.containsKey(name)) {
            return;
        }
        JsonObject s = new JsonObject();
        s.addProperty("target", target);
        s.add("frequency", frequency.deepCopy());
        s.add("damping", damping.deepCopy());
        s.add("limit", limit.deepCopy());
        springs.put(name, s);
    }

    private static JsonPrimitive number(double v) {
        return new JsonPrimitive(v);
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0.0;
    }

    private static double at(JsonObject o, String key, int index) {
        return o.getAsJsonObject().getAsJsonArray(key).get(index).getAsDouble();
    }

    /**
     * The horizontal speed the walk clip renders at — the {@code horiz_speed/k}
     * divisor of its {@code anim_speed}. Falls back to the default when the shape
     * is not present.
     */
    private static double walkSpeed(JsonObject file) {
        try {
            String speed = file.getAsJsonObject("controllers").getAsJsonObject("ground_motion")
                    .getAsJsonObject("states").getAsJsonObject("walk").get("anim_speed").getAsString();
            // find takes the first horiz_speed/k anywhere in the expression, so "horiz_speed /
            // 0.1" yields 0.1.
            Matcher m = WALK.matcher(speed);
            return m.find() ? Double.parseDouble(m.group(1)) : DEFAULT_WALK;
        } catch (RuntimeException e) {
            return DEFAULT_WALK;
        }
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        // A missing or non-array key gives an empty list.
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /**
     * The bone a channel should carry: the {@code <bone>_rot} or {@code <bone>rot}
     * carrier when the model has one, else the bone itself.
     */
    private static String carrier(BindingSource.Model model, String boneOrPrebaked) {
        // "_rot" is tried before "rot". A name counts when it has a parent entry or is listed
        // among the bones.
        for (String candidate : new String[]{boneOrPrebaked + "_rot", boneOrPrebaked + "rot"}) {
            if (model.parent().containsKey(candidate) || model.bones().contains(candidate)) {
                return candidate;
            }
        }
        return boneOrPrebaked;
    }

    /**
     * A skeleton prefix paired with its bones {@code prefix + name}, the prefix
     * already applied.
     */
    private record Line(String prefix, List<String> bones) {
    }

    /**
     * One line per prefix for which every prefixed name in {@code names} is a bone
     * of the model; an empty prefix covers a single unprefixed rig.
     */
    private static List<Line> lines(BindingSource.Model model, List<String> prefixes, List<String> names) {
        List<Line> out = new ArrayList<>();
        for (String p : prefixes) {
            List<String> bones = new ArrayList<>();
            for (String n : names) {
                bones.add(p + n);
            }
            // An empty name list yields no line, and one missing bone drops that prefix entirely.
            if (!bones.isEmpty() && model.bones().containsAll(bones)) {
                out.add(new Line(p, bones));
            }
        }
        return out;
    }

    /**
     * How the head follows the chest through the neck: neck bone {@code i} yaws with
     * the chest times its returned value. The shares are a blend, at fraction
     * {@code centre}, of an even split and a centred split derived from the pivots,
     * scaled by {@code hold}. The blend fraction is stepped down until no share
     * exceeds {@link #SHARE_MAX}; failing that, or for a neck shorter than two bones
     * or a non-positive {@code centre}, the even split is used.
     */
    private static double[] neckShares(BindingSource.Model model, String chest, List<String> neck, String head,
                                       double hold, double centre) {
        int n = neck.size();
        double[] even = new double[n];
        Arrays.fill(even, -1.0 / n);
        if (n < 2 || centre <= 0.0) {
            return scaled(even, hold);
        }
        // Centred unit shares: the minimal-norm solution summing to -1.
        List<String> line = new ArrayList<>();
        // The line runs chest, neck bones, head. A bone without a pivot counts as z 0.
        line.add(chest);
        line.addAll(neck);
        line.add(head);
        double[] z = new double[line.size()];
        for (int k = 0; k < z.length; k++) {
            double[] pivot = model.pivot().get(line.get(k));
            z[k] = pivot == null ? 0.0 : -pivot[2];  // toward the head, negated to the chest-yaw sign
        }
        double[] segment = new double[line.size() - 1];
        for (int k = 0; k < segment.length; k++) {
            segment[k] = z[k + 1] - z[k];
        }
        // w[i] is the z of the last neck bone minus the z of neck bone i, so the last bone's w is
        // always 0.
        double[] w = new double[n];
        for (int i = 1; i <= n; i++) {
            double sum = 0;
            for (int k = i; k < n; k++) {
                sum += segment[k];
            }
            w[i - 1] = sum;
        }
        double L = 0;
        for (int k = 1; k < n; k++) {
            L += segment[k];
        }
        // The centred shares must sum to -1, and their w-weighted sum must equal b2, which is
        // minus the distance from the chest to the last neck bone.
        double b1 = -1, b2 = -(segment[0] + L);
        double s11 = n, s12 = 0, s22 = 0;
        for (double x : w) {
            s12 += x;
            s22 += x * x;
        }
        // Since the last w is 0, det vanishes only when every w is 0, that is, when all neck
        // pivots share one z.
        double det = s11 * s22 - s12 * s12;
        if (Math.abs(det) < 1e-9) {
            return scaled(even, hold);
        }
        double c = (s22 * b1 - s12 * b2) / det;
        double a = (-s12 * b1 + s11 * b2) / det;
        double[] centred = new double[n];
        // Worked example: chest 0, neck 2 and 4, head 6 give w {2, 0}, c 1, a -1.5 and centred
        // shares {-2, 1}. These sum to -1, and their w-weighted sum is -4.
        for (int i = 0; i < n; i++) {
            centred[i] = c + a * w[i];
        }

        // Step the blend toward the even split until the peak share fits.
        for (double k = centre; k > 0; k -= 0.05) {
            double[] shares = new double[n];
            double peak = 0;
            for (int i = 0; i < n; i++) {
                shares[i] = hold * ((1.0 - k) * even[i] + k * centred[i]);
                peak = Math.max(peak, Math.abs(shares[i]));
            }
            if (peak <= SHARE_MAX) {
                return shares;
            }
        }
        // The loop never tries k equal to 0, so when no step fits the even split is used here.
        return scaled(even, hold);
    }

    private static double[] scaled(double[] v, double k) {
        double[] out = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = k * v[i];
        }
        return out;
    }

    /** Round half-even at {@code places} decimals. */
    static double round(double value, int places) {
        // This uses the exact binary value of the double, so 0.125 rounds half-even to 0.12 and
        // 2.675 becomes 2.67.
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * A number written to three significant figures, half-even, in plain notation
     * when its decimal exponent lies between -4 and 2; otherwise rounded to three
     * decimals.
     */
    static String num(double v) {
        // Zero, including -0.0, prints "0".
        if (v == 0.0) {
            return "0";
        }
        BigDecimal three = new BigDecimal(v).round(new MathContext(3, RoundingMode.HALF_EVEN));
        // This is the exponent of the leading digit: 3.03 has precision 3 and scale 2, giving 0,
        // and 250 gives 2.
        int exponent = three.precision() - three.scale() - 1;
        if (exponent >= -4 && exponent < 3) {
            // Plain up to 1000; strip the spurious trailing zeros a wide scale carries.
            BigDecimal s = three.stripTrailingZeros();
            // Without setScale(0), 250 would strip to 2.5E+2.
            return s.scale() < 0 ? s.setScale(0).toPlainString() : s.toPlainString();
        }
        // Large values keep three decimals, so 1234.5 prints "1234.5", while tiny ones such as
        // 0.00001 print "0".
        BigDecimal fixed = new BigDecimal(v).setScale(3, RoundingMode.HALF_EVEN).stripTrailingZeros();
        return fixed.scale() < 0 ? fixed.setScale(0).toPlainString() : fixed.toPlainString();
    }
}
