// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.AzBoneMask: only what this project calls.
package mod.azure.azurelib.common.animation.controller;

import java.util.Collection;
import java.util.Set;

/** Which bones a controller may drive: only the named ones, or all except them. */
public final class AzBoneMask {
    private final Set<String> names;
    private final boolean only;

    private AzBoneMask(Collection<String> names, boolean only) {
        this.names = Set.copyOf(names);
        this.only = only;
    }

    public static AzBoneMask only(Collection<String> names) {
        return new AzBoneMask(names, true);
    }

    public static AzBoneMask except(Collection<String> names) {
        return new AzBoneMask(names, false);
    }

    public boolean test(String boneName) {
        return names.contains(boneName) == only;
    }
}
