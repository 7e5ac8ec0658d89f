// Stand-in for the host API type mod.azure.azurelib.common.util.MoveAnalysis (skeleton; no registry serves it).
package mod.azure.azurelib.common.util;

public class MoveAnalysis {
}
