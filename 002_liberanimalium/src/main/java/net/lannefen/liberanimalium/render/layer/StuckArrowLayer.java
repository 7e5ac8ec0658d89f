package net.lannefen.liberanimalium.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import mod.azure.azurelib.common.cache.object.GeoCube;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;

import net.lannefen.liberanimalium.body.StuckArrows;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.CubeMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Arrows stuck in a faun, drawn as a real arrow entity through the entity render dispatcher.
 * Each arrow is placed at a random spot on the surface of its host bone's cubes, pointing
 * inward with a little random lean, and follows that bone's transform.
 *
 * <p>The host bone is the one stored with the arrow when this model has it; otherwise one is
 * picked, weighted by surface area. Every position is seeded by the arrow, so each stays put.
 */
public class StuckArrowLayer<T extends FaunaBase> implements AzRenderLayer<UUID, T>, BoneAudience {

    /** How far a shaft's direction may stray from the surface normal (0 = dead along it). */
    private static final float LEAN = 0.35F;

    /** The single client-side arrow used to draw every stuck arrow; see {@link #shown(Level)}. */
    private static Arrow shown;

    /**
     * Nothing is drawn per frame here; each arrow is drawn in renderForBone, under its host bone's
     * transform.
     */
    public void preRender(AzRendererPipelineContext<UUID, T> context) { }

    /**
     * Nothing is drawn per frame here; each arrow is drawn in renderForBone, under its host bone's
     * transform.
     */
    public void render(AzRendererPipelineContext<UUID, T> context) { }

    /** Reports the bone each stuck arrow is lodged on. */
    @Override
    public void wantedBones(AzRendererPipelineContext<UUID, ?> context, Set<String> into) {
        if (!(context.animatable() instanceof FaunaBase body)) return;
        List<StuckArrows.Arrow> arrows = StuckArrows.read(body.getEntityData().get(FaunaBase.DATA_STUCK_ARROWS));
        if (arrows.isEmpty()) return;
        Surface surface = Surface.of(context.bakedModel());
        for (StuckArrows.Arrow arrow : arrows) {
            // Null only when the stored bone is not in this model and no bone has cubes; such an
            // arrow is drawn nowhere.
            String bone = surface.boneFor(arrow);
            if (bone != null) into.add(bone);
        }
    }

    @Override
    public void renderForBone(@NotNull AzRendererPipelineContext<UUID, T> context, @NotNull AzBone bone) {
        T body = context.animatable();
        List<StuckArrows.Arrow> arrows = StuckArrows.read(body.getEntityData().get(FaunaBase.DATA_STUCK_ARROWS));
        if (arrows.isEmpty()) return;

        Surface surface = Surface.of(context.bakedModel());
        String name = bone.getName();
        for (StuckArrows.Arrow arrow : arrows) {
            // boneFor depends only on the model and the arrow, so this test picks the same bone
            // that wantedBones reported.
            if (!name.equals(surface.boneFor(arrow))) continue;
            draw(context, bone, surface.boxes(name), arrow.seed());
        }
    }

    private void draw(AzRendererPipelineContext<UUID, T> context, AzBone bone, List<float[]> boxes, int seed) {
        // Seeded by the arrow, so it lands on the same spot every frame. Reordering the draws
        // (box, face, lean) moves every arrow.
        RandomSource random = RandomSource.create(seed);
        Vector3f at = new Vector3f();
        Vector3f normal = new Vector3f();
        if (boxes.isEmpty()) {
            // A bone without cubes: use its pivot, pointing up.
            at.set(bone.getPivotX() / 16F, bone.getPivotY() / 16F, bone.getPivotZ() / 16F);
            normal.set(0, 1, 0);
        } else {
            onFace(pick(boxes, random), random, at, normal);
        }

        // Shaft direction: into the surface, with some random lean.
        Vector3f dir = new Vector3f(normal).negate().add(
                (random.nextFloat() - 0.5F) * LEAN,
                (random.nextFloat() - 0.5F) * LEAN,
                (random.nextFloat() - 0.5F) * LEAN);

        PoseStack pose = context.poseStack();
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);

