package net.lannefen.bookofdragons.client.gui.book;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lannefen.bookofdragons.compat.ModelView;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.genetics.client.GeneticsTextureCache;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.CompiledBodies;
import net.lannefen.liberanimalium.render.ModelMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * A dragon's head portrait: a square picture painted once out of the mesh and skin the dragon
 * wears, then reused from a cache for every frame after, until the dragon's genotype changes.
 *
 * The pose is the rig's resting one.
 */
public final class DragonPortrait {

    private static final Logger LOGGER = Logs.get("DragonPortrait");
    private static final int SIZE = 128;

    /**
     * The turn the head is seen from, the same for every dragon.
     */
    private static final float YAW = 145.0f;
    /** The elevation: a dragon seen a little from above. */
    private static final float PITCH = 12.0f;
    /**
     * The share of the square the head's larger extent fills.
     */
    private static final float FILL = 0.72f;

    /**
     * key is the hash of the species and the genotype tag. A picture is reused only while this
     * hash matches.
     */
    private record Picture(ResourceLocation texture, int key) {}

    /**
     * Holds one picture per dragon. Its texture name comes from the UUID, so repainting replaces
     * the older texture.
     */
    private static final Map<UUID, Picture> PICTURES = new HashMap<>();
    /** Keys that failed to paint, so the painter runs once per key instead of per frame. */
    private static final Set<Integer> FAILED = new HashSet<>();

    private DragonPortrait() {}

    /** Drops every picture. */
    public static void clear() {
        for (Picture picture : PICTURES.values()) {
            // The GPU texture is released before the map entry is forgotten.
            Minecraft.getInstance().getTextureManager().release(picture.texture);
        }
        PICTURES.clear();
        FAILED.clear();
    }

    /**
     * Draws the dragon's portrait into a square, the species' hand-drawn picture when no portrait
     * can be painted.
     *
     * @param genetics its current genotype, or null when it wears none to paint
     */
    public static void draw(GuiGraphics graphics, UUID uuid, DragonType type, CompoundTag genetics,
                            int x, int y, int w, int h) {
        // This centres a square in the rectangle. For example, w = 100 and h = 60 give size 60, px
        // = x + 20 and py = y.
        int size = Math.min(w, h);
        int px = x + (w - size) / 2;
        int py = y + (h - size) / 2;
        // Null genetics goes straight to the species picture and is never recorded in FAILED.
        Picture picture = genetics == null ? null : picture(graphics, uuid, type, genetics);
        if (picture == null) {
            BookRenderHelper.renderScaledTexture(graphics, speciesPortrait(type), px, py, size, size,
                    128, 128);
            return;
        }
        // Blending lets the transparent background of the bake show the page beneath it.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(picture.texture(), px, py, size, size, 0, 0, SIZE, SIZE, SIZE, SIZE);
        RenderSystem.disableBlend();
    }

