// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.AzAnimationControllerContainer: only what this project calls.
package mod.azure.azurelib.common.animation.controller;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An animator's controllers by name, in registration order. */
public class AzAnimationControllerContainer<T> {
    private final Map<String, AzAnimationController<T>> controllers = new LinkedHashMap<>();

    public void add(AzAnimationController<T> controller) {
        controllers.put(controller.name(), controller);
    }

    public AzAnimationController<T> getOrNull(String name) {
        return controllers.get(name);
    }

    public Collection<AzAnimationController<T>> getAll() {
        return Collections.unmodifiableCollection(controllers.values());
    }
}
