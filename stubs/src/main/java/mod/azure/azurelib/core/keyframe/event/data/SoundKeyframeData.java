// Stand-in for the host API type mod.azure.azurelib.core.keyframe.event.data.SoundKeyframeData (skeleton; no registry serves it).
package mod.azure.azurelib.core.keyframe.event.data;

public class SoundKeyframeData {
}
