package net.lannefen.liberanimalium.render;

/**
 * Debugging aid: global forces that can be applied to bone chains.
 */
public enum ChainForce {
    /**
     * NONE is the default held by ChainForceSwitch.
     */
    NONE,
    SLACK,
    ROPE,
    STIFF,
    FREEZE,
    OFF
}
