// Stand-in for the host API type mod.azure.azurelib.common.animation.controller.state.machine.AzAnimationControllerStateMachine (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.controller.state.machine;

public class AzAnimationControllerStateMachine {
    public static class Context {
    }
}
