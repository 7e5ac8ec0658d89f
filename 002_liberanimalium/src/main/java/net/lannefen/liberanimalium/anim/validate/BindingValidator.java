/*
 * Validates one parsed animation file against predicates the caller supplies for clips, signals,
 * voices, rig passes, scalar signals and easings, and collects every finding into a BindingReport
 * rather than stopping at the first. validate computes the clip prefix and the declared layer set
 * once, then checks the events, layers, controllers, rig and steps blocks in that order, each only
 * when it is present with the expected JSON kind. The helpers share nothing but the report
 * builder, and each message begins with a location phrase the caller builds, such as "controller
 * 'walk' state 'run'". The row count rises through checked() for each events entry, rig pass, rig
 * sub-block, steps block and object-valued controller state.
 */
package net.lannefen.liberanimalium.anim.validate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.molang.Expression;
import net.lannefen.liberanimalium.anim.rig.ChainSpec;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.anim.rig.SwimSpec;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.core.ExpressionSpace;

/**
 * Checks an {@code .animation.json} against the registry it should agree with.
 *
 * <p>What is checked:
 * <ul>
 *   <li>{@code events} keys are expression moments this engine can reach;</li>
 *   <li>a row that plays a clip names one the species defines, unless it says it is {@code optional};</li>
 *   <li>a controller names a declared layer, and every state it starts in or transitions to exists;</li>
 *   <li>every signal a {@code when} reads is one that is registered.</li>
 * </ul>
 */
public final class BindingValidator {
    /**
     * Holds only static checks, so it is never instantiated.
     */
    private BindingValidator() {}

    /**
     * The same count goes to ExpressionSpace.nearMisses for both unknown events keys and unknown
     * on_enter/on_exit keys, so the two kinds of message offer the same number of suggestions.
     */
    private static final int NEAR_MISSES = 3;

    /**
     * @param clipExists is this full clip name ({@code animation.<species>.<name>}) defined by the species.
     * @param signalExists is this the name of a registered signal, so can a rule watch it.
     */
    public static BindingReport validate(String species,
                                         JsonObject root,
                                         Predicate<String> clipExists,
                                         Predicate<String> signalExists,
                                         Predicate<String> voiceExists,
                                         Predicate<String> passExists,
                                         Predicate<String> scalarExists,
                                         Predicate<String> easingExists) {
        // A null root yields exactly one problem and zero rows checked, since nothing else can be
        // read.
        BindingReport.Builder report = new BindingReport.Builder(species);
        if (root == null) {
            report.problem("the file could not be parsed at all");
            return report.build();
        }
        // For species "wolf" this is "animation.wolf.", so a bare clip name "bite" is checked as
        // "animation.wolf.bite".
        String prefix = "animation." + species + ".";
        // Collected once from the root so events rows, controller keys, suppress lists, speed_from
        // and sync_to are all judged against the same names; with no layers block the set is empty
        // and every named layer is reported.
        Set<String> declared = declaredLayers(root);
        Predicate<String> layerExists = declared::contains;

        // Each block is checked only when it has the expected JSON kind; a block of the wrong kind
        // is skipped without a message.
        if (root.has("events") && root.get("events").isJsonObject()) {
            events(root.getAsJsonObject("events"), prefix, report, clipExists, layerExists, voiceExists);
        }
        // v1 blocks that nothing reads any more.
        for (String retired : new String[] { "slots", "expressions" }) {
            if (root.has(retired)) {
                report.problem("block '" + retired
                        + "' is a v1 block and nothing reads it any more - move it into 'controllers' as a state machine");
            }
        }
        // Validation of the layer entries themselves happens here; declaredLayers above only
        // gathers names and lets duplicates collapse, so duplicates are caught only by this call.
        if (root.has("layers") && root.get("layers").isJsonArray()) {
            layers(root.getAsJsonArray("layers"), root, report, easingExists);
        }
        if (root.has("controllers") && root.get("controllers").isJsonObject()) {
            controllers(root.getAsJsonObject("controllers"), prefix, report,
                    clipExists, signalExists, layerExists, scalarExists);
        }
        if (root.has("rig") && root.get("rig").isJsonObject()) {
            rig(root.getAsJsonObject("rig"), report, passExists);
        }
        if (root.has("steps") && root.get("steps").isJsonObject()) {
            // The steps block counts as one row however many problems StepsSpec reports for it.
            report.checked();
            for (String problem : StepsSpec.parse(root.getAsJsonObject("steps"), scalarExists).problems()) {
                report.problem("steps: " + problem);
            }
        }
        return report.build();
    }

