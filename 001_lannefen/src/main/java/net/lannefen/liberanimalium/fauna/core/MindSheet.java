package net.lannefen.liberanimalium.fauna.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Decision constants, read from {@code fauna/mind.json} in each namespace.
 *
 * <p>A key is either a number or a LINE: a {@code lo}, a {@code hi}, and an
 * input ({@code by}) that places it between the two. Low input stands at
 * {@code lo}, high input at {@code hi}. Species blocks may override keys for
 * their own members.
 */
public final class MindSheet {

    private static final Logger LOGGER = Logs.get("MindSheet");

    /** The sheet is addressed by this path inside each namespace. */
    public static final String PATH = "fauna/mind.json";

    /** The temper's traits, followed by the stats in {@link #STATS}. */
    private static final int INPUTS = 12;
    /**
     * The six stats follow the traits in the input array. Trait.values().length plus this length
     * must not exceed INPUTS, or enter overflows the inputs array.
     */
    private static final String[] STATS = {"con", "ath", "agi", "prw", "pot", "vig"};

    /** A line read at its centre unless the caller supplies an input. */
    private static final int CALLER = -2;

    /**
     * Per-tick behavioural states, not sheet inputs. A line placed by one of
     * these is read at its centre instead of being rejected as unknown.
     */
    private static final java.util.Set<String> READINGS =
            java.util.Set.of("courage", "boldness", "appetite", "eagerness",
                    "crowd_response", "guardedness", "comfort", "receptivity");

    /** The input name each line was declared with, by key. */
    private static final java.util.Map<String, String> declaredBy = new java.util.HashMap<>();

    /**
     * The by field: -1 marks a plain number whose lo equals hi. CALLER marks a line read at its
     * centre. Zero or more indexes Scope.inputs.
     */
    record Entry(double lo, double hi, int by) {
        static Entry of(double v) {
            return new Entry(v, v, -1);
        }
    }

    // ---- structure: keys and their fallback suppliers ----

    /** Every key, in registration order, so a value's index addresses every resolved array. */
    private static final java.util.List<MindValue> values = new java.util.ArrayList<>();
    private static final java.util.Map<String, MindValue> byKey = new java.util.HashMap<>();

    // ---- the sheet: central replaces whole, profiles patch per key ----

    private static java.util.Map<String, Entry> central = Map.of();
    /** Species blocks; keys they do not set fall back to the central sheet. */
    private static final java.util.Map<SpeciesProfile, java.util.Map<String, Entry>> profiles =
            new java.util.IdentityHashMap<>();
    private static final java.util.Map<SpeciesProfile, Entry[]> resolved =
            new java.util.IdentityHashMap<>();
    private static int version;

    private MindSheet() {
    }

    // ---- registration ----

    /** Register a value whose default is a line. The first declaration owns the name. */
    static synchronized MindValue line(String key, String by, double lo, double hi) {
        // A repeated key returns the first value unchanged. Its ends and input here are ignored,
        // and declaredBy keeps the first name.
        MindValue known = byKey.get(key);
        if (known != null) return known;
        // An input the sheet does not know, such as a per-tick state, makes the line CALLER. read
        // then takes its centre, while readAt still places it.
        int i = MindSheet.input(by);
        Entry line = new Entry(lo, hi, i < 0 ? CALLER : i);
        MindValue v = new MindValue(key, values.size(), () -> lo, line);
        // Keys registered after the sheet installed still pick up its entry.
        v.central = central.get(key);
        values.add(v);
        byKey.put(key, v);
        // The name is recorded as given, even when it resolved to no input.
        declaredBy.put(key, by);
        return v;
    }

    /** The input name {@code key} was declared with, or null. */
    public static synchronized String declaredBy(String key) {
        return declaredBy.get(key);
    }

    /** Register a key. The first declaration owns the name; every later call returns it. */
    static synchronized MindValue register(String key, DoubleSupplier fallback) {
        MindValue known = byKey.get(key);
        if (known != null) return known;
        MindValue v = new MindValue(key, values.size(), fallback);
        v.central = central.get(key);
        values.add(v);
        byKey.put(key, v);
        return v;
    }

