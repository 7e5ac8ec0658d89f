/*
 * Turns a name into one long by folding its bytes into a running value, one byte at a time: xor,
 * then multiply.
 */
package net.lannefen.liberanimalium.anim.core.model;

import java.nio.charset.StandardCharsets;

/**
 * FNV-1a 64 of a name's UTF-8 bytes.
 */
public final class Names {
    private Names() {}

    public static long hash(String name) {
        long h = 0xCBF29CE484222325L;
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            // The mask reads each byte as 0..255, so negative non-ASCII bytes do not sign-extend
            // into the high bits.
            h ^= b & 0xff;
            // The multiply overflows and wraps modulo 2^64, which the hash relies on.
            h *= 0x100000001B3L;
        }
        return h;
    }
}
