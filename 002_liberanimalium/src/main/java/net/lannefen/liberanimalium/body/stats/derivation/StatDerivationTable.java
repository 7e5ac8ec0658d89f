package net.lannefen.liberanimalium.body.stats.derivation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.body.stats.PrimaryAttribute;

/**
 * The derivation table — every {@link DerivedStat} as a {@link StatCurve}.
 */
public final class StatDerivationTable {
    private final Map<DerivedStat, StatCurve> curves = new EnumMap<>(DerivedStat.class);

    public StatDerivationTable(Map<DerivedStat, StatCurve> curves) {
        // The entries are copied into this table's own EnumMap. This constructor does not check
        // that every stat is present; a table built here can lack curves, and evaluate then throws
        // for them.
        this.curves.putAll(curves);
    }

    /** Strict parse: every stat present, no unknown keys. */
    public static StatDerivationTable parse(JsonObject stats) {
        Map<DerivedStat, StatCurve> map = new EnumMap<>(DerivedStat.class);
        for (Map.Entry<String, JsonElement> e : stats.entrySet()) {
            if (e.getKey().startsWith("__")) continue; // keys starting with "__" are skipped
            DerivedStat stat = DerivedStat.byKey(e.getKey());
            if (stat == null) throw new JsonSyntaxException("unknown derived stat '" + e.getKey() + "'");
            // A value that is not a json object throws from getAsJsonObject, not as a
            // JsonSyntaxException. A repeated key keeps the curve read last.
            map.put(stat, StatCurve.parse(e.getValue().getAsJsonObject()));
        }
        List<DerivedStat> missing = new java.util.ArrayList<>();
        // Every absent stat is collected first, so a single error lists them all.
        for (DerivedStat s : DerivedStat.values()) if (!map.containsKey(s)) missing.add(s);
        if (!missing.isEmpty()) throw new JsonSyntaxException("stats is missing " + missing);
        return new StatDerivationTable(map);
    }

    /**
     * Evaluate one stat from the effective attribute table. A stat with no
     * curve throws rather than reading as zero.
     */
    public float evaluate(DerivedStat stat, Map<PrimaryAttribute, Float> effective) {
        StatCurve curve = curves.get(stat);
        if (curve == null) throw new IllegalStateException("No derivation curve for " + stat.jsonKey());
        return curve.evaluate(effective);
    }
}