    /**
     * The entity being evaluated: its resolved entries and its inputs. Only the
     * thread that entered it reads it; other threads take the central line.
     */
    private static final class Scope {
        /**
         * The owning thread; reads from any other thread ignore this scope.
         */
        final Thread thread = Thread.currentThread();
        Entry[] entries;
        final float[] inputs = new float[INPUTS];
    }

    @Nullable
    private static volatile Scope scope;

    /** Enter a scope for one entity; reads on this thread use its profile and inputs. */
    public static void enter(SpeciesProfile p, Temper t, @Nullable float[] st) {
        Scope s = new Scope();
        s.entries = entries(p);
        for (Trait k : Trait.values()) s.inputs[k.ordinal()] = t.get(k);
        for (int i = 0; i < STATS.length; i++)
            s.inputs[Trait.values().length + i] = st != null && i < st.length ? st[i] / 100f : 0.5f;
        // There is one slot for all threads. A later enter on any thread replaces this scope, and
        // the thread that entered first then reads central values until it enters again.
        scope = s;
    }

    public static void exit() {
        // Clears the slot whichever thread entered it.
        scope = null;
    }

    /**
     * Where the value stands now: the line's low edge at input 0, its high edge
     * at input 1. Derived values answer their formula. Without a scope on this
     * thread, the input is taken as 0.5.
     */
    static double read(MindValue v) {
        if (v.isDerived()) return v.formula();
        Scope s = scope;
        boolean mine = s != null && s.thread == Thread.currentThread();
        // Values registered after this profile was resolved lie past the end of entries. They take
        // the central sheet or their own default.
        Entry e = mine && v.index < s.entries.length ? s.entries[v.index] : v.current();
        // A plain number has lo equal to hi. A CALLER line reads halfway, so lo 0.2 and hi 0.8
        // give 0.5.
        if (e.by() < 0) return e.by() == CALLER ? (e.lo() + e.hi()) / 2.0 : e.lo();
        double input = mine ? s.inputs[e.by()] : 0.5;
        // The input is not clamped here. Lo 0.2 and hi 0.8 at input 0.25 give 0.35, and an input
        // above 1 reads past hi.
        return e.lo() + (e.hi() - e.lo()) * input;
    }

    /** The same line at a supplied input, clamped to 0..1. */
    static double readAt(MindValue v, double input) {
        if (v.isDerived()) return v.formula();
        Scope s = scope;
        boolean mine = s != null && s.thread == Thread.currentThread();
        Entry e = mine && v.index < s.entries.length ? s.entries[v.index] : v.current();
        // A plain number has no line to place the input on.
        if (e.by() == -1) return e.lo();
        // CALLER lines are placed here like any other line. An input of 1.5 counts as 1 and gives
        // hi.
        return e.lo() + (e.hi() - e.lo()) * Math.max(0, Math.min(1, input));
    }

    /** A line's ends; a plain number has equal ends. */
    static double end(MindValue v, boolean hi) {
        Scope s = scope;
        boolean mine = s != null && s.thread == Thread.currentThread();
        Entry e = mine && v.index < s.entries.length ? s.entries[v.index] : v.current();
        return hi ? e.hi() : e.lo();
    }

    // ---- resolution: species block, then central, then fallback ----

    private static synchronized Entry[] entries(SpeciesProfile p) {
        Entry[] cached = resolved.get(p);
        // The cache holds only while no key has been registered since it was built. A new key
        // leaves it short and forces a rebuild.
        if (cached != null && cached.length == values.size()) return cached;
        java.util.Map<String, Entry> own = profiles.getOrDefault(p, Map.of());
        int n = values.size();
        Entry[] out = new Entry[n];
        for (int i = 0; i < n; i++) {
            MindValue v = values.get(i);
            Entry e = own.get(v.key);
            // A species entry wins, then the central entry, then the value's own default. The
            // array is a snapshot, so install and profile drop it to be rebuilt.
            out[i] = e != null ? e : v.current();
        }
        resolved.put(p, out);
        return out;
    }

    public static synchronized void profile(SpeciesProfile p, @Nullable JsonObject mind, String src) {
        // A null block leaves any earlier block for this species in place.
        if (mind == null) return;
        java.util.Map<String, Entry> own = new java.util.HashMap<>();
        flatten("", mind, own, src);
        profiles.put(p, own);
        // The next enter for this species resolves again against the new block.
        resolved.remove(p);
    }

