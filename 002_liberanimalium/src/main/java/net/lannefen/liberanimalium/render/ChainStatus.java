package net.lannefen.liberanimalium.render;

import java.util.Locale;
import java.util.Map;

/**
 * One frame of chain telemetry, as the workbench reads it.
 *
 * @param airspeedShare a fraction, shown as a percentage
 * @param worstOffset shown in blocks
 * @param baseDeviation degrees
 * @param baseCap degrees
 * @param worstBend degrees
 * @param stepMicros microseconds per tick
 * @param frameMicros microseconds per frame
 */
public record ChainStatus(double muscle, double flow, double airspeedShare,
                          int contacts, int stuck, double worstOffset, boolean anchored,
                          double baseDeviation, double baseCap, double worstBend,
                          int inside, double stepMicros, double frameMicros) {

    /** Latest status of each chain on the entity. */
    public static Map<String, ChainStatus> of(int entityId) {
        // The snapshot is produced by ChainPass.
        return ChainPass.snapshot(entityId);
    }

    /** One line for the console. */
    public String line() {
        // Locale.ROOT keeps the decimal point as a dot in every locale. airspeedShare is scaled
        // and rounded, so 0.426 is shown as "43%".
        return String.format(Locale.ROOT,
                "muscle %.2f flow %.2f @ %.0f%% | contacts %d stuck %d worst %.2f b | "
                        + "base %.1f deg of cap %.0f | worst bend %.1f deg | inside body %d | %s | step %.0f us/tick pass %.0f us/frame",
                muscle, flow, airspeedShare * 100.0, contacts, stuck, worstOffset, baseDeviation, baseCap, worstBend, inside,
                anchored ? "anchored" : "free", stepMicros, frameMicros);
    }
}
