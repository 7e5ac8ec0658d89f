package net.lannefen.liberanimalium.sound;

/**
 * Per-voice admission: a voice may not start again until {@link #GAP_TICKS} after its own last
 * start. A tick earlier than the last start is admitted.
 */
public final class VoiceGate {

    /** Minimum spacing between starts of a voice. */
    public static final int GAP_TICKS = 20;

    /** voice → tick of its last admitted start. */
    private final java.util.Map<String, Integer> lastStart = new java.util.HashMap<>();

    /** Whether {@code voice} may start now; if so, records the start. Refused starts are
     * dropped, not queued. */
    public boolean admit(String voice, int tick) {
        Integer last = lastStart.get(voice);
        // Voices are gated apart from one another. With a last start at 100, tick 119 is refused
        // and tick 120 admitted.
        if (last == null || tick < last || tick - last >= GAP_TICKS) {
            lastStart.put(voice, tick);
            return true;
        }
        // The refused start leaves the recorded tick unchanged.
        return false;
    }

}
