// Stand-in for AzureLib's mod.azure.azurelib.core.molang.expressions.MolangCompoundValue: only what this project calls.
package mod.azure.azurelib.core.molang.expressions;

import java.util.ArrayList;
import java.util.List;

/** Several ';'-separated statements; the value is the last statement's. */
public class MolangCompoundValue extends MolangValue {
    public final List<MolangValue> values = new ArrayList<>();

    public MolangCompoundValue(MolangValue first) {
        super(first);
        values.add(first);
    }

    @Override
    public double get() {
        double result = 0;
        for (MolangValue value : values) {
            result = value.get();
        }
        return result;
    }
}
