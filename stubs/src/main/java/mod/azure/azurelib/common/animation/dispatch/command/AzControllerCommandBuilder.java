// Stand-in for the host API type mod.azure.azurelib.common.animation.dispatch.command.AzControllerCommandBuilder (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.dispatch.command;

public class AzControllerCommandBuilder {
}