    /**
     * Counts one row per passes entry, one for the body plan, and one each for swim and chain when
     * present.
     */
    private static void rig(JsonObject rig, BindingReport.Builder report, Predicate<String> passExists) {
        // Every named pass must be one this build runs, and named only once.
        if (rig.has("passes") && rig.get("passes").isJsonArray()) {
            // Insertion order is kept so a repeated name is reported where its second copy
            // appears; a name that is both unknown and repeated gets both messages.
            java.util.Set<String> seen = new java.util.LinkedHashSet<>();
            for (JsonElement el : rig.getAsJsonArray("passes")) {
                report.checked();
                // A non-primitive entry cannot be named, so it skips both the known-pass and
                // duplicate checks.
                if (!el.isJsonPrimitive()) {
                    report.problem("a rig passes entry is not a name");
                    continue;
                }
                String pass = el.getAsString();
                if (!passExists.test(pass)) {
                    report.problem("rig pass " + quote(pass) + " is not a pass this build runs");
                }
                if (!seen.add(pass)) {
                    report.problem("rig pass " + quote(pass) + " is declared twice");
                }
            }
        }
        // The body plan is parsed from the whole rig object whenever a rig block exists, whether
        // or not it has passes, swim or chain.
        report.checked();
        for (String problem : BodyPlan.parse(rig).problems()) {
            report.problem("rig body: " + problem);
        }
        if (rig.has("swim") && rig.get("swim").isJsonObject()) {
            report.checked();
            for (String problem : SwimSpec.problems(rig.getAsJsonObject("swim"))) {
                report.problem("rig swim: " + problem);
            }
        }
        if (rig.has("chain") && rig.get("chain").isJsonObject()) {
            report.checked();
            for (String problem : ChainSpec.parse(rig.getAsJsonObject("chain")).problems()) {
                report.problem("rig chain: " + problem);
            }
        }
    }

    /**
     * Each entry is counted before any check, so rejected keys still add to rowsChecked.
     */
    private static void events(JsonObject events,
                               String prefix,
                               BindingReport.Builder report,
                               Predicate<String> clipExists,
                               Predicate<String> layerExists,
                               Predicate<String> voiceExists) {
        for (Map.Entry<String, JsonElement> entry : events.entrySet()) {
            report.checked();
            String key = entry.getKey();
            // An unreachable key gets one of two messages: if ExpressionKey.familyOf finds no
            // family the listed family words are offered, otherwise near-miss suggestions from
            // ExpressionSpace.
            if (!ExpressionSpace.contains(key)) {
                if (ExpressionKey.familyOf(key) == null) {
                    report.problem("events key '" + key + "' names no family; expected one of "
                            + familyWords());
                } else {
                    report.problem("events key '" + key + "' is not a moment this engine can reach - did you mean "
                            + ExpressionSpace.nearMisses(key, NEAR_MISSES) + "?");
                }
                // An unreachable key gets no further checks, so its row's clip, voice and layer
                // are never looked at.
                continue;
            }
            if (!entry.getValue().isJsonObject()) {
                report.problem("events key '" + key + "' must map to an object");
                continue;
            }
            // The layer checks below are independent: a row with a clip and an undeclared layer
            // gets one message, a row with a clip and no layer gets the other.
            JsonObject row = entry.getValue().getAsJsonObject();
            // A named layer must be one the file declares.
            if (row.has("layer") && !layerExists.test(row.get("layer").getAsString())) {
                report.problem("events key '" + key + "' plays on layer '" + row.get("layer").getAsString()
                        + "', which this file does not declare");
            }
            // A row that plays a clip has to say which layer it plays on.
            if ((row.has("play") || row.has("clip")) && !row.has("layer")) {
                report.problem("events key '" + key + "' plays a clip and names no layer");
            }
            // Clip and voice are checked even when the layer checks above have already failed.
            clip(row, prefix, "events key '" + key + "'", report, clipExists);
            voice(row, "events key '" + key + "'", report, voiceExists);
            // A row naming none of play, clip, sound, particle or wash is reported even if it also
            // carries a layer or optional.
            if (!row.has("play") && !row.has("clip") && !row.has("sound")
                    && !row.has("particle") && !row.has("wash")) {
                report.problem("events key '" + key + "' asks for nothing at all");
            }
        }
    }