    private static Picture picture(GuiGraphics graphics, UUID uuid, DragonType type, CompoundTag genetics) {
        int key = Objects.hash(type, genetics);
        Picture known = PICTURES.get(uuid);
        if (known != null && known.key == key) return known;
        // FAILED holds keys only, so another dragon with the same species and genotype also skips
        // painting.
        if (FAILED.contains(key)) return null;
        // Pending GUI draws go out before the offscreen target is bound.
        graphics.flush();
        NativeImage image = null;
        try {
            image = paint(type, genetics);
        } catch (RuntimeException e) {
            // A portrait that cannot be drawn costs a picture, not the viewing of an entry.
            LOGGER.warn("[DragonPortrait] {} cannot be drawn, showing its species: {}", uuid, e.toString());
        }
        // This covers both a thrown error and a null result from paint().
        if (image == null) {
            FAILED.add(key);
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("bookofdragons",
                "portrait/" + uuid);
        // Frees any earlier picture registered under this name.
        mc.getTextureManager().release(texture);
        mc.getTextureManager().register(texture, new DynamicTexture(image));
        Picture picture = new Picture(texture, key);
        PICTURES.put(uuid, picture);
        return picture;
    }

    /** One resting skeleton per rig, held only while the rig is alive. */
    private static final Map<Rig, Skeleton> RESTING = new WeakHashMap<>();

    private static NativeImage paint(DragonType type, CompoundTag genetics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The entity only carries species and genotype for the bake; create() does not add it to
        // the level.
        Entity made = type.getEntityType().create(mc.level);
        if (!(made instanceof DragonBase body)) return null;
        // An empty tag leaves the entity with its own default genotype.
        if (!genetics.isEmpty()) {
            // The tag is copied so the entity does not share the caller's tag.
            body.getEntityData().set(FaunaBase.getGenotypeData(), genetics.copy());
        }
        CompiledBodies.Body compiled = CompiledBodies.of(body.speciesId());
        if (compiled == null) return null;

        Rig rig = compiled.drawn();
        Skeleton model = RESTING.computeIfAbsent(rig, Skeleton::new);
        BoneMatrices layout = BoneMatrices.of(model);
        boolean[] head = headBones(layout, body.speciesId());
        Matrix4f[] palette = layout.newPalette();
        // The palette is computed from the resting skeleton, so every portrait shows the rest
        // pose.
        layout.compute(palette);

        ModelMesh mesh = ModelMesh.of(model);
        // JOML post-multiplies, so vertices are turned by YAW first and then tilted by PITCH.
        Matrix4f turn = new Matrix4f().rotateX((float) Math.toRadians(PITCH))
                .rotateY((float) Math.toRadians(YAW));
        float[] bounds = bounds(mesh, palette, head, turn);
        if (bounds == null) return null;
        // Only the x and y extents set the fit; depth is ignored.
        float span = Math.max(bounds[3] - bounds[0], bounds[4] - bounds[1]);
        // A flat or empty head is rejected here because the scale below divides by span.
        if (span <= 1.0e-4f) return null;

        // Centres the head's box in the image and scales its larger extent to FILL of the square.
        float scale = SIZE * FILL / span;
        // This reads right to left for a vertex: turn, move the box centre to the origin, scale
        // with y negated because image rows run downward, then shift to the image centre.
        Matrix4f view = new Matrix4f().translate(SIZE / 2.0f, SIZE / 2.0f, 0)
                .scale(scale, -scale, scale)
                .translate(-(bounds[0] + bounds[3]) / 2.0f, -(bounds[1] + bounds[4]) / 2.0f,
                        -(bounds[2] + bounds[5]) / 2.0f)
                .mul(turn);

        ResourceLocation skin;
        // A dragon with a genotype gets its composed skin; otherwise the species' default texture
        // file is used.
        if (body.hasGenotype()) {
            skin = GeneticsTextureCache.INSTANCE.getOrCompose(
                    body.getGenotype(), body.speciesId(), null, body.getPaletteDraws());
        } else {
            skin = SpeciesAssets.locate("textures/entity/" + body.speciesId()
                    + "/" + body.speciesId() + "_default.png");
        }
        return capture(mesh, palette, head, view, skin);
    }

    // -- The mesh, bound to its palette --------------------------------------------------

    /**
     * The bones the portrait is taken from: the head chain's root under every prefix, plus every
     * bone hung under it. Children are expected to follow their parents, so one pass carries the set.
     */
    private static boolean[] headBones(BoneMatrices layout, String species) {
        BodyPlan plan = BodyPlans.of(species);
        List<String> chain = plan.chain("head");
        // "head0" is assumed when the plan names no head chain.
        String root = chain.isEmpty() ? "head0" : chain.get(0);
        boolean[] head = new boolean[layout.size()];
        // Each prefix's copy of the root is marked, where the layout has one.
        for (String prefix : plan.prefixes()) {
            int at = layout.indexOf(prefix + root);
            if (at >= 0) head[at] = true;
        }
        // A single forward pass only works when every parent index is below its children's. A
        // child listed before its parent would be left out.
        for (int i = 0; i < head.length; i++) {
            int parent = layout.parentOf(i);
            if (parent >= 0 && head[parent]) head[i] = true;
        }
        return head;
    }

    /** The box of the head's vertices after the turn, or null when the head has none. */
    private static float[] bounds(ModelMesh mesh, Matrix4f[] palette, boolean[] head, Matrix4f turn) {
        float[] pos = mesh.positions();
        int[] bones = mesh.bones();
        // The box holds min x, y, z at 0 to 2 and max x, y, z at 3 to 5.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        Matrix4f m = new Matrix4f();
        Vector3f v = new Vector3f();
        boolean any = false;
        for (int q = 0; q < mesh.quads(); q++) {
            if (!head[bones[q]]) continue;
            // m = turn * bone matrix, the same transform that emit() applies before the view's
            // scale and shift.
            turn.mul(palette[bones[q]], m);
            for (int i = 0; i < 4; i++) {
                int p = (q * 4 + i) * 3;
                m.transformPosition(pos[p], pos[p + 1], pos[p + 2], v);
                box[0] = Math.min(box[0], v.x);
                box[1] = Math.min(box[1], v.y);
                box[2] = Math.min(box[2], v.z);
                box[3] = Math.max(box[3], v.x);
                box[4] = Math.max(box[4], v.y);
                box[5] = Math.max(box[5], v.z);
                any = true;
            }
        }
        return any ? box : null;
    }

    // -- The offscreen bake --------------------------------------------------------------

    /**
     * Paints the head into a transparent square: the main render target is swapped out and back
     * around the bake, and the box projects orthographically over the image so nothing depends on
     * the projection the caller runs under.
     */
    private static NativeImage capture(ModelMesh mesh, Matrix4f[] palette, boolean[] head,
                                       Matrix4f view, ResourceLocation skin) {
        Minecraft mc = Minecraft.getInstance();
        // The target has a depth buffer so nearer faces of the head hide farther ones.
        TextureTarget target = new TextureTarget(SIZE, SIZE, true, Minecraft.ON_OSX);
        // A fully transparent clear leaves everything outside the head at alpha 0.
        target.setClearColor(0, 0, 0, 0);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        // The projection is swapped behind a backup and restored afterwards; the model-view is
        // pushed as identity.
        RenderSystem.backupProjectionMatrix();
        // Top = 0 makes y run downward like the image. The ±1000 depth range has to hold the
        // scaled head's z.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, SIZE, SIZE, 0, -1000, 1000), VertexSorting.ORTHOGRAPHIC_Z);
        ModelView.pushIdentity();
        // Lit like an entity shown in an inventory screen.
        Lighting.setupForEntityInInventory();
        try {
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // This render type draws back faces too.
            VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
            emit(out, mesh, palette, head, view);
            // The batch must be flushed into the target before the texture is read back, or the
            // image stays empty.
            buffers.endBatch();
            NativeImage image = new NativeImage(SIZE, SIZE, false);
            RenderSystem.bindTexture(target.getColorTextureId());
            image.downloadTexture(0, false);
            // GL stores rows bottom-up, so the image is flipped to run top-down.
            image.flipY();
            return image;
        } finally {
            // State is undone in reverse order even when drawing throws. The main target is
            // rebound last so later GUI draws land on screen.
            Lighting.setupFor3DItems();
            ModelView.pop();
            RenderSystem.restoreProjectionMatrix();
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    /** The head's quads under their palette, through the shared vertex format. */
    private static void emit(VertexConsumer out, ModelMesh mesh, Matrix4f[] palette,
                             boolean[] head, Matrix4f view) {
        float[] pos = mesh.positions();
        float[] nrm = mesh.normals();
        float[] uv = mesh.uv();
        int[] bones = mesh.bones();
        byte[] flips = mesh.flips();
        // The inverse transpose keeps normals perpendicular to their faces under the view's
        // non-uniform scale and negated y.
        Matrix3f viewNormal = new Matrix3f(view).invert().transpose();
        // The identity is passed because the normals are already in view space.
        Matrix3f identity = new Matrix3f();
        Matrix4f m = new Matrix4f();
        Vector3f n = new Vector3f();
        // Full brightness keeps the picture independent of world light; only the inventory
        // lighting shades it.
        int light = LightTexture.FULL_BRIGHT;
        int overlay = OverlayTexture.NO_OVERLAY;
        for (int q = 0; q < mesh.quads(); q++) {
            int b = bones[q];
            if (!head[b]) continue;
            view.mul(palette[b], m);
            // The normal under the bone, un-mirrored on the axes a flipped bone mirrors.
            n.set(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2]);
            palette[b].transformDirection(n);
            int f = flips[q];
            // Flag bits 1, 2 and 4 stand for x, y and z. Only a negative component on a flagged
            // axis is turned positive.
            if (n.x < 0 && (f & 1) != 0) n.x = -n.x;
            if (n.y < 0 && (f & 2) != 0) n.y = -n.y;
            if (n.z < 0 && (f & 4) != 0) n.z = -n.z;
            viewNormal.transform(n).normalize();
            for (int i = 0; i < 4; i++) {
                int p = (q * 4 + i) * 3;
                int t = (q * 4 + i) * 2;
                // Raw positions are passed; m carries the view and the bone together.
                Verts.entity(out, m, identity, pos[p], pos[p + 1], pos[p + 2], 1, 1, 1, 1,
                        uv[t], uv[t + 1], overlay, light, n.x, n.y, n.z);
            }
        }
    }

    /** The species' hand-drawn picture, shown when no portrait can be painted. */
    private static ResourceLocation speciesPortrait(DragonType type) {
        return ResourceLocation.fromNamespaceAndPath("bookofdragons",
                "textures/gui/book/dragon_portrait_" + type.getSerializedName().replace("_", "") + ".png");
    }
}
