/*
 * Immutable readings from one chain, formatted for a one-line display.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.Locale;

public record ChainStatus(
    double muscle,
    double flow,
    double airspeedShare,
    int contacts,
    int stuck,
    boolean anchored,
    double baseDeviation,
    double baseCap,
    double worstBend
) {
    /**
     * Locale.ROOT keeps a dot as the decimal mark. airspeedShare prints as a whole percent; for
     * example, 0.456 shows as 46%.
     */
    public String line() {
        return String.format(Locale.ROOT,
            "muscle %.2f flow %.2f @ %.0f%% | contacts %d stuck %d | base %.1f deg of cap %.0f | worst bend %.1f deg | %s",
            muscle, flow, airspeedShare * 100, contacts, stuck, baseDeviation, baseCap,
            worstBend, anchored ? "anchored" : "free");
    }
}
