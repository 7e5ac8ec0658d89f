// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.state.machine.AzAnimationControllerStateMachine: only what this project calls.
package mod.azure.azurelib.common.animation.controller.state.machine;

import mod.azure.azurelib.common.animation.AzAnimationContext;
import mod.azure.azurelib.common.animation.controller.AzAnimationController;

/** A controller's play state: stopped, transitioning into an animation, playing or paused. */
public class AzAnimationControllerStateMachine<T> {
    public enum State {
        STOPPED,
        TRANSITIONING,
        PLAYING,
        PAUSED
    }

    private final Context<T> context;
    private State state = State.STOPPED;

    public AzAnimationControllerStateMachine(Context<T> context) {
        this.context = context;
    }

    public Context<T> getContext() {
        return context;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isTransitioning() {
        return state == State.TRANSITIONING;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /** What the state machine runs on: the controller and its animator's context. */
    public static class Context<T> {
        private final AzAnimationController<T> animationController;
        private final AzAnimationContext<T> animationContext;

        public Context(AzAnimationController<T> animationController, AzAnimationContext<T> animationContext) {
            this.animationController = animationController;
            this.animationContext = animationContext;
        }

        public AzAnimationController<T> animationController() {
            return animationController;
        }

        public AzAnimationContext<T> animationContext() {
            return animationContext;
        }
    }
}
