package net.lannefen.liberanimalium.fauna.nature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.behavior.Behavior;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.know.Faculty;

/**
 * An ordered set of pursued states plus faculties. ids, recipe and needs are parallel by index, as
 * are facultyIds and facultyRecipe; every method that filters them must keep all three aligned.
 */
public final class Nature {

    private final String name;
    private final List<String> ids;
    private final List<Supplier<Pursuit>> recipe;
    // The endowments each recipe needs, parallel to ids — kept so fitTo can omit a state whose
    // endowment the body lacks.
    private final List<Set<Class<?>>> needs;
    private final List<String> facultyIds;
    private final List<Supplier<? extends Faculty>> facultyRecipe;

    private Nature(String name, List<String> ids, List<Supplier<Pursuit>> recipe,
                   List<Set<Class<?>>> needs, List<String> facultyIds,
                   List<Supplier<? extends Faculty>> facultyRecipe) {
        this.name = name;
        // These are copies, so later calls on the Builder that built this Nature don't change it.
        // List.copyOf also throws on a null element.
        this.ids = List.copyOf(ids);
        this.recipe = List.copyOf(recipe);
        this.needs = List.copyOf(needs);
        this.facultyIds = List.copyOf(facultyIds);
        this.facultyRecipe = List.copyOf(facultyRecipe);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String name() {
        return name;
    }

    /** The pursued drive ids, in priority order. */
    public List<String> ids() {
        return ids;
    }

    /** Fresh (drive, leaf, handoff) composites, one per pursued drive, in priority order. */
    public List<Pursuit> pursuits() {
        // Each call runs every recipe again, so each caller gets its own Pursuit objects, in
        // priority order.
        List<Pursuit> out = new ArrayList<>(recipe.size());
        for (Supplier<Pursuit> make : recipe) {
            out.add(make.get());
        }
        return List.copyOf(out);
    }

    /** The registered faculty ids, in registration order. */
    public List<String> facultyIds() {
        return facultyIds;
    }

    /** Fresh faculty copies for one animal, in registration order. */
    public List<Faculty> faculties() {
        List<Faculty> out = new ArrayList<>(facultyRecipe.size());
        for (Supplier<? extends Faculty> make : facultyRecipe) {
            out.add(make.get());
        }
        return List.copyOf(out);
    }

    /** The recipe for pursued drive {@code id}, or {@code null} — the compose surface a
     *  data-driven nature picks named states from (with {@link #needsOf}). */
    @Nullable Supplier<Pursuit> recipeOf(String id) {
        // An unknown id gives indexOf -1, which maps to null here.
        int i = ids.indexOf(id);
        return i < 0 ? null : recipe.get(i);
    }

    /** The endowments the pursued state {@code id} needs — empty when it names no endowment. The
     *  catalogue records this at {@link Builder#pursue}, so a compose surface reads it without a
     *  separate side table. Parallel to {@link #ids()}. */
    Set<Class<?>> needsOf(String id) {
        // There is no guard: an unknown id gives index -1 and get throws. Callers check recipeOf
        // first.
        return needs.get(ids.indexOf(id));
    }

    /** The recipe for faculty {@code id}, or {@code null}. */
    @Nullable Supplier<? extends Faculty> facultyRecipeOf(String id) {
        int i = facultyIds.indexOf(id);
        return i < 0 ? null : facultyRecipe.get(i);
    }

    /**
     * Omits the pursued states whose endowment a body doesn't have. Each state declares the
     * endowments it needs; those the body can't host are dropped (reported via {@code sink})
     * and the rest become a Nature of the same name and faculties. A body holding every needed
     * endowment gets this Nature back as-is.
     */
    public Nature fitTo(AnimalHandle handle, Consumer<String> sink) {
        List<String> keptIds = new ArrayList<>();
        List<Supplier<Pursuit>> keptRecipe = new ArrayList<>();
        List<Set<Class<?>>> keptNeeds = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Class<?> missing = null;
            // needs keeps declaration order, so the first absent endowment is the one reported.
            for (Class<?> endowment : needs.get(i)) {
                if (handle.endowed(endowment).isEmpty()) {
                    missing = endowment;
                    break;
                }
            }
            if (missing != null) {
                // There is one message per omitted state, and it names only the first missing
                // endowment.
                sink.accept(ids.get(i) + " omitted: this body has no " + missing.getSimpleName());
            } else {
                keptIds.add(ids.get(i));
                keptRecipe.add(recipe.get(i));
                keptNeeds.add(needs.get(i));
            }
        }
        // When nothing was omitted, the same instance comes back. For example, a body with every
        // endowment keeps all states and gets this.
        if (keptIds.size() == ids.size()) {
            return this;
        }
        // The name and faculties are kept unchanged; only the states are filtered.
        return new Nature(name, keptIds, keptRecipe, keptNeeds, facultyIds, facultyRecipe);
    }

