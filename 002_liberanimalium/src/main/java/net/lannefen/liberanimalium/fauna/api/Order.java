package net.lannefen.liberanimalium.fauna.api;

/**
 * The standing instruction a fauna's handler last gave it, mirroring
 * {@link net.lannefen.liberanimalium.chassis.component.command.Stance} one for one.
 *
 * <ul>
 *   <li>{@link #STAY} - remain in place.</li>
 *   <li>{@link #FOLLOW} - follow the handler.</li>
 *   <li>{@link #FREE} - no standing order: the beast roams.</li>
 * </ul>
 */
public enum Order {
    STAY,
    FOLLOW,
    FREE;

    /**
     * Map the brain's {@link net.lannefen.liberanimalium.chassis.component.command.Stance} onto the
     * order of the same position.
     */
    public static Order of(net.lannefen.liberanimalium.chassis.component.command.Stance stance) {
        // This maps by ordinal, so Stance must declare STAY, FOLLOW and FREE in this order.
        // Reordering either enum silently remaps orders, and an extra Stance constant throws.
        return Order.values()[stance.ordinal()];
    }
}
