/*
 * Hides every bone whose name contains "canvas" in any case, but only when the skeleton's compiled
 * model reports ranges of kind 3. The hiding happens in preRender; the other three hooks are
 * empty, so the layer requests no bones and draws nothing. It only ever sets bones hidden and
 * never unhides them.
 */
package net.lannefen.liberanimalium.render.layer;

import java.util.Set;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.FaunaLayer;
import net.lannefen.liberanimalium.render.ModelAssets;
import net.lannefen.liberanimalium.render.RenderContext;

/**
 * Скрывает кости «canvas», когда скомпилированная модель рисует мембраны сама.
 */
public class WingMembraneLayer<T extends FaunaBase> implements FaunaLayer<T>, BoneAudience {

    private static final String CANVAS = "canvas";

    /** Содержит ли имя «canvas» без учёта регистра. */
    static boolean isCanvas(String name) {
        // Names shorter than "canvas" give a negative bound, so the loop does not run. Example:
        // "LeftCanvas2" has length 11, bound 5, and matches at 4.
        for (int i = 0, n = name.length() - CANVAS.length(); i <= n; i++) {
            if (name.regionMatches(true, i, CANVAS, 0, CANVAS.length())) {
                return true;
            }
        }
        return false;
    }

    /** Есть ли у скомпилированной модели скелета диапазоны вида 3. */
    static boolean drawsOwnMembranes(RenderContext<?> context) {
        Skeleton skeleton = context.skeleton();
        Model compiled = skeleton == null ? null : ModelAssets.modelOf(skeleton.rig());
        // A null skeleton or a missing compiled model counts as drawing no membranes.
        return compiled != null && compiled.rangeCount(3) > 0;
    }

    @Override
    public void preRender(RenderContext<T> context) {
        Skeleton model = context.skeleton();
        if (model == null) return;
        if (!drawsOwnMembranes(context)) return;

        // Cached under the key "canvas", so the name scan runs once per skeleton.
        for (String bone : BoneNames.matching(model, CANVAS, WingMembraneLayer::isCanvas)) {
            Bone node = model.getBoneOrNull(bone);
            // Bones already hidden are left as they are.
            if (node != null && !node.isHidden()) node.setHidden(true);
        }
    }

    @Override
    public void wantedBones(RenderContext<?> context, Set<String> into) {
    }

    @Override
    public void renderForBone(RenderContext<T> context, Bone bone) {
    }

    @Override
    public void render(RenderContext<T> context) {
    }
}
