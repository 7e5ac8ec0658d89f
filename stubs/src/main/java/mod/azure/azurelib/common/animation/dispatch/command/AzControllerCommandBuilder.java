// Stand-in for AzureLib's mod.azure.azurelib.common.animation.dispatch.command.AzControllerCommandBuilder: only what this project calls.
package mod.azure.azurelib.common.animation.dispatch.command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mod.azure.azurelib.common.animation.controller.AzAnimationController;
import mod.azure.azurelib.common.animation.controller.AzAnimationControllerContainer;
import mod.azure.azurelib.common.animation.easing.AzEasingType;
import mod.azure.azurelib.common.animation.play_behavior.AzPlayBehavior;

/** Collects controller actions, by controller name, into an {@link AzCommand}. */
public class AzControllerCommandBuilder {
    private final List<Consumer<AzAnimationControllerContainer<?>>> actions = new ArrayList<>();

    private AzControllerCommandBuilder on(String controllerName, Consumer<AzAnimationController<?>> action) {
        actions.add(container -> {
            AzAnimationController<?> controller = container.getOrNull(controllerName);
            if (controller != null) action.accept(controller);
        });
        return this;
    }

    public AzControllerCommandBuilder play(String controllerName, String animationName, AzPlayBehavior playBehavior) {
        return on(controllerName, c -> c.run(animationName, playBehavior));
    }

    public AzControllerCommandBuilder cancel(String controllerName) {
        return on(controllerName, AzAnimationController::cancel);
    }

    public AzControllerCommandBuilder setSpeed(String controllerName, float speed) {
        return on(controllerName, c -> c.setAnimationProperties(c.animationProperties().withAnimationSpeed(speed)));
    }

    public AzControllerCommandBuilder setTransitionSpeed(String controllerName, float transitionLength) {
        return on(controllerName, c -> c.setAnimationProperties(c.animationProperties().withTransitionLength(transitionLength)));
    }

    public AzControllerCommandBuilder setEasingType(String controllerName, AzEasingType easingType) {
        return on(controllerName, c -> c.setAnimationProperties(c.animationProperties().withEasingType(easingType)));
    }

    public AzCommand build() {
        return new AzCommand(actions);
    }
}
