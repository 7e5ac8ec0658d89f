// Stand-in for the host API type mod.azure.azurelib.core.math.IValue (skeleton; no registry serves it).
package mod.azure.azurelib.core.math;

public class IValue {
}
