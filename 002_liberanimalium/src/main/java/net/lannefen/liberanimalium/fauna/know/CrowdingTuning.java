/*
 * Holds Crowding's constants: space and huddle sizes in body widths, the sympathy weight in
 * guardedness, and the standoff shares and reaches.
 */
package net.lannefen.liberanimalium.fauna.know;

public final class CrowdingTuning {

    public static final float SPACE_BODIES_TOLERANT = 3.0F;

    public static final float SPACE_BODIES_GUARDED = 8.0F;

    public static final float HUDDLE_BODIES_TOLERANT = 0.25F;

    public static final float HUDDLE_BODIES_GUARDED = 1.75F;

    public static final float GUARD_SYMPATHY_SHARE = 0.6F;

    public static final float SOLICIT_SPACE_FRACTION = 0.8F;

    public static final double VANILLA_INTERACTION_REACH = 4.5;

    /**
     * solicitStandoff never returns less than this, and returns exactly this at full trust.
     */
    public static final double HAND_REACH = 4.0;

    public static final double SOLICIT_SIGHT_SHARE = 0.3;

    public static final double SOLICIT_ARRIVAL_SLACK = 0.25;

    public static final double SOLICIT_LEAVE_SLACK = 0.25;

    private CrowdingTuning() {}
}
