/*
 * Draws vanilla arrows stuck in a body, reading the list from the entity's synced data on each
 * call. Each arrow is assigned a bone: the one recorded in it if the skeleton has it, otherwise
 * one picked by surface area. wantedBones requests exactly those bones, and renderForBone draws
 * every arrow whose bone is the current one. A point on a face of one of the bone's boxes comes
 * from the arrow's seed, so the arrow stays put between frames. Box lists and area weights per
 * skeleton are built once in a weak cache, and one shared Arrow entity is reused for all drawing.
 */
package net.lannefen.liberanimalium.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.body.StuckArrows;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.FaunaLayer;
import net.lannefen.liberanimalium.render.RenderContext;
import net.lannefen.liberanimalium.render.RigGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Стрелы, застрявшие в теле ({@link StuckArrows}), рисуются на поверхности костей.
 *
 * <p>Кость выбирается по площади её боксов ({@link RigGeometry#boxes}), точка — на грани бокса;
 * всё случайное берётся из seed стрелы, так что стрела стоит на одном месте от кадра к кадру.
 */
public class StuckArrowLayer<T extends FaunaBase> implements FaunaLayer<T>, BoneAudience {

    /** Разброс направления стрелы относительно нормали грани. */
    private static final float LEAN = 0.35F;

    /**
     * Nothing to prepare or draw here; all drawing happens per bone.
     */
    @Override
    public void preRender(RenderContext<T> context) {
    }

    @Override
    public void render(RenderContext<T> context) {
    }

    @Override
    public void wantedBones(RenderContext<?> context, Set<String> into) {
        // Only bodies carry stuck-arrow data, so other animatables request no bones.
        if (!(context.animatable() instanceof FaunaBase body)) return;

        List<StuckArrows.Arrow> arrows = StuckArrows.read(body.getEntityData().get(FaunaBase.DATA_STUCK_ARROWS));
        if (arrows.isEmpty()) return;

        Surface surface = Surface.of(context.skeleton());
        for (StuckArrows.Arrow arrow : arrows) {
            String bone = surface.boneFor(arrow);
            // Null means the skeleton has no bone with geometry and the arrow named none it has.
            if (bone != null) into.add(bone);
        }
    }

    @Override
    public void renderForBone(@NotNull RenderContext<T> context, @NotNull Bone bone) {
        T body = (T) context.animatable();
        List<StuckArrows.Arrow> arrows = StuckArrows.read(body.getEntityData().get(FaunaBase.DATA_STUCK_ARROWS));
        if (arrows.isEmpty()) return;

        Surface surface = Surface.of(context.skeleton());

        String name = bone.getName();
        for (StuckArrows.Arrow arrow : arrows) {
            // boneFor is deterministic for a given seed and skeleton, so this picks the same bone
            // that wantedBones requested; several arrows may share one bone.
            if (name.equals(surface.boneFor(arrow))) draw(context, bone, surface.boxes(name), arrow.seed());
        }
    }

    private void draw(RenderContext<T> context, Bone bone, List<float[]> boxes, int seed) {
        // The sequence is fixed by the seed, so the order of draws below matters: box pick, face
        // pick, then three lean values. Reordering them moves every arrow. With no boxes the lean
        // uses the first three values.
        RandomSource random = RandomSource.create(seed);

        Vector3f at = new Vector3f();
        Vector3f normal = new Vector3f();
        if (boxes.isEmpty()) {
            // Без геометрии — в пивоте кости, торчит вверх.
            at.set(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
            normal.set(0f, 1f, 0f);
        } else {
            onFace(pick(boxes, random), random, at, normal);
        }

        // Внутрь грани, с небольшим случайным наклоном.
        Vector3f in = new Vector3f(normal).negate().add(
                (random.nextFloat() - 0.5f) * LEAN, (random.nextFloat() - 0.5f) * LEAN, (random.nextFloat() - 0.5f) * LEAN);

        PoseStack pose = context.poseStack();
        pose.pushPose();

        pose.translate(at.x, at.y, at.z);

        // Снять масштаб позы, чтобы стрела рисовалась в натуральную величину.
        Vector3f scale = pose.last().pose().getScale(new Vector3f());
        pose.scale(
                scale.x > 1e-4f ? 1f / scale.x : 1f,
                scale.y > 1e-4f ? 1f / scale.y : 1f,
                scale.z > 1e-4f ? 1f / scale.z : 1f);

        // May be null if the entity could not be created; the pose is still popped.
        Arrow arrow = shown(context.animatable().level());
        if (arrow != null) {
            // Example: in = (0, -1, 0) gives level 0, yaw atan2(0, 0) = 0 and pitch atan2(-1, 0) =
            // -90 degrees.
            float level = Mth.sqrt(in.x * in.x + in.z * in.z);
            arrow.setYRot((float) (Math.atan2(in.x, in.z) * (180f / (float) Math.PI)));
            arrow.setXRot((float) (Math.atan2(in.y, level) * (180f / (float) Math.PI)));
            // Без интерполяции поворота между кадрами.
            arrow.yRotO = arrow.getYRot();
            arrow.xRotO = arrow.getXRot();

            arrow.setPos(context.animatable().position());

            // Zero offset and partial tick, so the pose stack alone places the arrow.
            Minecraft.getInstance().getEntityRenderDispatcher()
                    .render(arrow, 0.0, 0.0, 0.0, 0.0F, 0.0F, pose, context.multiBufferSource(), context.packedLight());
        }

        pose.popPose();
    }

    /** Бокс, выбранный пропорционально площади. */
    private static float[] pick(List<float[]> boxes, RandomSource random) {
        float total = 0f;
        for (float[] box : boxes) total += area(box);

        float roll = random.nextFloat() * total;
        for (float[] box : boxes) {
            roll -= area(box);
            if (roll <= 0f) return box;
        }
        // Reached only when float rounding leaves roll just above zero after the last box.
        return boxes.get(boxes.size() - 1);
    }

    /**
     * Случайная точка на грани бокса и нормаль этой грани; ось грани выбирается пропорционально
     * её площади, сторона — поровну.
     */
    private static void onFace(float[] box, RandomSource random, Vector3f at, Vector3f normal) {
        // Boxes are laid out as min x, y, z followed by max x, y, z.
        float dx = box[3] - box[0];
        float dy = box[4] - box[1];
        float dz = box[5] - box[2];

        float yz = dy * dz;
        float xz = dx * dz;
        float xy = dx * dy;
        float roll = random.nextFloat() * (yz + xz + xy);

        // Each pair of faces is weighted by its area: yz belongs to the x faces. Example dx=2,
        // dy=1, dz=4: yz=4, xz=8, xy=2; roll 10 is not below 4 but is below 12, so a y face is
        // used. A box with zero size gives axis 2.
        int axis = roll < yz ? 0 : roll < yz + xz ? 1 : 2;
        boolean high = random.nextBoolean();

        // A point inside the box; the switch then snaps one coordinate onto the chosen face.
        at.set(
                box[0] + random.nextFloat() * dx,
                box[1] + random.nextFloat() * dy,
                box[2] + random.nextFloat() * dz);
        normal.set(0f, 0f, 0f);

        float side = high ? 1f : -1f;
        switch (axis) {
            case 0 -> {
                at.x = high ? box[3] : box[0];
                normal.x = side;
            }
            case 1 -> {
                at.y = high ? box[4] : box[1];
                normal.y = side;
            }
            default -> {
                at.z = high ? box[5] : box[2];
                normal.z = side;
            }
        }
    }

    private static float area(float[] box) {
        float dx = box[3] - box[0];
        float dy = box[4] - box[1];
        float dz = box[5] - box[2];
        // Floored at a tiny positive value, so flat boxes can still be picked and totals never
        // reach zero.
        return Math.max(1e-6f, 2f * (dx * dy + dy * dz + dx * dz));
    }

    /** Одна стрела для отрисовки; пересоздаётся при смене уровня. */
    private static Arrow shown;

    private static Arrow shown(Level level) {
        // Compared by identity, so any new level object gets a new arrow.
        if (shown == null || shown.level() != level) {
            shown = EntityType.ARROW.create(level);
        }
        return shown;
    }

    /**
     * Поверхность скелета: боксы по костям и веса для выбора кости по площади.
     */
    private static final class Surface {

        /**
         * Weak keys drop a Surface when its skeleton is collected; computeIfAbsent runs the
         * constructor under the map's lock.
         */
        private static final Map<Skeleton, Surface> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

        /**
         * Holds every bone, even those with no boxes, so a recorded bone without geometry is still
         * accepted and drawn at its pivot.
         */
        private final Map<String, List<float[]>> byBone = new HashMap<>();
        /** Кости с геометрией, в порядке обхода, и их площади. */
        private final List<String> bones = new ArrayList<>();
        private final List<Float> weights = new ArrayList<>();
        private float total;

        static Surface of(Skeleton model) {
            return CACHE.computeIfAbsent(model, Surface::new);
        }

        private Surface(Skeleton model) {
            for (Map.Entry<String, Bone> e : model.getBonesByName().entrySet()) {
                List<float[]> boxes = RigGeometry.boxes(e.getValue());
                float area = 0f;
                for (float[] box : boxes) area += StuckArrowLayer.area(box);
                byBone.put(e.getKey(), boxes);

                if (!boxes.isEmpty()) {
                    bones.add(e.getKey());
                    weights.add(area);
                    total += area;
                }
            }
        }

        List<float[]> boxes(String bone) {
            return byBone.getOrDefault(bone, List.of());
        }

        /**
         * Кость для стрелы: записанная в ней, если такая есть в скелете, иначе выбранная по площади
         * из seed стрелы.
         */
        String boneFor(StuckArrows.Arrow arrow) {
            if (!arrow.bone().isEmpty() && byBone.containsKey(arrow.bone())) return arrow.bone();

            if (bones.isEmpty()) return null;

            // Inverting the seed gives the bone roll a stream separate from the one draw uses.
            // Selection works like pick, over whole bones.
            float roll = RandomSource.create(~arrow.seed()).nextFloat() * total;
            for (int i = 0; i < bones.size(); i++) {
                roll -= weights.get(i);
                if (roll <= 0f) return bones.get(i);
            }
            return bones.get(bones.size() - 1);
        }
    }
}
