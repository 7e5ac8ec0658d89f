// Stand-in for the host API type mod.azure.azurelib.common.animation.controller.AzAnimationController (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.controller;

public class AzAnimationController {
}
