// Stand-in for the host API type mod.azure.azurelib.core.molang.expressions.MolangValue (skeleton; no registry serves it).
package mod.azure.azurelib.core.molang.expressions;

public class MolangValue {
}
