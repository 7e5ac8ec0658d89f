// Stand-in for AzureLib's mod.azure.azurelib.common.animation.play_behavior.AzPlayBehavior: only what this project calls.
package mod.azure.azurelib.common.animation.play_behavior;

/** What a controller does when an animation reaches its end. */
public class AzPlayBehavior {
    private final String name;

    public AzPlayBehavior(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
