// Stand-in for AzureLib's mod.azure.azurelib.common.animation.play_behavior.AzPlayBehaviors: only what this project calls.
package mod.azure.azurelib.common.animation.play_behavior;

public final class AzPlayBehaviors {
    private AzPlayBehaviors() {
    }

    /** Starts over from the beginning. */
    public static final AzPlayBehavior LOOP = new AzPlayBehavior("loop");
    /** Plays once, then the controller moves to the next queued animation or stops. */
    public static final AzPlayBehavior PLAY_ONCE = new AzPlayBehavior("play_once");
    /** Plays once and stays on the last frame. */
    public static final AzPlayBehavior HOLD_ON_LAST_FRAME = new AzPlayBehavior("hold_on_last_frame");
}
