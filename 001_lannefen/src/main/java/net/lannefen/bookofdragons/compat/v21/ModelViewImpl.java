/*
 * Separates drawing from the current model-view transform: pushIdentity saves that transform on
 * RenderSystem's stack and sets the new top to identity, and pop restores it; both re-apply the
 * matrix so rendering sees each change.
 */
package net.lannefen.bookofdragons.compat.v21;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4fStack;

/** MC 1.21: works on the {@link Matrix4fStack} model-view stack of {@link RenderSystem}. */
public final class ModelViewImpl {

    private ModelViewImpl() {
    }

    public static void pushIdentity() {
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.identity();
        RenderSystem.applyModelViewMatrix();
    }

    public static void pop() {
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }
}
