/*
 * Gives how much compliance each order requires, given alarm, owner danger and bravery.
 */
package net.lannefen.liberanimalium.fauna.know;

import net.lannefen.liberanimalium.fauna.api.Order;

public final class Demand {

    private Demand() {}

    /**
     * STAY demand rises with the worst alarm, and FOLLOW demand rises with owner danger damped by
     * bravery; FREE is constant.
     */
    public static float of(Order order, float worstAlarm,
                           float ownerDanger, float bravery) {
        return switch (order) {

            case STAY -> ObedienceTuning.D_STAY_BASE
                    + ObedienceTuning.D_STAY_THREAT * worstAlarm;

            case FOLLOW -> ObedienceTuning.D_FOLLOW_BASE
                    + ObedienceTuning.D_FOLLOW_DANGER * ownerDanger
                    * (1.0F - bravery);

            case FREE -> ObedienceTuning.D_FREE;
        };
    }

    /**
     * A tie counts as obeying.
     */
    public static boolean obeys(float compliance, float demand) {
        return compliance >= demand;
    }
}
