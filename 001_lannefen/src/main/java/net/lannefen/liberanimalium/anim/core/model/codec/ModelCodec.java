package net.lannefen.liberanimalium.anim.core.model.codec;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.clip.ClipSource;
import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.RigFile;
import net.lannefen.liberanimalium.anim.core.rig.Rig;

/** The reader and writer of the compiled rig (.frig) and model (.fmdl) files. */
public interface ModelCodec {

    /** The codec this engine reads and writes with. */
    static ModelCodec current() {
        return JavaCodec.INSTANCE;
    }

    /** Whether compiled files can be sealed and opened; without a key the sources load plain. */
    static boolean keyed() {
        return ModelKey.present();
    }

    byte[] writeRig(Rig rig, List<ClipSource> clips, long seed);

    RigFile.Compiled readRig(byte[] bytes);

    byte[] writeModel(ModelTables tables, long seed);

    Model readModel(byte[] bytes, Rig rig);
}
