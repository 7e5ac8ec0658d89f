// Stand-in for the host API type mod.azure.azurelib.core.molang.expressions.MolangCompoundValue (skeleton; no registry serves it).
package mod.azure.azurelib.core.molang.expressions;

public class MolangCompoundValue {
}
