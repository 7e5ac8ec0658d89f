// Stand-in for AzureLib's mod.azure.azurelib.common.animation.dispatch.command.AzCommand: only what this project calls.
package mod.azure.azurelib.common.animation.dispatch.command;

import java.util.List;
import java.util.function.Consumer;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import mod.azure.azurelib.common.animation.controller.AzAnimationControllerContainer;
import mod.azure.azurelib.common.animation.play_behavior.AzPlayBehavior;

import net.minecraft.world.entity.Entity;

/**
 * A batch of controller actions (play, cancel, speed, transition, easing). The stand-in has no
 * network: sending applies the actions to the target's own animator straight away.
 */
public class AzCommand {
    private final List<Consumer<AzAnimationControllerContainer<?>>> actions;

    AzCommand(List<Consumer<AzAnimationControllerContainer<?>>> actions) {
        this.actions = List.copyOf(actions);
    }

    /** Plays {@code animationName} on the named controller. */
    public static AzCommand create(String controllerName, String animationName, AzPlayBehavior playBehavior) {
        return controllerBuilder().play(controllerName, animationName, playBehavior).build();
    }

    public static AzControllerCommandBuilder controllerBuilder() {
        return new AzControllerCommandBuilder();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sendForEntity(Entity entity) {
        if (!(entity instanceof AzAnimatorAccessor<?, ?> accessor)) return;
        AzAnimator animator = accessor.getAnimatorOrNull();
        if (animator == null) return;
        if (animator.context().animatable() == null) {
            animator.context().setAnimatable(entity);
        }
        applyTo(animator);
    }

    /** Runs the actions on an animator's controllers. */
    public void applyTo(AzAnimator<?, ?> animator) {
        AzAnimationControllerContainer<?> container = animator.getAnimationControllerContainer();
        for (Consumer<AzAnimationControllerContainer<?>> action : actions) {
            action.accept(container);
        }
    }
}
