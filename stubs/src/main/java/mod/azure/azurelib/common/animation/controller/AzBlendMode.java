// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.AzBlendMode: only what this project calls.
package mod.azure.azurelib.common.animation.controller;

/** How a controller's pose combines with the bone: replacing it, or adding to it. */
public enum AzBlendMode {
    OVERRIDE,
    ADDITIVE
}
