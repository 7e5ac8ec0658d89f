/*
 * Holds three integer range constants and cannot be instantiated.
 */
package net.lannefen.liberanimalium.sound;

public final class SoundRange {

    public static final int DEFAULT = 16;

    public static final int CALL_RANGE = 128;

    public static final int ROAR_RANGE = 64;

    private SoundRange() {}
}
