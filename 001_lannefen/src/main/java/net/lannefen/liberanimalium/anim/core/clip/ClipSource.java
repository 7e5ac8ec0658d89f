package net.lannefen.liberanimalium.anim.core.clip;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.molang.Node;

/**
 * One animation as read from a file, before it is built into a {@link Clip}.
 * Holds the sounds and every joint channel with every keyframe, each value still a parsed node.
 */
public record ClipSource(
        String name,
        /**In seconds; NaN when the file sets none*/
        double length,
        Clip.Loop loop,
        List<TrackSource> tracks,
        List<Clip.Sound> sounds
) {

    /**One animated bone: the keys of each of its channels, first to last.
    The channels are kept apart here; {@link ClipReader#build} splits them per axis.*/
    public record TrackSource(String bone, List<Key> rotation, List<Key> position, List<Key> scale) {}

    /**One keyframe on one channel, every value still the node it was written as.
     * {@code time} is in seconds from the start of the animation.
     */
    public record Key(double time, Node x, Node y, Node z, String easing, double[] args) {}
}
