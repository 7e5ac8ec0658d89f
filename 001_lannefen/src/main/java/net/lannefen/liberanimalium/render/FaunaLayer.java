package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.minecraft.world.entity.Entity;

/**
 * Render layer hooks: {@link #preRender}, {@link #render} and {@link #renderForBone}.
 * Every hook does nothing by default.
 */
public interface FaunaLayer<T extends Entity> {

    /** Called before rendering. */
    default void preRender(RenderContext<T> context) {
    }

    /** Called to render the layer. */
    default void render(RenderContext<T> context) {
    }

    /** Called for a single bone. */
    default void renderForBone(RenderContext<T> context, Bone bone) {
    }
}
