package net.lannefen.liberanimalium.anim.core.clip;

/**The built form of a {@link ClipSource}*/
public record Clip(String name, double length, Loop loop, Track[] tracks, Sound[] sounds) {

    public enum Loop {PLAY_ONCE, LOOP, HOLD_ON_LAST_FRAME}

    public Track track(String bone) {
        // This is a linear scan. The first track with the bone's name wins, and null means the
        // bone is not animated.
        for (Track t : tracks) if (t.bone().equals(bone)) return t;
        return null;
    }

    /**A sound effect played at a given tick*/
    public record Sound(double tick, String effect) {}
}
