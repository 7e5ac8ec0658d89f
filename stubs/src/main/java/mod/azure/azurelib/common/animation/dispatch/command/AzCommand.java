// Stand-in for the host API type mod.azure.azurelib.common.animation.dispatch.command.AzCommand (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation.dispatch.command;

public class AzCommand {
}
