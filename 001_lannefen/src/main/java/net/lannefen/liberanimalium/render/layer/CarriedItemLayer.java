package net.lannefen.liberanimalium.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Set;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.rig.CarrySpec;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.FaunaLayer;
import net.lannefen.liberanimalium.render.RenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

public class CarriedItemLayer<T extends FaunaBase> implements FaunaLayer<T>, BoneAudience {

    /**
     * Превью крепления предмета: пока значение не {@code null}, оно заменяет
     * {@code animRig().carry()} у зверей вида {@link #previewSpecies}.
     */
    public static volatile CarrySpec preview;

    public static volatile String previewSpecies;

    @Override
    public void preRender(RenderContext<T> context) {
    }

    @Override
    public void render(RenderContext<T> context) {
    }

    /** Голова — по имени кости. */
    public static boolean isHead(String boneName) {
        // Matches exactly "head" or any name containing "head0", such as "head01". "neck_head"
        // does not match.
        return boneName.equals("head") || boneName.contains("head0");
    }

    /**
     * Голова на скелете {@code body}: кости, явно названные в риге зверя, а если их нет — по имени.
     */
    public static boolean isHead(FaunaBase body, String boneName) {
        List<String> named = body.animRig().bones().head();
        // When the rig names head bones, that list decides on its own. The name rule applies only
        // when the list is empty.
        return named.isEmpty() ? isHead(boneName) : named.contains(boneName);
    }

    /** Ключ кэша {@link BoneNames#matching} для головы этого зверя. */
    public static String headKey(FaunaBase body) {
        List<String> named = body.animRig().bones().head();
        // The key carries the bone list, so rigs with different head lists never share a cache
        // entry. For example, ["jaw","skull"] gives "head:jaw,skull". Plain "head" is the
        // name-rule entry, shared with non-fauna bodies.
        return named.isEmpty() ? "head" : "head:" + String.join(",", named);
    }

    /** Крепление предмета с учётом превью. */
    public static CarrySpec carryOf(FaunaBase body) {
        // The volatile field is read once, so the null check and the return use the same spec.
        CarrySpec live = preview;
        // A null previewSpecies matches no body, so the preview applies only after a species is
        // set.
        if (live != null && body.speciesId().equals(previewSpecies)) {
            return live;
        }
        return body.animRig().carry();
    }

    /** Кость крепления, а если она не задана — кости головы. */
    @Override
    public void wantedBones(RenderContext<?> context, Set<String> into) {
        // A non-fauna body uses CarrySpec.DEFAULT, and its bone() decides which branch runs.
        CarrySpec carry = context.animatable() instanceof FaunaBase b ? carryOf(b) : CarrySpec.DEFAULT;
        if (carry.bone() == null) {
            if (context.animatable() instanceof FaunaBase body) {
                into.addAll(BoneNames.matching(context.skeleton(), headKey(body), name -> isHead(body, name)));
            } else {
                into.addAll(BoneNames.matching(context.skeleton(), "head", CarriedItemLayer::isHead));
            }
        } else {
            // The carry bone name, prefixed so it never shares a head entry, is the cache key, and
            // equality is the rule, so at most one bone is requested.
            into.addAll(BoneNames.matching(context.skeleton(), "carry:" + carry.bone(), carry.bone()::equals));
        }
    }

    @Override
    public void renderForBone(@NotNull RenderContext<T> context, @NotNull Bone bone) {
        T body = (T) context.animatable();
        CarrySpec carry = carryOf(body);
        String boneName = bone.getName();
        // Предмет рисуется только в кости крепления, а без неё — в голове.
        if (carry.bone() == null ? !isHead(body, boneName) : !carry.bone().equals(boneName)) return;

        ItemStack carried = body.getCarriedItem();
        // Returns before pushPose, so an empty stack leaves the pose untouched.
        if (carried.isEmpty()) return;

        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();

        // Сместиться к пивоту кости.
        poseStack.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        // Поправка из спеки (в единицах 1/16).
        poseStack.translate((float) carry.offset().x / 16, (float) carry.offset().y / 16,
                (float) carry.offset().z / 16);
        // Поворот после сдвига.
        if (carry.rotation().x != 0) poseStack.mulPose(Axis.XP.rotationDegrees((float) carry.rotation().x));
        // Rotations apply in X, Y, Z order. Zero angles are skipped.
        if (carry.rotation().y != 0) poseStack.mulPose(Axis.YP.rotationDegrees((float) carry.rotation().y));
        if (carry.rotation().z != 0) poseStack.mulPose(Axis.ZP.rotationDegrees((float) carry.rotation().z));

        // For example, an accumulated pose scale of 2 with carry.scale() 0.5 applies 0.25, giving
        // a net scale of 0.5. An axis at or below 0.0001 gets carry.scale() unchanged instead of a
        // huge divisor.
        Vector3f scale = poseStack.last().pose().getScale(new Vector3f());
        // Снять накопленный масштаб позы, чтобы предмет получил ровно carry.scale().
        float sx = scale.x() > 0.0001f ? carry.scale() / scale.x() : carry.scale();
        float sy = scale.y() > 0.0001f ? carry.scale() / scale.y() : carry.scale();
        float sz = scale.z() > 0.0001f ? carry.scale() / scale.z() : carry.scale();
        poseStack.scale(sx, sy, sz);

        MultiBufferSource buffers = context.multiBufferSource();
        ItemRenderer items = Minecraft.getInstance().getItemRenderer();

        // The item renders in the ground display context. The body's entity id is passed as the
        // per-item seed.
        items.renderStatic(
                carried,
                ItemDisplayContext.GROUND,
                context.packedLight(),
                OverlayTexture.NO_OVERLAY,
                poseStack,
                buffers,
                body.level(),
                body.getId()
        );

        // This pop pairs with the push above. Every path past the push reaches it.
        poseStack.popPose();
    }
}
