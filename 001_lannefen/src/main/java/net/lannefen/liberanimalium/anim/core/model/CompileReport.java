/*
 * Collects a compilation's outcome as mutable state: summed counts, warning and error messages,
 * and the bone tracks each clip dropped. Other reports are folded in through addAll. The result
 * can be rendered as a one-line summary or as JSON, both in first-insertion order.
 */
package net.lannefen.liberanimalium.anim.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a compilation found: counts of what was written, warnings, errors, and the tracks each clip lost.
 *
 * <p>A refusal is a report whose errors are non-empty.
 */
public final class CompileReport {

    private final Map<String, Integer> counts = new LinkedHashMap<>();
    private final List<String> warnings = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final Map<String, List<String>> dropped = new LinkedHashMap<>();

    public void count(String what, int n) {
        // Repeated keys add up, so count("bones", 3) then count("bones", 2) leaves 5.
        counts.merge(what, n, Integer::sum);
    }

    public void warn(String what) {
        warnings.add(what);
    }

    public void error(String what) {
        errors.add(what);
    }

    /** Records that {@code clip} lost its track for {@code bone}. */
    public void dropped(String clip, String bone) {
        // A clip's list is created on first use, so a clip appears only once it has lost a track;
        // duplicate bones are kept.
        dropped.computeIfAbsent(clip, c -> new ArrayList<>()).add(bone);
    }

    public boolean ok() {
        return errors.isEmpty();
    }

    /**
     * The accessors return the live collections, so changes made through them alter this report.
     */
    public Map<String, Integer> counts() {
        return counts;
    }

    public List<String> warnings() {
        return warnings;
    }

    public List<String> errors() {
        return errors;
    }

    public Map<String, List<String>> droppedTracks() {
        return dropped;
    }

    public void addAll(CompileReport other) {
        // Going through count sums any totals both reports share instead of replacing them.
        other.counts.forEach(this::count);
        warnings.addAll(other.warnings);
        errors.addAll(other.errors);
        // Bones are appended to a clip's existing list rather than replacing it.
        other.dropped.forEach((clip, bones) -> dropped.computeIfAbsent(clip, c -> new ArrayList<>()).addAll(bones));
    }

    /** One line: each count as {@code "<n> <what>"}, then the warning and error totals, comma-separated. */
    public String summary() {
        StringBuilder out = new StringBuilder();
        // A separator goes in only after earlier text. Counts {bones=3, clips=2} with one warning
        // give "3 bones, 2 clips, 1 warnings, 0 errors", and with no counts the line starts at "0
        // warnings".
        counts.forEach((k, v) -> out.append(out.length() == 0 ? "" : ", ").append(v).append(' ').append(k));
        out.append(out.length() == 0 ? "" : ", ").append(warnings.size()).append(" warnings, ")
                .append(errors.size()).append(" errors");
        return out.toString();
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        JsonObject c = new JsonObject();
        counts.forEach(c::addProperty);
        out.add("counts", c);
        JsonArray w = new JsonArray();
        warnings.forEach(w::add);
        out.add("warnings", w);
        JsonArray e = new JsonArray();
        errors.forEach(e::add);
        out.add("errors", e);
        JsonObject d = new JsonObject();
        dropped.forEach((clip, bones) -> {
            JsonArray a = new JsonArray();
            bones.forEach(a::add);
            d.add(clip, a);
        });
        out.add("dropped", d);
        return out;
    }
}
