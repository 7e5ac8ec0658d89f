package net.lannefen.liberanimalium.anim.core.model.codec;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * The key that seals compiled rig and model files. This build carries none: every request
 * answers that no key is present, so sealed files neither open nor get written, and the plain
 * .geo.json / .animation.json sources are what load.
 */
final class ModelKey {

    private ModelKey() {}

    /** Whether a key is present; always false in this build. */
    static boolean present() {
        return false;
    }

    /** The cipher key for files of this magic. */
    static Key cipher(int magic) throws GeneralSecurityException {
        throw new GeneralSecurityException("no model key is present");
    }

    /** The nonce a file of this magic, seed and body is sealed under. */
    static byte[] nonce(int magic, long seed, byte[] plain, int length) throws GeneralSecurityException {
        throw new GeneralSecurityException("no model key is present");
    }
}
