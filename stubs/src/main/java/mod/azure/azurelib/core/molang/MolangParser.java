// Stand-in for the host API type mod.azure.azurelib.core.molang.MolangParser (skeleton; no registry serves it).
package mod.azure.azurelib.core.molang;

public class MolangParser {
}
