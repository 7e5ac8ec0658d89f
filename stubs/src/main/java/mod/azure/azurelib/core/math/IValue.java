// Stand-in for AzureLib's mod.azure.azurelib.core.math.IValue: only what this project calls.
package mod.azure.azurelib.core.math;

@FunctionalInterface
public interface IValue {
    double get();
}
