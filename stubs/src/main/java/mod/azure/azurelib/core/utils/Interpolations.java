// Stand-in for the host API type mod.azure.azurelib.core.utils.Interpolations (skeleton; no registry serves it).
package mod.azure.azurelib.core.utils;

public class Interpolations {
}
