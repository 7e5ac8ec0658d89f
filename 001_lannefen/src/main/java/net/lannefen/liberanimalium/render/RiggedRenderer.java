package net.lannefen.liberanimalium.render;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * A {@link SkeletonRenderer} that runs the procedural rig pass through
 * {@code FaunaProceduralAnimator} before the top-level bone renders.
 *
 * <p>Re-rendered passes skip the rig pass so it is not applied twice.
 */
public abstract class RiggedRenderer<T extends Entity & RiggedBody>
	extends SkeletonRenderer<T> {

	private final Matrix4f modelToWorld = new Matrix4f();

	protected RiggedRenderer(EntityRendererProvider.Context context) {
		super(context, List.of());
	}

	@Override
	protected void renderRecursively(RenderContext<T> context, Bone bone,
									 boolean isReRender) {
		Skeleton model = context.skeleton();
		// The first top-level bone of a normal pass runs the rig pass once, before any bone is
		// drawn.
		if (!isReRender && model.getTopLevelBones().get(0) == bone) {
			// Removes the entity render translations from the current pose matrix. The field is
			// reused and overwritten on each pass.
			modelToWorld.set(entityRenderTranslations).invert()
				.mul(context.poseStack().last().pose());
			FaunaProceduralAnimator.poseRigOnly(context.animatable(), model,
				context.partialTick(), modelToWorld);
		}
		super.renderRecursively(context, bone, isReRender);
	}

}