    /** The layer names a file declares - the only ones anything may aim a moment at. */
    public static Set<String> declaredLayers(JsonObject root) {
        // A LinkedHashSet keeps declaration order and folds duplicate names into one entry; a null
        // root or a missing or non-array layers block gives an empty set.
        Set<String> out = new LinkedHashSet<>();
        if (root == null || !root.has("layers") || !root.get("layers").isJsonArray()) {
            return out;
        }
        for (JsonElement el : root.getAsJsonArray("layers")) {
            // Entries that are not objects or have no name are silently left out here; layers
            // reports them.
            if (el.isJsonObject() && el.getAsJsonObject().has("name")) {
                out.add(el.getAsJsonObject().get("name").getAsString());
            }
        }
        return out;
    }

    /**
     * Each layer needs a unique name, a numeric transition if it has one, and an easing the
     * registry knows.
     */
    private static void layers(JsonArray layers,
                               JsonObject root,
                               BindingReport.Builder report,
                               Predicate<String> easingExists) {
        // Tracks names in order so the second occurrence of a name is the one reported.
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement el : layers) {
            // A nameless entry gets no transition, easing or duplicate check.
            if (!el.isJsonObject() || !el.getAsJsonObject().has("name")) {
                report.problem("a layers entry has no name");
                continue;
            }
            JsonObject entry = el.getAsJsonObject();
            String name = entry.get("name").getAsString();
            // Only a JSON number passes: the string "5" is a primitive but not a number, so it is
            // reported.
            if (entry.has("transition")
                    && (!entry.get("transition").isJsonPrimitive()
                            || !entry.get("transition").getAsJsonPrimitive().isNumber())) {
                report.problem("layer " + quote(name) + " has a transition that is not a number of ticks");
            }
            // An explicit null easing is treated the same as no easing.
            if (entry.has("easing") && !entry.get("easing").isJsonNull()) {
                String easing = entry.get("easing").getAsString();
                if (!easingExists.test(easing)) {
                    report.problem("layer " + quote(name)
                            + " names an easing AzureLib does not register: " + quote(easing));
                }
            }
            // The duplicate test runs after the transition and easing checks, so a duplicated
            // layer is still checked in full.
            if (!seen.add(name)) {
                report.problem("layer " + quote(name) + " is declared twice");
            }
        }
    }

    /**
     * Each key is a layer name; its value holds active_when, states, initial, an any ladder, and
     * per-state blocks.
     */
    private static void controllers(JsonObject controllers,
                                    String prefix,
                                    BindingReport.Builder report,
                                    Predicate<String> clipExists,
                                    Predicate<String> signalExists,
                                    Predicate<String> layerExists,
                                    Predicate<String> scalarExists) {
        for (Map.Entry<String, JsonElement> entry : controllers.entrySet()) {
            String layer = entry.getKey();
            // An unknown layer is reported, but its spec is still checked so its other problems
            // show up in the same run.
            if (!layerExists.test(layer)) {
                report.problem("controller " + quote(layer)
                        + " is not a declared layer - the animator registers nothing by that name");
            }
            // A controller whose value is not an object gets no further checks and no message
            // beyond the layer one.
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject spec = entry.getValue().getAsJsonObject();
            String where = "controller " + quote(layer);
            if (spec.has("active_when") && spec.get("active_when").isJsonObject()) {
                signals(spec.getAsJsonObject("active_when"), where + " active_when", report, signalExists);
            }
            // A missing or non-object states block gives an empty set, and the check below turns
            // that into one problem.
            Set<String> states = spec.has("states") && spec.get("states").isJsonObject()
                    ? spec.getAsJsonObject("states").keySet() : Set.of();
            if (states.isEmpty()) {
                report.problem(where + " declares no states");
                continue;
            }
            // initial is optional; when given it must be one of the state keys.
            if (spec.has("initial") && !states.contains(spec.get("initial").getAsString())) {
                report.problem(where + " starts in " + quote(spec.get("initial").getAsString())
                        + ", which is not one of its states");
            }
            // The ladder names its targets in its own right, so they are checked separately.
            if (spec.has("any") && spec.get("any").isJsonArray()) {
                // Rungs that are not objects are skipped without a message.
                for (JsonElement el : spec.getAsJsonArray("any")) {
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    JsonObject rung = el.getAsJsonObject();
                    if (!rung.has("to")) {
                        report.problem(where + " has a ladder rung with no target");
                        continue;
                    }
                    target(rung.get("to").getAsString(), states, where + " ladder", report);
                    if (rung.has("when") && rung.get("when").isJsonObject()) {
                        signals(rung.getAsJsonObject("when"), where + " ladder", report, signalExists);
                    }
                }
            }
            // Reaching this point means states is non-empty, which only happens when the states
            // block is an object, so reading it again here matches the key set above.
            for (Map.Entry<String, JsonElement> state : spec.getAsJsonObject("states").entrySet()) {
                if (!state.getValue().isJsonObject()) {
                    continue;
                }
                // Only object-valued states are counted or checked; other state values are passed
                // over silently.
                report.checked();
                JsonObject body = state.getValue().getAsJsonObject();
                String stateWhere = where + " state " + quote(state.getKey());

                clip(body, prefix, stateWhere, report, clipExists);
                animSpeed(body, stateWhere, report, scalarExists);

                // Each transition key is a target state and its value, when an object, is the
                // condition read by signals.
                if (body.has("transitions") && body.get("transitions").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> t : body.getAsJsonObject("transitions").entrySet()) {
                        target(t.getKey(), states, stateWhere, report);
                        if (t.getValue().isJsonObject()) {
                            signals(t.getValue().getAsJsonObject(), stateWhere, report, signalExists);
                        }
                    }
                }
                // A state's entry and exit events have to answer to the same key space as events.
                for (String block : new String[] { "on_enter", "on_exit" }) {
                    if (body.has(block) && body.get(block).isJsonObject()) {
                        JsonObject event = body.getAsJsonObject(block);
                        // An on_enter or on_exit object without an event key is reported as empty;
                        // otherwise its key must be reachable like an events key.
                        if (!event.has("event")) {
                            report.problem(stateWhere + " has an empty " + block);
                        } else {
                            String key = event.get("event").getAsString();
                            if (!ExpressionSpace.contains(key)) {
                                report.problem(stateWhere + " " + block + " fires " + quote(key)
                                        + ", which is not a moment this engine can reach - did you mean "
                                        + ExpressionSpace.nearMisses(key, NEAR_MISSES) + "?");
                            }
                        }
                    }
                }
                // Every suppressed controller must be a declared layer.
                for (String suppressed : suppressList(body)) {
                    if (!layerExists.test(suppressed)) {
                        report.problem(stateWhere + " suppresses " + quote(suppressed)
                                + ", which is not a registered controller");
                    }
                }
                // The controller's own layer is passed in so a state that points speed_from or
                // sync_to at its own layer can be told apart from one that names an undeclared
                // layer.
                speedFrom(body, layer, stateWhere, report, layerExists);
                syncTo(body, layer, stateWhere, report, layerExists);
            }
        }
    }

    /**
     * An {@code anim_speed} must parse, and every query it reads must be a registered scalar signal;
     * an unknown one reads zero.
     */
    private static void animSpeed(JsonObject state, String where, BindingReport.Builder report,
                                  Predicate<String> scalarExists) {
        // States without anim_speed are left alone; a value that fails to parse is reported once
        // and its queries are not inspected.
        if (!state.has("anim_speed")) {
            return;
        }
        Expression expression = Expression.parse(state.get("anim_speed").getAsString());
        if (!expression.valid()) {
            report.problem(where + " anim_speed " + expression.error());
            return;
        }
        // Query names come back without their prefix, so messages add "query." back to match how
        // they are written.
        for (String query : expression.queries()) {
            if (!scalarExists.test(query)) {
                report.problem(where + " anim_speed reads " + quote("query." + query)
                        + ", which is not a registered scalar signal - it will read zero forever");
            }
        }
    }

    /** A borrowed rate must come from another declared layer, and not clash with an authored anim_speed. */
    private static void speedFrom(JsonObject state, String layer, String where,
                                  BindingReport.Builder report, Predicate<String> layerExists) {
        // Only a primitive speed_from is checked; an object or array value is skipped.
        if (!state.has("speed_from") || !state.get("speed_from").isJsonPrimitive()) {
            return;
        }
        String named = state.get("speed_from").getAsString();
        // This check does not stop the checks below, so one state can get both this message and a
        // self-layer or unknown-layer message.
        if (state.has("anim_speed")) {
            report.problem(where + " borrows its rate from " + quote(named)
                    + " and authors an anim_speed as well - two answers to how fast this clip plays, and the borrow is the one that wins");
        }
        // Naming its own layer and naming an undeclared layer are exclusive, so at most one of
        // these two messages appears.
        if (named.equals(layer)) {
            report.problem(where + " borrows its rate from its own layer " + quote(named)
                    + " - name the layer it was authored to play against");
        } else if (!layerExists.test(named)) {
            report.problem(where + " borrows its rate from " + quote(named)
                    + ", which is not a registered controller - it will play at 1.0 for ever");
        }
    }

    /** A state may only sync to another declared layer. */
    private static void syncTo(JsonObject state, String layer, String where,
                               BindingReport.Builder report, Predicate<String> layerExists) {
        // Only a primitive sync_to is checked; its own layer and an undeclared layer each get
        // their own message.
        if (!state.has("sync_to") || !state.get("sync_to").isJsonPrimitive()) {
            return;
        }
        String named = state.get("sync_to").getAsString();
        if (named.equals(layer)) {
            report.problem(where + " syncs to its own layer " + quote(named)
                    + " - name the layer it was authored to play against");
        } else if (!layerExists.test(named)) {
            report.problem(where + " syncs to " + quote(named)
                    + ", which is not a registered controller - it will never restart");
        }
    }

    /** A transition target must be one of the controller's declared states. */
    private static void target(String to, Set<String> states, String where, BindingReport.Builder report) {
        // Used both for ladder rungs and for per-state transitions, always against the same
        // controller's state key set.
        if (states.contains(to)) {
            return;
        }
        report.problem(where + " transitions to " + quote(to)
                + ", which is not one of its states - the machine can never take it, and nothing at runtime would say so");
    }

    /**
     * A missing or non-array suppress block yields an empty list, so the caller's loop simply does
     * nothing.
     */
    private static List<String> suppressList(JsonObject state) {
        if (state.has("suppress") && state.get("suppress").isJsonArray()) {
            List<String> out = new ArrayList<>();
            for (JsonElement el : state.getAsJsonArray("suppress")) {
                out.add(el.getAsString());
            }
            return out;
        }
        return List.of();
    }

    /**
     * Wraps a name in single quotes so message text matches the hand-quoted names elsewhere.
     */
    private static String quote(String name) {
        return "'" + name + "'";
    }

    /**
     * The same verdict {@link #clip} gives a missing clip. A name with an explicit namespace is not
     * checked.
     */
    private static void voice(JsonObject row,
                              String where,
                              BindingReport.Builder report,
                              Predicate<String> voiceExists) {
        // The checks run in order: no sound, optional, a namespaced name containing ':' and a
        // known voice each end the method without a message.
        if (!row.has("sound")) {
            return;
        }
        boolean optional = row.has("optional") && row.get("optional").getAsBoolean();
        if (optional) {
            return;
        }
        String name = row.get("sound").getAsString();
        if (name.indexOf(':') >= 0) {
            return;
        }
        if (voiceExists.test(name)) {
            return;
        }
        report.problem(where + " names voice " + quote(name)
                + ", which this species' sound table does not hold - add it to the species' "
                + "data/<host>/fauna/sounds table, or mark the row \"optional\": true");
    }

    private static void clip(JsonObject row,
                             String prefix,
                             String where,
                             BindingReport.Builder report,
                             Predicate<String> clipExists) {
        // optional is read first but applied only after the name is built; a row with both clip
        // and play is judged by clip alone.
        boolean optional = row.has("optional") && row.get("optional").getAsBoolean();
        String full = null;
        if (row.has("clip")) {
            // A full {@code animation.x.name} is taken as-is; a bare name belongs to this species.
            String written = row.get("clip").getAsString();
            // "bite" becomes "animation.wolf.bite", while "animation.fox.bite" contains a dot and
            // is checked exactly as written.
            full = written.contains(".") ? written : prefix + written;
        } else if (row.has("play")) {
            full = prefix + row.get("play").getAsString();
        }
        // A row with neither clip nor play, or one marked optional, is not checked.
        if (full == null || optional) {
            return;
        }
        if (!clipExists.test(full)) {
            report.problem(where + " names clip '" + full
                    + "', which this species does not define - add the clip, or mark the row \"optional\": true");
        }
    }

    /**
     * Walks one condition object; the location text grows as it recurses, so a signal inside "not"
     * is reported with "(not)" added.
     */
    private static void signals(JsonObject when,
                                String where,
                                BindingReport.Builder report,
                                Predicate<String> signalExists) {
        for (Map.Entry<String, JsonElement> entry : when.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // A "not" object is checked by recursing into it rather than as a signal named "not".
            if (key.equals("not") && value.isJsonObject()) {
                signals(value.getAsJsonObject(), where + " (not)", report, signalExists);
                continue;
            }
            // Under "scalar" each inner key is a signal name and its value is not inspected.
            if (key.equals("scalar") && value.isJsonObject()) {
                for (String inner : value.getAsJsonObject().keySet()) {
                    check(inner, where, report, signalExists);
                }
                continue;
            }
            // Any key ending in "In" has those two letters removed before lookup, so "biomeIn" is
            // checked as the signal "biome".
            check(key.endsWith("In") ? key.substring(0, key.length() - 2) : key, where, report, signalExists);
        }
    }

    /**
     * Used for every signal name signals finds, so each unknown one gets its own message.
     */
    private static void check(String signal, String where, BindingReport.Builder report, Predicate<String> signalExists) {
        if (!signalExists.test(signal)) {
            report.problem(where + " reads signal '" + signal
                    + "', which nothing registers - the rule can never match");
        }
    }

    /**
     * Joins each family's word in lower case with ", " in the order Family.values() gives, for the
     * message about events keys with no family.
     */
    private static String familyWords() {
        StringBuilder out = new StringBuilder();
        for (ExpressionKey.Family family : ExpressionKey.Family.values()) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(family.word().toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
