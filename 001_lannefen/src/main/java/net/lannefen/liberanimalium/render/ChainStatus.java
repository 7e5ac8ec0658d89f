package net.lannefen.liberanimalium.render;

import java.util.Locale;
import java.util.Map;

/**
 * Readable status of a body's constraint chains: muscle and flow,
 * airspeed share, contact and stuck counts, base deviation against
 * its cap, worst bend, and whether the chain is anchored.
 */
public record ChainStatus(double muscle, double flow, double airspeedShare,
        int contacts, int stuck, boolean anchored, double baseDeviation,
        double baseCap, double worstBend) {

    /** The chain statuses of an entity, by chain name. */
    public static Map<String, ChainStatus> of(int entityId) {
        return AxialPass.snapshot(entityId);
    }

    /** One status line with every field. */
    public String line() {
        // Locale.ROOT keeps '.' as the decimal separator. airspeedShare is a fraction shown as a
        // percent, so 0.42 prints as "42%".
        return String.format(Locale.ROOT,
                "muscle %.2f flow %.2f @ %.0f%% | contacts %d stuck %d | base %.1f deg of cap %.0f"
                        + " | worst bend %.1f deg | %s",
                muscle, flow, airspeedShare * 100.0, contacts, stuck,
                baseDeviation, baseCap, worstBend,
                anchored ? "anchored" : "free");
    }

}
