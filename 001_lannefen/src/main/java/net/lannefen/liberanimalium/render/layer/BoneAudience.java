package net.lannefen.liberanimalium.render.layer;

import java.util.Set;

import net.lannefen.liberanimalium.render.RenderContext;

/**
 * Слой, который рисует в кости с известными именами.
 */
public interface BoneAudience {

    /**
     * Добавить в {@code into} имена костей, в которые слой будет рисовать в этом кадре. Ничего,
     * если рисовать не в чем.
     */
    void wantedBones(RenderContext<?> context, Set<String> into);
}
