// Stand-in for the host API type mod.azure.azurelib.common.animation.controller.AzBoneMask (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.controller;

public class AzBoneMask {
}
