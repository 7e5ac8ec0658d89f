package net.lannefen.liberanimalium.fauna.maneuver;

/**
 * The numeric TUNING of the move-styles policy: the anchor of each {@link MoveStyles.Primitive} in posture space and
 * the weights of the trait prior.
 */
public final class MoveStylesTuning {
    /**
     * Every anchor component lies in [0,1], which keeps affinity distances within the 2.0
     * diagonal. HOLD_BONUS (1.08) is small next to the prior's 0.6..1.4 spread, so a clearly
     * fitter primitive still displaces the incumbent. POSTURE_AXES must equal the number of
     * Posture components.
     */
    private MoveStylesTuning() {}

    // -- each movement primitive as a PEAK in 4-space (radial, tangential, covert, grip) ----
    /** CLOSE/PRESS: press in to deliver contact. */
    public static final Posture CLOSE = new Posture(0.9f, 0.05f, 0.05f, 0.62f);
    /** ARC: circle laterally about the subject. */
    public static final Posture ARC = new Posture(0.3f, 0.8f, 0.1f, 0.65f);
    /** FLANK: offset-outward swing to the side. */
    public static final Posture FLANK = new Posture(0.75f, 0.7f, 0.15f, 0.75f);
    /** WITHDRAW: open range. */
    public static final Posture WITHDRAW = new Posture(0.2f, 0.15f, 0.1f, 0.15f);
    /** COVER: seek terrain to hide behind. */
    public static final Posture COVER = new Posture(0.35f, 0.25f, 0.6f, 0.35f);
    /** CREEP: sneak toward the subject. */
    public static final Posture CREEP = new Posture(0.85f, 0.05f, 0.55f, 0.4f);
    /** FREEZE: stop, stillness highest -- the COVER sibling that does not move. */
    public static final Posture FREEZE = new Posture(0.1f, 0.0f, 0.75f, 0.2f);
    /** HOLD: settle at standoff. */
    public static final Posture HOLD = new Posture(0.35f, 0.05f, 0.05f, 0.95f);

    // -- MoveStyles policy --------------------------------------------------------------------------
    /** The dimension of the {@code MoveStyles} posture space: 4 axes (radial/tangential/covert/grip). The affinity distance norms by {@code sqrt} of this -- derived, not a knob. */
    public static final int POSTURE_AXES = 4;
    /** The persistence bonus on the held incumbent (+8%): the "slim edge until clearly beaten" hysteresis. */
    public static final float HOLD_BONUS = 1.08f;
    /** The prior's floor/ceiling: how far the personality may tilt the pick either way. */
    public static final float PRIOR_MIN = 0.6f, PRIOR_MAX = 1.4f;
    /** CLOSE prior: {@code BASE + BRAVERY*b + TENACITY*a} -- pressing in is the brave tenacious default. */
    public static final float PRESS_BASE = 0.7f, PRESS_BRAVERY = 0.4f, PRESS_TENACITY = 0.2f;
    /** HOLD prior: {@code PRESS_BASE + STAND_BRAVERY*b + STAND_TENACITY*a} -- the brave and aggressive stand their ground. */
    public static final float STAND_BRAVERY = 0.3f, STAND_TENACITY = 0.3f;
    /** ARC/FLANK prior: {@code BASE - BRAVERY*b + CONCERN*n} -- angle off for the shy/concerned. */
    public static final float ANGLE_BASE = 1.1f, ANGLE_BRAVERY = 0.2f, ANGLE_CONCERN = 0.2f;
    /** COVER/CREEP/FREEZE prior: {@code BASE + CONCERN*n - BRAVERY*b} -- hiding is the nervous, timid default. */
    public static final float HIDE_BASE = 0.8f, HIDE_CONCERN = 0.5f, HIDE_BRAVERY = 0.2f;
    /** WITHDRAW prior: {@code BASE - TENACITY*a} -- let go unless tenacious. */
    public static final float LETGO_BASE = 1.2f, LETGO_TENACITY = 0.4f;
    /** The ARC maneuvers' pace as a fraction of the given speed. */
    public static final float ARC_PACE = 1.0f;
}
