package net.lannefen.liberanimalium.anim.core.model;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.clip.ClipReader;
import net.lannefen.liberanimalium.anim.core.clip.ClipSource;
import net.lannefen.liberanimalium.anim.core.model.codec.ModelCodec;
import net.lannefen.liberanimalium.anim.core.rig.Rig;

/**
 * The skeleton of a species with its animation clips, read through the current codec.
 */
public final class RigFile {
    public static final int MAGIC = 0x47495246;  // "GIRF"

    private RigFile() {}

    /** A compiled rig with its clips. */
    public record Compiled(Rig rig, List<ClipSource> clips) {
        /** The clip table built from these clips. */
        public ClipReader.ClipFile clipFile() {
            return ClipReader.build(clips, List.of());
        }
    }

    /**
     * All parsing is done by the codec that ModelCodec.current() returns; this class does not
     * check MAGIC itself.
     */
    public static Compiled read(byte[] bytes) {
        return ModelCodec.current().readRig(bytes);
    }
}
