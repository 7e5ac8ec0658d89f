// Stand-in for the host API type mod.azure.azurelib.core.math.Constant (skeleton; no registry serves it).
package mod.azure.azurelib.core.math;

public class Constant {
}
