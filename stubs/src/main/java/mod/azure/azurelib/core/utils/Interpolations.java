// Stand-in for AzureLib's mod.azure.azurelib.core.utils.Interpolations: only what this project calls.
package mod.azure.azurelib.core.utils;

public final class Interpolations {
    private Interpolations() {
    }

    public static double lerp(double a, double b, double position) {
        return a + (b - a) * position;
    }
}