    public static synchronized void clearProfiles() {
        profiles.clear();
        resolved.clear();
    }

    private static synchronized void install(java.util.Map<String, Entry> sheet) {
        // Species blocks are untouched; only the central layer and the cached resolutions change.
        central = java.util.Map.copyOf(sheet);
        // Keys absent from the new sheet get null and fall back to their defaults, so a removed
        // key does not keep its old value.
        for (MindValue v : values) v.central = sheet.get(v.key);
        resolved.clear();
        version++;
    }

    public static synchronized String line() {
        return "values " + values.size() + " | set by the sheet " + central.size() + " | species blocks " + profiles.size() + " | version " + version;
    }

    // ---- parsing ----

    /** A leaf is a number, a line with a {@code lo}, or a group to descend. */
    private static void flatten(String prefix, JsonObject src, java.util.Map<String, Entry> out, String origin) {
        for (var entry : src.entrySet()) {
            // Nested groups join with dots: {"a":{"b":1}} sets key a.b.
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            JsonElement v = entry.getValue();
            // A key seen again, as from a later namespace, overwrites the earlier entry.
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                out.put(key, Entry.of(v.getAsDouble()));
            } else if (v.isJsonObject() && v.getAsJsonObject().has("lo")) {
                Entry e = line(v.getAsJsonObject(), key, origin);
                if (e != null) out.put(key, e);
            } else if (v.isJsonObject()) {
                flatten(key, v.getAsJsonObject(), out, origin);
            } else {
                LOGGER.warn("[Mind] {}: {} is not a number or a line; it keeps its default", origin, key);
            }
        }
    }

    @Nullable
    private static Entry line(JsonObject line, String key, String origin) {
        double lo = line.get("lo").getAsDouble();
        // Without hi the line is flat at lo.
        double hi = line.has("hi") ? line.get("hi").getAsDouble() : lo;
        // Without by the line has no input and reads at its centre.
        if (!line.has("by")) return new Entry(lo, hi, CALLER);

        String by = line.get("by").getAsString();
        // A per-tick state, not a sheet input: the line is read at its centre.
        if (READINGS.contains(by.toLowerCase(java.util.Locale.ROOT))) return new Entry(lo, hi, CALLER);
        int i = input(by);
        if (i < 0) {
            LOGGER.warn("[Mind] {}: {} reads an unknown input; it keeps its default", origin, key);
            // Null leaves the key unset in this layer, so it resolves from the next layer down.
            return null;
        }
        return new Entry(lo, hi, i);
    }

    private static int input(String by) {
        // The given name is matched without regard to case, but a trait matches only if its key()
        // is lower-case.
        String token = by.toLowerCase(java.util.Locale.ROOT);
        if (token.startsWith("stat:")) {
            String stat = token.substring("stat:".length());
            // stat:pot maps to the fifth slot after the traits.
            for (int i = 0; i < STATS.length; i++) if (STATS[i].equals(stat)) return Trait.values().length + i;
            return -1;
        }
        for (Trait t : Trait.values()) if (t.key().equals(token)) return t.ordinal();
        return -1;
    }

    // ---- the resource listener ----

    public static class Loader extends SimplePreparableReloadListener<java.util.Map<String, Entry>> {
        @Override
        protected java.util.Map<String, Entry> prepare(ResourceManager rm, ProfilerFiller prof) {
            java.util.Map<String, Entry> merged = new java.util.HashMap<>();
            // Namespaces merge in this order; where two set the same key, the later one wins.
            for (String ns : SpeciesAssets.namespaces()) {
                ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(ns, PATH);
                Resource res = rm.getResource(loc).orElse(null);
                if (res == null) continue;
                try (Reader r = res.openAsReader()) {
                    MindSheet.flatten("", JsonParser.parseReader(r).getAsJsonObject(), merged, loc.toString());
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("[Mind] could not read {}; its keys keep their defaults", loc, e);
                }
            }
            return merged;
        }

        @Override
        protected void apply(java.util.Map<String, Entry> entries, ResourceManager rm, ProfilerFiller prof) {
            MindSheet.install(entries);
            LOGGER.info("[Mind] {}", MindSheet.line());
        }
    }
}
