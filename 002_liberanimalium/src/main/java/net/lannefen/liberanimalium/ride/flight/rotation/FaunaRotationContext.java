/*
 * Carries one frame's rotation through a chain of modifiers. The current rotation, frame delta and
 * body are fixed at construction, while the rotation delta is replaced each time useModifier runs
 * a RotationModifier, so each modifier sees what earlier ones produced.
 */
package net.lannefen.liberanimalium.ride.flight.rotation;

import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * Mutable per-frame state passed through RotationModifier chain.
 */
public class FaunaRotationContext {
    private final FaunaRotationInstant currentRotation;
    /**
     * Not final, because useModifier overwrites it with each modifier's result.
     */
    private FaunaRotationInstant rotationDelta;
    private final double renderDelta;
    private final FaunaBase body;

    public FaunaRotationContext(FaunaRotationInstant currentRotation,
                                FaunaRotationInstant rotationDelta,
                                double renderDelta,
                                FaunaBase body) {
        this.currentRotation = currentRotation;
        this.rotationDelta = rotationDelta;
        this.renderDelta = renderDelta;
        this.body = body;
    }

    public FaunaRotationInstant getCurrentRotation() {
        return currentRotation;
    }

    public FaunaRotationInstant getRotationDelta() {
        return rotationDelta;
    }

    public double getRenderDelta() {
        return renderDelta;
    }

    public FaunaBase getBody() {
        return body;
    }

    /**
     * Returns this so calls can be chained; the order of calls sets the order in which modifiers
     * stack.
     */
    public FaunaRotationContext useModifier(RotationModifier mod) {
        this.rotationDelta = mod.apply(rotationDelta, this);
        return this;
    }

    /**
     * Function that transforms the rotation delta.
     */
    @FunctionalInterface
    public interface RotationModifier {
        /**
         * The returned instant is stored as the context's new rotation delta, exactly as returned.
         */
        FaunaRotationInstant apply(FaunaRotationInstant rotation,
                                   FaunaRotationContext context);
    }
}
