// Stand-in for AzureLib's mod.azure.azurelib.core.math.Constant: only what this project calls.
package mod.azure.azurelib.core.math;

public class Constant implements IValue {
    private final double value;

    public Constant(double value) {
        this.value = value;
    }

    @Override
    public double get() {
        return value;
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
