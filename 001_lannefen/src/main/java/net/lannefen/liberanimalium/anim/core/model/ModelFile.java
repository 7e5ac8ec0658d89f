package net.lannefen.liberanimalium.anim.core.model;

import net.lannefen.liberanimalium.anim.core.model.codec.ModelCodec;
import net.lannefen.liberanimalium.anim.core.rig.Rig;

/**
 * Reads a stored model through
 * {@link net.lannefen.liberanimalium.anim.core.model.codec.ModelCodec}, the format's single
 * decoder.
 */
public final class ModelFile {
    public static final int MAGIC = 0x4C444D46;

    private ModelFile() {}

    /** The model a file stores, decoded against the rig whose ordinals its cubes and corners bind. */
    public static Model read(byte[] data, Rig rig) {
        // All decoding goes through ModelCodec.current(); the rig must be the one whose ordinals
        // the model's cubes and corners hold.
        return ModelCodec.current().readModel(data, rig);
    }
}
