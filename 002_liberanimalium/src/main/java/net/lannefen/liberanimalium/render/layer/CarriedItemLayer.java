package net.lannefen.liberanimalium.render.layer;

import com.mojang.math.Axis;

import java.util.Set;
import java.util.UUID;

import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;

import net.lannefen.liberanimalium.anim.rig.CarrySpec;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Renders {@link FaunaBase#getCarriedItem()} at a configured carry bone.
 */
public class CarriedItemLayer<T extends FaunaBase>
        implements AzRenderLayer<UUID, T>, BoneAudience {

    /** A live carry spec that overrides the configured one for {@link #previewSpecies}. */
    public static volatile CarrySpec preview;
    /** The species the {@link #preview} applies to. */
    public static volatile String previewSpecies;

    public void preRender(AzRendererPipelineContext<UUID, T> ctx) {
        // No anchor to capture — each matched bone renders the item directly.
    }

    public void render(AzRendererPipelineContext<UUID, T> ctx) {
        // Work happens in renderForBone, once per matched bone instance.
    }

    /** True when {@code boneName} looks like a head bone by the default naming. */
    public static boolean isHead(String boneName) {
        // Exact "head", or any name containing "head0".
        return boneName.equals("head") || boneName.contains("head0");
    }

    /** True when {@code boneName} is one of {@code body}'s named head bones. */
    public static boolean isHead(FaunaBase body, String boneName) {
        final var named = body.animRig().bones().head();
        // An empty named list falls back to the default naming. Otherwise only the listed names
        // match, and only exactly.
        return named.isEmpty() ? isHead(boneName) : named.contains(boneName);
    }

    /** The {@link BoneNames} key that keeps a named head rig apart from the default rig. */
    public static String headKey(FaunaBase body) {
        final var named = body.animRig().bones().head();
        // The key must change with the named list because BoneNames caches by key. For example,
        // names [jaw, skull] give "head:jaw,skull", and an empty list gives "head", the same key
        // and rule as the default path in wantedBones.
        return named.isEmpty() ? "head" : "head:" + String.join(",", named);
    }

    /**
     * The carry spec that governs {@code body}. A live preview always wins for
     * the species it was loaded against — every visible entity of that species
     * moves at once — and falls back to the body's configured spec otherwise.
     */
    public static CarrySpec carryOf(FaunaBase body) {
        // Read once so the null check and the returned spec are the same object.
        final var live = preview;
        if (live != null && body.speciesId().equals(previewSpecies)) {
            return live;
        }
        return body.animRig().carry();
    }

    @Override
    public void wantedBones(AzRendererPipelineContext<UUID, ?> ctx, Set<String> into) {
        // Animatables that are not FaunaBase always use the default spec.
        final var carry = ctx.animatable() instanceof FaunaBase body ? carryOf(body) : CarrySpec.DEFAULT;
        if (carry.bone() == null) {
            if (ctx.animatable() instanceof FaunaBase body) {
                into.addAll(BoneNames.matching(ctx.bakedModel(), headKey(body),
                        name -> isHead(body, name)));
            } else {
                into.addAll(BoneNames.matching(ctx.bakedModel(), "head", CarriedItemLayer::isHead));
            }
        } else {
            into.addAll(BoneNames.matching(ctx.bakedModel(), "bone:" + carry.bone(), carry.bone()::equals));
        }
    }

    @Override
    public void renderForBone(@NotNull AzRendererPipelineContext<UUID, T> ctx, @NotNull AzBone bone) {
        final var body = ctx.animatable();
        final var carry = carryOf(body);
        // Render only when this bone is the one the carry spec names.
        final var boneName = bone.getName();
        // This must repeat the selection in wantedBones. This layer can be called for bones that
        // other layers asked for.
        if (carry.bone() == null ? !isHead(body, boneName) : !carry.bone().equals(boneName)) {
            return;
        }

        final var carried = body.getCarriedItem();
        if (carried.isEmpty()) {
            return;
        }

        final var poseStack = ctx.poseStack();
        // Both early returns above come before the push, so every push here is matched by the pop
        // below.
        poseStack.pushPose();

        // Move to the bone's pivot.
        poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);

        // Offset in pixels, then rotation in degrees, from the carry spec.
        poseStack.translate((float) carry.offset().x / 16f, (float) carry.offset().y / 16f,
                (float) carry.offset().z / 16f);

        // Zero angles are skipped. Rotations apply in X, Y, Z order.
        if (carry.rotation().x != 0) poseStack.mulPose(Axis.XP.rotationDegrees((float) carry.rotation().x));
        if (carry.rotation().y != 0) poseStack.mulPose(Axis.YP.rotationDegrees((float) carry.rotation().y));
        if (carry.rotation().z != 0) poseStack.mulPose(Axis.ZP.rotationDegrees((float) carry.rotation().z));

        // Correct for the bone's accumulated scale: pre-divide so absolute size survives.
        final var scaled = poseStack.last().pose().getScale(new Vector3f());
        final float sx = scaled.x() > 0.0001f ? carry.scale() / scaled.x() : carry.scale();
        final float sy = scaled.y() > 0.0001f ? carry.scale() / scaled.y() : carry.scale();
        final float sz = scaled.z() > 0.0001f ? carry.scale() / scaled.z() : carry.scale();
        poseStack.scale(sx, sy, sz);

        final var bufferSource = ctx.multiBufferSource();
        final var itemRenderer = Minecraft.getInstance().getItemRenderer();

        // Rendered in the GROUND display context.
        itemRenderer.renderStatic(
                carried,
                ItemDisplayContext.GROUND,
                ctx.packedLight(),
                OverlayTexture.NO_OVERLAY,
                poseStack,
                bufferSource,
                body.level(),
                body.getId()
        );

        poseStack.popPose();
    }
}