    /**
     * A composition-surface method, not a species list: omits the pursued states named as
     * {@code dropIds}. The faculties are kept as-is. Throws if any of {@code dropIds} is not a
     * state this Nature composes.
     */
    public Nature without(String derivedName, String... dropIds) {
        // Set.of throws on a duplicate or null entry in dropIds, before the unknown-id check.
        Set<String> drop = Set.of(dropIds);
        List<String> unknown = new ArrayList<>(drop);
        unknown.removeAll(ids);
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("nature '" + name + "' composes no "
                    + unknown + " to drop; it has " + ids);
        }
        List<String> keptIds = new ArrayList<>();
        List<Supplier<Pursuit>> keptRecipe = new ArrayList<>();
        List<Set<Class<?>>> keptNeeds = new ArrayList<>();
        // The kept states stay in their original priority order.
        for (int i = 0; i < ids.size(); i++) {
            if (!drop.contains(ids.get(i))) {
                keptIds.add(ids.get(i));
                keptRecipe.add(recipe.get(i));
                keptNeeds.add(needs.get(i));
            }
        }
        // Unlike fitTo, this always builds a new Nature under derivedName.
        return new Nature(derivedName, keptIds, keptRecipe, keptNeeds, facultyIds, facultyRecipe);
    }

    /** A fresh builder seeded with this Nature's states and faculties, for adding more. */
    public Builder extend(String derivedName) {
        return new Builder(derivedName, this);
    }

    @Override
    public String toString() {
        return "Nature[" + name + " " + ids + " " + facultyIds + "]";
    }

    public static final class Builder {

        private final String name;
        private final List<String> ids = new ArrayList<>();
        private final List<Supplier<Pursuit>> recipe = new ArrayList<>();
        private final List<Set<Class<?>>> needs = new ArrayList<>();
        private final List<String> facultyIds = new ArrayList<>();
        private final List<Supplier<? extends Faculty>> facultyRecipe = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        /**
         * The builder starts from copies of the base's lists, so adding states or faculties here
         * leaves base unchanged.
         */
        private Builder(String name, Nature base) {
            this.name = name;
            this.ids.addAll(base.ids);
            this.recipe.addAll(base.recipe);
            this.needs.addAll(base.needs);
            this.facultyIds.addAll(base.facultyIds);
            this.facultyRecipe.addAll(base.facultyRecipe);
        }

        /**
         * Pursue {@code drive}'s id via a fresh leaf from {@code behavior} and the handoff from
         * {@code handoff}; {@code endowments} records the compositions that leaf needs. Pursuing
         * the same id twice throws: one state per id is the contract.
         */
        public <B extends Behavior> Builder pursue(Supplier<? extends Drive> drive,
                                                   Supplier<B> behavior,
                                                   Function<? super B, ? extends Handoff> handoff,
                                                   Class<?>... endowments) {
            // The drive supplier is called once here only to read its id, then again for each
            // Pursuit. It must yield the same id every time.
            String id = drive.get().id();
            if (ids.contains(id)) {
                throw new IllegalArgumentException("nature '" + name
                        + "' already pursues '" + id + "'");
            }
            // Repeated endowment classes are collapsed and declaration order is kept. List.of
            // throws on a null entry.
            Set<Class<?>> needed = Collections.unmodifiableSet(
                    new LinkedHashSet<>(List.of(endowments)));
            ids.add(id);
            needs.add(needed);
            // Each recipe call makes one fresh leaf and builds the handoff around that same leaf,
            // so the handoff briefs the behavior it was made with.
            recipe.add(() -> {
                B leaf = behavior.get();
                return new Pursuit(drive.get(), leaf, handoff.apply(leaf), needed);
            });
            return this;
        }

        /** Package-private: carries an already-made recipe and its endowments from the catalogue
         *  into an extension without re-deriving a typed leaf it can no longer name. */
        Builder pursue(String id, Supplier<Pursuit> pursuitRecipe, Set<Class<?>> needed) {
            // This has the same one-state-per-id rule as the typed pursue.
            if (ids.contains(id)) {
                throw new IllegalArgumentException("nature '" + name
                        + "' already pursues '" + id + "'");
            }
            ids.add(id);
            needs.add(needed);
            recipe.add(pursuitRecipe);
            return this;
        }

        /** Registers {@code faculty} once — a faculty id already present (seeded via {@link
         *  Nature#extend}) is a no-op rather than the throw {@link #faculty} is, so an extension
         *  layers new senses onto a kept base without re-declaring. */
        Builder facultyIfAbsent(String id, Supplier<? extends Faculty> faculty) {
            // A repeated id is ignored, and the supplier passed with it is dropped.
            if (facultyIds.contains(id)) {
                return this;
            }
            facultyIds.add(id);
            facultyRecipe.add(faculty);
            return this;
        }

        public Builder faculty(Supplier<? extends Faculty> faculty) {
            // The supplier is called once here just to read the id.
            String id = faculty.get().id();
            if (facultyIds.contains(id)) {
                throw new IllegalArgumentException("nature '" + name
                        + "' already keeps '" + id + "'");
            }
            facultyIds.add(id);
            facultyRecipe.add(faculty);
            return this;
        }

        public Nature build() {
            // The constructor copies the lists, so the builder can keep being used without
            // changing this result.
            return new Nature(name, ids, recipe, needs, facultyIds, facultyRecipe);
        }
    }
}
