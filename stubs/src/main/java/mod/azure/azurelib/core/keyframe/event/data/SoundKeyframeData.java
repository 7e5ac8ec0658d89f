// Stand-in for AzureLib's mod.azure.azurelib.core.keyframe.event.data.SoundKeyframeData: only what this project calls.
package mod.azure.azurelib.core.keyframe.event.data;

public class SoundKeyframeData {
    private final double startTick;
    private final String sound;

    public SoundKeyframeData(double startTick, String sound) {
        this.startTick = startTick;
        this.sound = sound;
    }

    public double getStartTick() {
        return startTick;
    }

    public String getSound() {
        return sound;
    }
}
