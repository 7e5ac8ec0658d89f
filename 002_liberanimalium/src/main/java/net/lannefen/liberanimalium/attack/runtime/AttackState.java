package net.lannefen.liberanimalium.attack.runtime;

/**
 * Per-attack state read and written by {@link AttackController}.
 */
public interface AttackState {
    int getCooldown();
    void setCooldown(int value);

    /** Charge scale of the current shot; Burst uses it for the rounds still to fire. */
    float getChargeScale();
    /**
     * Burst keeps a whole round count in this float slot.
     */
    void setChargeScale(float value);

    /** Phase index of the delivery's state machine. */
    int getPhase();
    void setPhase(int value);

    /** Timer / tick counter for the current phase. */
    int getTimer();
    /**
     * For a stream in IDLE this holds the reload delay.
     */
    void setTimer(int value);

    /** True while this attack is active (any variant). */
    boolean isActive();
    void setActive(boolean value);

    /** Stream only: remaining fuel. Unused elsewhere. */
    float getFuel();
    void setFuel(float value);
}
