package net.lannefen.liberanimalium.anim.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * What one animation file got wrong against the registry it should agree with - the namespace of clips
 * it can play, the signals it can react to.
 *
 * <p>A clean report is the empty case, see {@link #isClean()}.
 */
public record BindingReport(String species, List<String> problems, int rowsChecked) {

    /**
     * An empty problem list is what makes the report clean, so the row count alone never decides
     * that.
     */
    public static BindingReport clean(String species, int rowsChecked) {
        return new BindingReport(species, List.of(), rowsChecked);
    }

    public boolean isClean() {
        return problems.isEmpty();
    }

    /** Accumulates problems while the validator walks a file. */
    public static final class Builder {
        private final String species;
        private final List<String> problems = new ArrayList<>();
        private int rowsChecked;

        public Builder(String species) {
            this.species = species;
        }

        public void problem(String message) {
            problems.add(message);
        }

        /**
         * Call once per row examined, whether or not it had a problem.
         */
        public void checked() {
            rowsChecked++;
        }

        public BindingReport build() {
            // Copied so that later problem() calls on this builder cannot change a report already
            // built.
            return new BindingReport(species, List.copyOf(problems), rowsChecked);
        }
    }
}
