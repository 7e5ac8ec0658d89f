package net.lannefen.liberanimalium.anim.core.clip;

import java.util.List;

/**
 * One animated axis of one bone, fully built.
 * Each frame carries how many ticks it takes and the two values it opens and closes on. {@link #locate(double)}
 * finds the frame that reaches past the current tick and {@link #value} asks {@link Easing} how the value moves
 * between that frame's two endpoints.
 */
public final class Channel {

    /**
     * Shared by every axis that has no keyframes; value on it always returns 0.
     */
    public static final Channel EMPTY = new Channel(List.of());

    private final Keyframe[] frames;
    /**
     * ends[i] is the tick on which frame i finishes, summed from the frame lengths. For example,
     * lengths 10, 5 and 20 give ends 10, 15 and 35.
     */
    private final double[] ends;

    public Channel(List<Keyframe> frames) {
        // The frames are copied into an array, so later changes to the list do not reach the
        // channel.
        this.frames = frames.toArray(new Keyframe[0]);
        this.ends = new double[this.frames.length];

        double end = 0;
        for (int i = 0; i < this.frames.length; i++) {
            end += this.frames[i].length();
            ends[i] = end;
        }
    }

    public boolean isEmpty() {
        return frames.length == 0;
    }

    public int size() {
        return frames.length;
    }

    public Keyframe frame(int index) {
        return frames[index];
    }

    /**
     * Ticks in from the very beginning.
     * The first frame begins at the first moment and every frame picks up where the last one left.
     */
    public double startTime(int index) {
        return index == 0 ? 0 : ends[index - 1];
    }

    public double totalLength() {
        return frames.length == 0 ? 0 : ends[frames.length - 1];
    }

    /**
     * Which frame an elapsed {@code tick} falls inside, by binary search over the frame ends.
     * A {@code tick} exactly on the end of a frame lands on the next one; a {@code tick} past the end
     * lands on the last frame.
     *
     * @return the frame index, or {@code -1} when the channel has no frames.
     */
    public int locate(double tick) {
        int lower = 0;
        int upper = ends.length - 1;
        // Starting on the last index makes a tick at or past the final end land on the last frame.
        // With no frames, upper is -1, so the result is -1.
        int answer = upper;

        while (lower <= upper) {
            // The unsigned shift halves the sum without going negative if it overflows.
            int middle = (lower + upper) >>> 1;

            // The comparison is strict, so a tick equal to a frame's end goes to the following
            // frame.
            if (ends[middle] > tick) {
                answer = middle;
                upper = middle - 1;
            } else {
                lower = middle + 1;
            }
        }
        return answer;
    }

    /**
     * This channel's value at {@code tick}.
     * The frame is located, its endpoints are evaluated and eased between.
     *
     * @param override the easing every frame uses, or null to honour what each frame asks for; see
     *                 {@link Easing#lerp}.
     */
    public double value(double tick, Easing override) {
        int index = locate(tick);
        // With a null keyframe and a length of 0, lerp returns 0 whatever the override is.
        if (index < 0) return Easing.lerp(null, 0, 0, 0, 0, override);

        Keyframe frame = frames[index];
        // Past the end of the last frame, the elapsed ticks exceed the frame's length, so lerp
        // holds on its end value.
        return Easing.lerp(
                frame,
                tick - startTime(index), frame.length(),
                frame.start().get(), frame.end().get(),
                override
        );
    }
}
