package net.lannefen.bookofdragons.client;

import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.liberanimalium.body.CompiledFiles;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.render.CompiledBodies;

/**
 * Registers Book of Dragons's {@code _nbd} body styles as custom
 * {@link CompiledBodies} looks.
 */
public final class DragonStyles {

    private static final String NBD = "_nbd";

    private DragonStyles() {
    }

    /** Registers the {@code _nbd} look for every dragon the client config enables it for. */
    public static void install() {
        // The resolver returns null for dragons the client config leaves off, so those keep their
        // default look.
        CompiledBodies.looks(key -> ModClientConfig.isNbd(key) ? nbd(key) : null);
    }

    private static CompiledBodies.Look nbd(String dragon) {
        // For dragon "abc" the look is "abc_nbd", with its texture at
        // textures/entity/genetics/abc_nbd/base.png.
        String look = dragon + NBD;
        return new CompiledBodies.Look(look, look,
                SpeciesAssets.locate("textures/entity/genetics/" + look + "/base.png"));
    }

    /**
     * True if {@code dragon} ships an {@code _nbd} rig as a client asset.
     */
    public static boolean hasNbd(String dragon) {
        // This checks for the rig only. It does not consult the client config, unlike install().
        return SpeciesAssets.findClient(CompiledFiles.rig(dragon + NBD)).isPresent();
    }
}