        // Undo the accumulated scale so the arrow renders at its normal size.
        Vector3f scale = pose.last().pose().getScale(new Vector3f());
        // Keeps the bone's rotation but cancels its scale; a scale of 2 becomes 0.5. An axis at or
        // below 1e-4 is left alone rather than divided by almost zero.
        pose.scale(
                scale.x > 1e-4F ? 1F / scale.x : 1F,
                scale.y > 1e-4F ? 1F / scale.y : 1F,
                scale.z > 1e-4F ? 1F / scale.z : 1F);
        Arrow arrow = shown(context.animatable().level());
        if (arrow != null) {
            // Horizontal length of the shaft direction. For dir (1, 0, 0), yaw is 90 and pitch is
            // 0; for (0, -1, 0), pitch is -90.
            float level = Mth.sqrt(dir.x * dir.x + dir.z * dir.z);
            arrow.setYRot((float) (Math.atan2(dir.x, dir.z) * (180F / (float) Math.PI)));
            arrow.setXRot((float) (Math.atan2(dir.y, level) * (180F / (float) Math.PI)));
            // No previous rotation to interpolate from: the arrow sits still.
            arrow.yRotO = arrow.getYRot();
            arrow.xRotO = arrow.getXRot();
            arrow.setPos(context.animatable().position());
            // The render offsets are all zero, so the pose stack alone places the arrow.
            Minecraft.getInstance().getEntityRenderDispatcher().render(arrow, 0, 0, 0, 0, 0, pose, context.multiBufferSource(), context.packedLight());
        }
        pose.popPose();
    }

    /** Area-weighted pick among the bone's boxes. */
    private static float[] pick(List<float[]> boxes, RandomSource random) {
        // The roll falls in [0, total). The last box is returned if float rounding leaves the roll
        // above zero after the loop.
        float total = 0;
        for (float[] box : boxes) total += area(box);
        float roll = random.nextFloat() * total;
        for (float[] box : boxes) {
            roll -= area(box);
            if (roll <= 0) return box;
        }
        return boxes.get(boxes.size() - 1);
    }

    /** A point on one of the box's six faces, with that face's outward normal. */
    private static void onFace(float[] box, RandomSource random, Vector3f at, Vector3f normal) {
        float dx = box[3] - box[0], dy = box[4] - box[1], dz = box[5] - box[2];
        // Each product is the area of one pair of faces, and faces are picked in proportion to it.
        // For a 2×1×1 box, yz=1, xz=2, xy=2, so the x faces get 1/5. The same number of random
        // draws is used whatever the box.
        float yz = dy * dz, xz = dx * dz, xy = dx * dy;
        float roll = random.nextFloat() * (yz + xz + xy);
        int axis = roll < yz ? 0 : roll < yz + xz ? 1 : 2;
        boolean high = random.nextBoolean();
        // A point inside the box; the switch below snaps one coordinate onto the chosen face.
        at.set(box[0] + random.nextFloat() * dx, box[1] + random.nextFloat() * dy, box[2] + random.nextFloat() * dz);
        normal.set(0, 0, 0);
        float side = high ? 1F : -1F;
        switch (axis) {
            case 0 -> { at.x = high ? box[3] : box[0]; normal.x = side; }
            case 1 -> { at.y = high ? box[4] : box[1]; normal.y = side; }
            default -> { at.z = high ? box[5] : box[2]; normal.z = side; }
        }
    }

    /** Surface area of the box, with a small floor so a flat box can still be picked. */
    private static float area(float[] box) {
        float dx = box[3] - box[0], dy = box[4] - box[1], dz = box[5] - box[2];
        // The floor keeps the total above zero, so even a box with no volume or area can be
        // picked.
        return Math.max(1e-6F, 2F * (dx * dy + dy * dz + dx * dz));
    }

    /** One arrow entity, recreated when the level changes, is reused to draw every stuck arrow. */
    private static Arrow shown(Level level) {
        // Recreated on a level change so the arrow never belongs to an old level. create may
        // return null; draw checks for that.
        if (shown == null || shown.level() != level) {
            shown = EntityType.ARROW.create(level);
        }
        return shown;
    }

    /**
     * A baked model's bone surfaces, built once per model: the boxes each bone carries, and an
     * area distribution over the bones that have any, used when an arrow's stored bone is
     * missing from this model.
     */
    private static final class Surface {

        /**
         * Weak keys drop a model's entry once the model is no longer referenced elsewhere.
         */
        private static final Map<AzBakedModel, Surface> CACHE =
                Collections.synchronizedMap(new WeakHashMap<>());

        private final Map<String, List<float[]>> byBone = new HashMap<>();
        private final List<String> bones = new ArrayList<>();
        private final List<Float> weights = new ArrayList<>();
        private float total;

        static Surface of(AzBakedModel model) {
            return CACHE.computeIfAbsent(model, Surface::new);
        }

        private Surface(AzBakedModel model) {
            Vector3f min = new Vector3f(), max = new Vector3f();
            for (Map.Entry<String, AzBone> e : model.getBonesByName().entrySet()) {
                List<float[]> boxes = new ArrayList<>();
                float area = 0;
                for (GeoCube cube : e.getValue().getCubes()) {
                    // Reset to the extremes so bounds can only narrow them; with no vertices, min
                    // stays above max.
                    min.set(Float.MAX_VALUE);
                    max.set(-Float.MAX_VALUE);
                    CubeMesh.of(cube).bounds(min, max);
                    if (min.x > max.x) continue; // cube without vertices
                    float[] box = {min.x, min.y, min.z, max.x, max.y, max.z};
                    boxes.add(box);
                    area += StuckArrowLayer.area(box);
                }
                // Every bone is recorded, even without boxes, so a stored bone with no cubes is
                // still used; draw then falls back to its pivot.
                byBone.put(e.getKey(), boxes);
                if (!boxes.isEmpty()) {
                    bones.add(e.getKey());
                    weights.add(area);
                    total += area;
                }
            }
        }

        /** The boxes of a named bone; empty when this model has none. */
        List<float[]> boxes(String bone) {
            return byBone.getOrDefault(bone, List.of());
        }

        /** Where an arrow lodges on this model: its stored bone if present, else an area-weighted pick. */
        String boneFor(StuckArrows.Arrow arrow) {
            if (!arrow.bone().isEmpty() && byBone.containsKey(arrow.bone())) return arrow.bone();
            if (bones.isEmpty()) return null;
            // Seeded with ~seed, so this roll is not the same draw that starts the position stream
            // in draw.
            float roll = RandomSource.create(~arrow.seed()).nextFloat() * total;
            for (int i = 0; i < bones.size(); i++) {
                roll -= weights.get(i);
                if (roll <= 0) return bones.get(i);
            }
            return bones.get(bones.size() - 1);
        }
    }
}
