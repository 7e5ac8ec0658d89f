package net.lannefen.bookofdragons.compat;

import net.lannefen.bookofdragons.compat.v21.ModelViewImpl;

/** Model-view matrix helpers; delegates to the version-specific implementation. */
public final class ModelView {

    private ModelView() {
    }

    /**
     * Pair every call with pop, or the shared model-view stack is left one matrix deeper.
     */
    public static void pushIdentity() {
        ModelViewImpl.pushIdentity();
    }

    public static void pop() {
        ModelViewImpl.pop();
    }
}
