// Stand-in for AzureLib's mod.azure.azurelib.core.molang.expressions.MolangValue: only what this project calls.
package mod.azure.azurelib.core.molang.expressions;

import mod.azure.azurelib.core.math.IValue;

/** A parsed Molang expression; evaluating it reads the parser's variables at call time. */
public class MolangValue implements IValue {
    private final IValue value;

    public MolangValue(IValue value) {
        this.value = value;
    }

    @Override
    public double get() {
        return value.get();
    }
}
