package net.lannefen.liberanimalium.platform;

import java.nio.file.Path;

/**
 * The loader's environment answers — the plain-data half of the seam (see {@link Services}).
 *
 * <p>Free of {@code net.minecraft} types.
 */
public interface Platform {

    /** True on the client. */
    boolean isClient();

    /** True for a production build, false when running inside the development environment. */
    boolean isProduction();

    /** Where this loader wants mod configuration to live. */
    Path configDir();

    /** The game directory. */
    Path gameDir();
}
