package net.lannefen.liberanimalium.anim.core.rig;

/**
 * Where the engine reads and writes bone channels, addressed by bone name and {@link BoneAxis}.
 */
public interface BoneSink {

    /** The current value of {@code (part, channel)}. */
    float read(String part, BoneAxis channel);

    /** Write {@code value} to {@code (part, channel)}. */
    void write(String part, BoneAxis channel, float value);

    /** Whether the sink has a bone named {@code part}. */
    boolean has(String part);

    /** Binds the sink to a skeleton; a no-op by default. */
    default void bind(net.lannefen.liberanimalium.anim.core.rig.Skeleton skeleton) {
    }
}
