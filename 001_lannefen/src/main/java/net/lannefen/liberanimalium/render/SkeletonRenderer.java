package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.lannefen.liberanimalium.anim.clip.ClipAnimator;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigCube;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.mixin.BufferBuilderAccessor;
import net.lannefen.liberanimalium.mixin.OutlineGeneratorAccessor;
import net.lannefen.liberanimalium.mixin.VertexPairAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The skeleton-driven render loop shared by fauna renderers. A subclass
 * names the {@link CompiledBodies} body for its entity (or supplies a
 * {@link ClipAnimator}); each frame the renderer resolves the rig and its
 * skeleton, poses it through the animator, and walks the bones emitting the
 * body's own cube vertices.
 *
 * <p>Layers are driven in three places: {@link FaunaLayer#preRender} before the
 * model, {@link FaunaLayer#renderForBone} inside every visible bone's transform
 * during the first walk, and {@link FaunaLayer#render} after the model.</p>
 */
public abstract class SkeletonRenderer<T extends Entity> extends EntityRenderer<T> {
    /** The registered layers, in registration order. */
    protected final List<FaunaLayer<T>> layers;

    /** Built once at construction. */
    protected final RenderContext<T> context;
    private ClipAnimator<T> animator;

    /** Poses captured for layers: the entity root before the entity transforms,
     *  and the model root (pose + normal) after them. */
    protected final Matrix4f entityRenderTranslations = new Matrix4f();
    protected final Matrix4f modelRenderTranslations = new Matrix4f();
    protected final Matrix3f modelRenderNormal = new Matrix3f();

    /** Buffer and render type of the model walk in progress; {@code null}
     *  outside one. */
    private VertexConsumer passBuffer;
    private RenderType passType;

    /** Pooled pose/normal snapshots, one per bone depth, used to undo each
     *  bone's transform. */
    private Matrix4f[] savedPoses = new Matrix4f[0];
    private Matrix3f[] savedNormals = new Matrix3f[0];
    private int boneDepth;
    private final Quaternionf turn = new Quaternionf();

    /** Resting skeletons for rigs drawn without an animator. */
    private final Map<Rig, Skeleton> resting = new IdentityHashMap<>();

    /** Transformed output of one cube: up to six quads of a normal plus four
     *  positions (15 floats each), allocated once per renderer. */
    private float[] cubeOut = new float[90];

    protected SkeletonRenderer(EntityRendererProvider.Context context, List<? extends FaunaLayer<T>> layers) {
        super(context);
        // Copied, so later changes to the caller's list do not reach this renderer.
        this.layers = new ArrayList<>(layers);
        // Runs from this constructor, so an override must not depend on the subclass's own fields,
        // which are not yet assigned.
        this.context = createContext();
    }

    /** The per-frame handoff; override to return a richer {@link RenderContext}
     *  subclass so layers gain typed accessors. */
    protected RenderContext<T> createContext() {
        return new RenderContext<>(this);
    }

    /** The registered layer list, in registration order. */
    public List<FaunaLayer<T>> layers() { return layers; }

    /** The entity-root pose, captured in {@link #preRender} before the entity
     *  transforms are applied. */
    public Matrix4f entityRenderTranslations() { return entityRenderTranslations; }

    /** The model-root pose and normal, captured after the entity transforms
     *  and before the bone walk. */
    public Matrix4f modelRenderTranslations() { return modelRenderTranslations; }
    public Matrix3f modelRenderNormal() { return modelRenderNormal; }

    /** Key into {@link CompiledBodies} for this frame's entity. */
    protected abstract String modelKey(T entity);

    /** The body driving this frame; override to substitute another body.
     *  {@code null} when the key names no compiled body. */
    protected Rig rigFor(T entity) {
        CompiledBodies.Body body = CompiledBodies.of(modelKey(entity));
        return body == null ? null : body.drawn();
    }

    /** The animator, or {@code null} to draw the rig at rest. */
    protected ClipAnimator<T> animatorFor(T entity) {
        return null;
    }

    /** The render type the model is drawn with before the visibility rules of
     *  {@link #renderType} are applied. */
    protected RenderType baseRenderType(T entity) {
        return RenderType.entityCutout(getTextureLocation(entity));
    }

    @Override
    public void render(@NotNull T entity, float entityYaw, float partialTick, @NotNull PoseStack poseStack,
                       @NotNull MultiBufferSource bufferSource, int packedLight) {
        ClipAnimator<T> anim = animatorFor(entity);
        Rig rig = rigFor(entity);
        Skeleton skeleton;
        if (anim != null) {
            anim.useRig(rig);
            skeleton = anim.skeleton();
        } else {
            // Without an animator a resting skeleton is created once per rig, keyed by identity,
            // and reused on later frames.
            skeleton = rig == null ? null : resting.computeIfAbsent(rig, Skeleton::new);
        }
        // Stored before drawing so that renderModel and animator() see this frame's animator,
        // which may be null.
        animator = anim;
        draw(entity, skeleton, partialTick, poseStack, bufferSource, packedLight);
    }

    /** The animator bound to the current {@link #render}, or {@code null} —
     *  exposed so subclass layers can sample its skeleton. */
    protected ClipAnimator<T> animator() { return animator; }

    private void draw(T entity, Skeleton skeleton, float partialTick, PoseStack poseStack,
                      MultiBufferSource bufferSource, int packedLight) {
        RenderType type = renderType(entity, getTextureLocation(entity), bufferSource, partialTick,
                baseRenderType(entity), 1.0F);
        this.context.populate(entity, skeleton, bufferSource, packedLight, partialTick, poseStack, type, null);
        // The push here is popped before renderFinal, so the name tag is drawn in the
        // untransformed entity pose.
        poseStack.pushPose();
        preRender(this.context, false);
        for (FaunaLayer<T> layer : layers) layer.preRender(this.context);
        renderModel(this.context, false);
        applyLayers(this.context);
        postRender(this.context, false);
        poseStack.popPose();
        renderFinal(this.context);
    }

    /** The overridable layer driver: one {@link FaunaLayer#render} per layer. */
    protected void applyLayers(RenderContext<T> context) {
        for (FaunaLayer<T> layer : layers) layer.render(context);
    }

    /**
     * Re-runs the model walk for an already-populated context. Same
     * push/pre/model/post shape as the first pass; layer calls are not
     * re-driven.
     */
    public void reRender(RenderContext<T> context) {
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        preRender(context, true);
        renderModel(context, true);
        postRender(context, true);
        poseStack.popPose();
    }

    /** Chooses the final render type from the entity's visibility, glow and
     *  hurt state plus the requested alpha; {@code null} when nothing is drawn. */
    protected RenderType renderType(T entity, ResourceLocation texture, MultiBufferSource buffers,
                                    float partialTick, RenderType base, float alpha) {
        boolean translucent = entity.isInvisible()
                && !entity.isInvisibleTo(Minecraft.getInstance().player);
        boolean cutout = !entity.isInvisible();
        boolean glowing = Minecraft.getInstance().shouldEntityAppearGlowing(entity);
        boolean swap = entity instanceof LivingEntity living
                && (living.hurtTime > 1 || living.isDeadOrDying());
        // The hurt/dying check comes first, so a visible entity that is hurt or dying ignores a
        // requested alpha below 1 and gets its base type, with translucent bases swapped for
        // cutout-no-cull.
        if (cutout && !glowing && swap) {
            return base == RenderType.entityTranslucentCull(texture)
                    || base == RenderType.entityTranslucent(texture)
                    ? RenderType.entityCutoutNoCull(texture) : base;
        }
        if (cutout && alpha < 1.0F) {
            return RenderType.entityTranslucent(texture);
        }
        if (translucent) {
            return RenderType.entityTranslucent(texture);
        }
        if (cutout) {
            return base;
        }
        // Reached only for an entity invisible to the player: it draws as an outline when glowing,
        // otherwise nothing at all.
        return glowing ? RenderType.outline(texture) : null;
    }

    /** The hurt/death overlay texel for the entity. */
    int overlay(T entity, float partialTick) {
        // The overlay's hurt row is selected while the entity is hurt or dying; the U coordinate
        // is always 0.
        return entity instanceof LivingEntity living
                ? OverlayTexture.pack(OverlayTexture.u(0.0F),
                    OverlayTexture.v(living.hurtTime > 0 || living.deathTime > 0))
                : OverlayTexture.NO_OVERLAY;
    }

    /** Captures the entity-root pose and sets the invisibility alpha, then runs
     *  {@link #preRenderEntry}. */
    protected void preRender(RenderContext<T> context, boolean isReRender) {
        this.entityRenderTranslations.set(context.poseStack().last().pose());
        T entity = context.animatable();
        if (entity.isInvisible()) {
            // A visible entity keeps whatever alpha the context holds; an invisible one is drawn
            // at 0.38, or at 0 when the player cannot see it.
            context.setAlpha(
                    entity.isInvisibleTo(Minecraft.getInstance().player) ? 0.0F : 0.38F);
        }
        preRenderEntry(context);
    }

    /** Hook run at the end of {@link #preRender}, after the alpha is set. */
    protected void preRenderEntry(RenderContext<T> context) {
    }

    protected void postRender(RenderContext<T> context, boolean isReRender) {
        postRenderEntry(context);
    }

    /** Hook run from {@link #postRender}, before the stack pops. */
    protected void postRenderEntry(RenderContext<T> context) {
    }

    /** Hands off to the vanilla entity render (name tag) after the model. */
    protected void renderFinal(RenderContext<T> context) {
        T entity = context.animatable();
        super.render(entity, 0.0F, context.partialTick(), context.poseStack(),
                context.multiBufferSource(), context.packedLight());
    }

    protected void renderModel(RenderContext<T> context, boolean isReRender) {
        T entity = context.animatable();
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        applyEntityTransforms(entity, poseStack, context.partialTick());
        // Pose the skeleton for this frame before the walk, unless a re-render
        // opts out of animating.
        if (!isReRender || context.animateOnReRender()) {
            if (animator != null) {
                handleAnimation(animator, entity, context.partialTick());
            }
        }
        // Captured after the entity transforms and animation but before any bone transform, so
        // layers see the model root.
        this.modelRenderTranslations.set(poseStack.last().pose());
        this.modelRenderNormal.set(poseStack.last().normal());
        if (context.vertexConsumer() != null && context.skeleton() != null) {
            // Saves the outer walk's buffer and type, since a layer may call reRender from inside
            // this walk and that nested walk must not leave its own buffer behind for the outer
            // one.
            VertexConsumer outerBuffer = passBuffer;
            RenderType outerType = passType;
            passBuffer = context.vertexConsumer();
            passType = context.renderType();
            try {
                for (Bone bone : context.skeleton().getTopLevelBones()) {
                    renderRecursively(context, bone, isReRender);
                }
            } finally {
                // Leave the context on the buffer the walk ended with, which may
                // have been replaced by a refreshed one.
                if (passBuffer != null) context.setVertexConsumer(passBuffer);
                passBuffer = outerBuffer;
                passType = outerType;
            }
        }
        poseStack.popPose();
    }

    /** Poses the skeleton for this frame through the animator. */
    protected void handleAnimation(ClipAnimator<T> animator, T entity, float partialTick) {
        animator.animate(entity, partialTick);
    }

    /** Entity-root transforms: sleep shift, scale, then the rotation stack
     *  (frozen wiggle, body yaw, death fall, spin attack, sleeping, upside-down). */
    private void applyEntityTransforms(T entity, PoseStack poseStack, float partialTick) {
        float bodyYaw = bodyYaw(entity, partialTick);
        // Sleeping entities slide back along the bed direction by their
        // standing eye height.
        if (entity.getPose() == Pose.SLEEPING && entity instanceof LivingEntity living) {
            Direction bed = living.getBedOrientation();
            if (bed != null) {
                // The shift is the standing eye height minus 0.1, taken opposite the bed's step
                // direction.
                float slide = living.getEyeHeight(Pose.STANDING) - 0.1F;
                poseStack.translate(-bed.getStepX() * slide, 0.0F, -bed.getStepZ() * slide);
            }
        }
        float scale = entity instanceof LivingEntity living ? living.getScale() : 1.0F;
        poseStack.scale(scale, scale, scale);
        applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyYaw, partialTick, scale);
    }

    /** The interpolated body yaw; while riding a living vehicle it follows the
     *  vehicle's body, clamped to within 85 degrees of the head. */
    private static float bodyYaw(Entity entity, float partialTick) {
        boolean fall = entity.isPassenger() && entity.getVehicle() != null;
        float body = entity instanceof LivingEntity living
                ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
                : entity.getYRot();
        float head = entity instanceof LivingEntity living
                ? Mth.rotLerp(partialTick, living.yHeadRotO, living.yHeadRot)
                : entity.getYHeadRot();
        if (fall && entity.getVehicle() instanceof LivingEntity mount) {
            body = Mth.rotLerp(partialTick, mount.yBodyRotO, mount.yBodyRot);
            // The body stays within 85 degrees of the head, and past 50 degrees (2500 = 50
            // squared) it is pulled a further fifth of the swing toward the head: head 100, mount
            // body 0 gives swing 85, body 15, then 32.
            float swing = Mth.clamp(Mth.wrapDegrees(head - body), -85.0F, 85.0F);
            body = head - swing;
            if (swing * swing > 2500.0F) body += swing * 0.2F;
        }
        return body;
    }

    /** The entity rotation stack. */
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // Frozen entities shake by a cosine of the tick count with an amplitude of 0.4*pi degrees.
        if (entity.isFullyFrozen()) rotationYaw += (float)(Math.cos(entity.tickCount * 3.25) * Math.PI * 0.4);
        // Sleeping entities skip the yaw turn because the bed angle replaces it further down.
        if (!entity.hasPose(Pose.SLEEPING)) poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
        if (entity instanceof LivingEntity living) {
            float deathAngle = 90.0F;
            if (living.deathTime > 0) {
                // The fall angle is sqrt((deathTime + partialTick - 1) / 20 * 1.6) capped at 1,
                // times 90 degrees: deathTime 1 gives 0, and the full 90 is reached 12.5 ticks
                // later.
                float fall = (living.deathTime + partialTick - 1.0F) / 20.0F * 1.6F;
                poseStack.mulPose(Axis.ZP.rotationDegrees(Math.min(Mth.sqrt(fall), 1.0F) * deathAngle));
            } else if (living.isAutoSpinAttack()) {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F - living.getXRot()));
                poseStack.mulPose(Axis.YP.rotationDegrees((living.tickCount + partialTick) * -75.0F));
            } else if (entity.hasPose(Pose.SLEEPING)) {
                Direction bed = living.getBedOrientation();
                // Turn to face along the bed, then lay the body flat.
                poseStack.mulPose(Axis.YP.rotationDegrees(bed != null ? bedAngle(bed) : rotationYaw));
                poseStack.mulPose(Axis.ZP.rotationDegrees(deathAngle));
                poseStack.mulPose(Axis.YP.rotationDegrees(270.0F));
            } else if (LivingEntityRenderer.isEntityUpsideDown(living)) {
                // The pose is already scaled, so dividing by the scale makes the lift equal the
                // bounding-box height plus 0.1 in world units.
                poseStack.translate(0.0F, (entity.getBbHeight() + 0.1F) / nativeScale, 0.0F);
                poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            }
        }
    }

    /**
     * WEST and any other direction fall through to 0 degrees.
     */
    private static float bedAngle(Direction direction) {
        return switch (direction) {
            case SOUTH -> 90.0F;
            case NORTH -> 270.0F;
            case EAST -> 180.0F;
            default -> 0.0F;
        };
    }

    /**
     * Walks the skeleton. For each visible bone: applies its transform, emits
     * every {@link RigCube}, runs each layer's {@link FaunaLayer#renderForBone}
     * (first pass only), then recurses into the children; the pose is restored
     * afterwards.
     */
    protected void renderRecursively(RenderContext<T> context, Bone bone, boolean isReRender) {
        if (bone.isHidden()) {
            // A hidden bone's own transform is not applied, so its children are drawn in the
            // parent's space.
            if (!bone.isHidingChildren()) renderChildBones(context, bone, isReRender);
            return;
        }
        // A bone scaled to zero on all three axes is dropped along with its children and its layer
        // calls.
        if (bone.getScaleX() == 0.0F && bone.getScaleY() == 0.0F && bone.getScaleZ() == 0.0F) return;
        PoseStack poseStack = context.poseStack();
        // Bones are undone by overwriting the top pose from a pooled snapshot rather than by
        // push/pop, so the walk adds no PoseStack entries; the finally block keeps the depth
        // counter balanced if emission throws.
        int slot = saveBonePose(poseStack);
        try {
            // Bone units are sixteenths of a block and X is mirrored: posX 8 moves the pose by
            // -0.5 along X.
            poseStack.translate(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F);
            // Moves to the pivot so that the rotation and scale below act about it; the translate
            // after the scale moves back.
            poseStack.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
            // Rotations go Z, then Y, then X, and zero angles skip the multiply; the shared
            // quaternion is consumed by each mulPose before it is rebuilt.
            if (bone.getRotZ() != 0.0F) poseStack.mulPose(turn.rotationXYZ(0.0F, 0.0F, bone.getRotZ()));
            if (bone.getRotY() != 0.0F) poseStack.mulPose(turn.rotationXYZ(0.0F, bone.getRotY(), 0.0F));
            if (bone.getRotX() != 0.0F) poseStack.mulPose(turn.rotationXYZ(bone.getRotX(), 0.0F, 0.0F));
            poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
            poseStack.translate(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
            // Make sure the buffer is still open before this bone's cubes go in.
            context.setVertexConsumer(refreshedBuffer(context));
            for (RigCube cube : bone.getCubes()) renderCube(context, cube);
            if (!isReRender) applyLayersForBone(context, bone);
            renderChildBones(context, bone, isReRender);
        } finally {
            restoreBonePose(poseStack, slot);
        }
    }

    protected void renderChildBones(RenderContext<T> context, Bone bone, boolean isReRender) {
        if (bone.isHidingChildren()) return;
        List<Bone> children = bone.getChildBones();
        for (int i = 0, size = children.size(); i < size; i++) renderRecursively(context, children.get(i), isReRender);
    }

    /** Runs each layer's {@link FaunaLayer#renderForBone} in the bone's space. */
    protected void applyLayersForBone(RenderContext<T> context, Bone bone) {
        for (int i = 0, size = layers.size(); i < size; i++) layers.get(i).renderForBone(context, bone);
    }

    /** The buffer a bone's cubes should emit into, right now. */
    private VertexConsumer refreshedBuffer(RenderContext<T> context) {
        VertexConsumer current = passBuffer != null ? passBuffer : context.vertexConsumer();
        RenderType type = passType != null ? passType : context.renderType();
        // With no buffer or no render type there is nothing to re-fetch, and the current value
        // (possibly null) is returned as is.
        if (current == null || type == null) return current;
        VertexConsumer next = refresh(current, context.multiBufferSource(), type);
        // passBuffer is only replaced during a model walk; outside one the refreshed buffer lives
        // only in the context.
        if (next != current && passBuffer != null) {
            passBuffer = next;
        }
        return next;
    }

    /** A consumer safe to emit into now: a fresh buffer of {@code type} when
     *  {@code current} has already closed, otherwise {@code current}. */
    protected VertexConsumer refresh(VertexConsumer current, MultiBufferSource bufferSource, RenderType type) {
        return closed(current) ? bufferSource.getBuffer(type) : current;
    }

    /** Whether {@code vc} has stopped building, looking through the outline
     *  and paired consumers that delegate to other buffers. */
    protected static boolean closed(VertexConsumer vc) {
        // Outline and paired consumers are unwrapped; a pair counts as closed when either side is,
        // and any other consumer is treated as open.
        if (vc instanceof BufferBuilder) return !building((BufferBuilder) vc);
        if (vc instanceof OutlineGeneratorAccessor) return closed(((OutlineGeneratorAccessor) vc).liberanimalium$delegate());
        if (vc instanceof VertexPairAccessor) {
            VertexPairAccessor pair = (VertexPairAccessor) vc;
            return closed(pair.liberanimalium$first()) || closed(pair.liberanimalium$second());
        }
        return false;
    }

    /** Whether a vanilla {@link BufferBuilder} is still building; assumed so
     *  when the accessor is not applied. */
    protected static boolean building(BufferBuilder builder) {
        // Without the accessor the builder cannot be inspected, so it is reported as still
        // building.
        return !(builder instanceof BufferBuilderAccessor) || ((BufferBuilderAccessor) builder).liberanimalium$building();
    }

    /** Emits one cube's quads: the mesh is transformed by the current pose into
     *  {@link #cubeOut}, then each quad's four vertices are written with the
     *  context's colour, overlay and light. */
    protected void renderCube(RenderContext<T> context, RigCube cube) {
        CubeMesh mesh = CubeMesh.of(cube);
        PoseStack.Pose last = context.poseStack().last();
        int n = mesh.transform(last.pose(), last.normal(), cubeOut);
        VertexConsumer v = context.vertexConsumer();
        float r = context.red(), g = context.green(), b = context.blue(), a = context.alpha();
        int overlay = context.packedOverlay(), light = context.packedLight();
        float[] uv = mesh.uv();
        // Each quad takes 15 floats in cubeOut (normal, then four xyz positions) and 8 in uv, so
        // quad 2 starts at offset 30 and uv index 16.
        for (int q = 0, o = 0; q < n; q++, o += 15) {
            float nx = cubeOut[o], ny = cubeOut[o + 1], nz = cubeOut[o + 2];
            for (int vert = 0, p = o + 3, t = q * 8; vert < 4; vert++, p += 3, t += 2) {
                Verts.entity(v, cubeOut[p], cubeOut[p + 1], cubeOut[p + 2], r, g, b, a,
                        uv[t], uv[t + 1], overlay, light, nx, ny, nz);
            }
        }
    }

    /** Snapshots the current pose and normal into a pooled slot for this bone
     *  depth (growing the pool when needed); returns the slot to restore. */
    private int saveBonePose(PoseStack poseStack) {
        // The pool grows to at least 16 slots and then doubles (0, 16, 32), and only the new slots
        // get fresh matrices.
        int slot = boneDepth++;
        if (slot >= savedPoses.length) {
            int filled = savedPoses.length;
            int next = Math.max(16, savedPoses.length * 2);
            savedPoses = Arrays.copyOf(savedPoses, next);
            savedNormals = Arrays.copyOf(savedNormals, next);
            for (int i = filled; i < next; i++) {
                savedPoses[i] = new Matrix4f();
                savedNormals[i] = new Matrix3f();
            }
        }
        PoseStack.Pose last = poseStack.last();
        savedPoses[slot].set(last.pose());
        savedNormals[slot].set(last.normal());
        return slot;
    }

    private void restoreBonePose(PoseStack poseStack, int slot) {
        PoseStack.Pose last = poseStack.last();
        last.pose().set(savedPoses[slot]);
        last.normal().set(savedNormals[slot]);
        // Depth is reset to the slot instead of decremented, so every deeper slot is free again
        // once this bone is restored.
        boneDepth = slot;
    }

    public boolean shouldShowName(@NotNull T entity) {
        // Discrete (sneaking) entities show names only within 32 blocks instead of 64; distances
        // are compared squared.
        double maxDistance = entity.isDiscrete() ? 32.0 : 64.0;
        if (!(entity instanceof LivingEntity)) return false;
        if (this.entityRenderDispatcher.distanceToSqr(entity) >= maxDistance * maxDistance) return false;
        // A mob shows a name only when it asks to, or when it has a custom name and is under the
        // crosshair.
        if (entity instanceof Mob && !entity.shouldShowName() && (!entity.hasCustomName() || entity != this.entityRenderDispatcher.crosshairPickEntity)) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Throws when there is no local player.
        LocalPlayer player = Objects.requireNonNull(minecraft.player);
        boolean visible = !entity.isInvisibleTo(player);
        PlayerTeam team = entity.getTeam();
        if (team == null) {
            return Minecraft.renderNames() && entity != minecraft.getCameraEntity() && visible && !entity.isVehicle();
        } else {
            PlayerTeam playerTeam = player.getTeam();
            return switch (team.getNameTagVisibility()) {
                case ALWAYS -> visible;
                case NEVER -> false;
                case HIDE_FOR_OTHER_TEAMS ->
                    playerTeam == null ? visible : (team.isAlliedTo(playerTeam) && (team.canSeeFriendlyInvisibles() || visible));
                case HIDE_FOR_OWN_TEAM -> playerTeam == null ? visible : !team.isAlliedTo(playerTeam) && visible;
            };
        }
    }
}
