package net.lannefen.liberanimalium.anim.v2;

import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/**
 * The environment a {@link ControllerMachine} rolls against: the clock, the
 * randomness (dwell length and pool pick go through an
 * {@link IntUnaryOperator} so a test can pin them), the species clip prefix,
 * and whether a clip exists.
 *
 * @param now        current tick.
 * @param random     {@code random.applyAsInt(bound)} returns {@code [0, bound)}.
 * @param clipPrefix the species prefix applied to every clip this machine resolves.
 * @param clipExists whether an exact clip id exists.
 * @param layerIdle  whether the layer's own current clip has played out, for
 *                   {@code exit_on_clip_end}.
 */
public record Ambit(long now, IntUnaryOperator random, String clipPrefix,
                    Predicate<String> clipExists, boolean layerIdle) {}
