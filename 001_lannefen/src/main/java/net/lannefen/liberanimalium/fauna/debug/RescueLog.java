package net.lannefen.liberanimalium.fauna.debug;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Debug lines for rescue flights: {@link #flight} reports where the owner is and how fast things are
 * moving, {@link #grip} reports one pickup check.
 * <p>
 * Only on when the debug command class is present; otherwise down to one flag read.
 */
public final class RescueLog {

    private static final Logger LOG = Logs.get("RESCUELOG");

    /**
     * Decided once at class load by whether the debug command class can be found; nothing turns
     * the log on or off later.
     */
    private static final boolean ON = present("net.lannefen.liberanimalium.fauna.debug.FaunaCommand");

    private static boolean present(String name) {
        try {
            // Passing false locates the class without running its static initializers.
            Class.forName(name, false, RescueLog.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private RescueLog() {
    }

    /**
     * One moment of one flight, from the animal's side.
     *
     * @param age        the animal's age, for correlating lines
     * @param mode       which part of the flight this was
     * @param toOwner    where the owner is, from the animal
     * @param ownerGoing the owner's own motion
     * @param pace       the pace of this flight
     */
    public static void flight(long age, String mode, Vec3 toOwner,
                              Vec3 ownerGoing, double pace) {
        // Checked first so that, when off, no formatting or vector length is computed.
        if (!ON) return;
        LOG.info("t={} {} lateral={} above={} fall={} pace={}", age, mode,
                String.format("%.1f", toOwner.horizontalDistance()),
                String.format("%.1f", toOwner.y),
                String.format("%.2f", ownerGoing.length()),
                String.format("%.2f", pace));
    }

    /**
     * One pickup check and the results of its tests.
     *
     * @param body      the body the check was measured from
     * @param shape     the shape test
     * @param weight    the weight test
     * @param reach     the reach test
     * @param gap       the measured gap
     */
    public static void grip(int body, boolean shape, boolean weight, boolean reach, double gap) {
        // Same gate as flight: when off, the four values are never formatted.
        if (!ON) return;
        LOG.info("body={} shape={} weight={} reach={} gap={}", body, shape, weight, reach,
                String.format("%.1f", gap));
    }
}
