package net.lannefen.bookofdragons.client.render.misc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannefen.bookofdragons.entity.custom.toy.PlushEntity;
import net.lannefen.bookofdragons.entity.custom.toy.PlushKind;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.RenderContext;
import net.lannefen.liberanimalium.render.RiggedRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * The plush family's renderer: one base model, recoloured by the entity's own
 * {@link PlushEntity#color()}, so a single {@link PlushKind} serves a whole dye row. The rig is
 * read from the shipped file and the shadow size comes from the kind.
 */
public class PlushRenderer extends RiggedRenderer<PlushEntity> {

    private static final Logger LOGGER = Logs.get();

    /** Which plush this renderer draws, set at construction. */
    private final PlushKind kind;

    public PlushRenderer(EntityRendererProvider.Context context, PlushKind kind) {
        super(context);
        this.kind = kind;
        // The shadow is 45% of the kind's width; for example, a width of 0.8 gives a 0.36 shadow.
        this.shadowRadius = kind.width() * 0.45F;
        // The rig is read once, when the renderer is built, and handed to the kind, so every plush
        // of this kind shares it.
        kind.rig(readRig(context.getResourceManager(), kind.rigFile()));
        // Building a renderer releases every cached dyed texture, so each one is rebuilt from
        // current resources the next time it is looked up.
        PlushTints.clear();
    }

    @Override
    protected String modelKey(PlushEntity entity) {
        return kind.modelKey();
    }

    /** The texture follows the entity, not the class — that is what makes it a dye row. */
    @Override
    public ResourceLocation getTextureLocation(PlushEntity entity) {
        return PlushTints.texture(kind, entity.color());
    }

    @Override
    protected RenderType baseRenderType(PlushEntity entity) {
        return RenderType.entityCutoutNoCull(getTextureLocation(entity));
    }

    /**
     * Point the body along {@link PlushEntity#orientation(float)} before the rig poses it.
     * <p>
     * The turn swings around the middle of the body, so the rig underneath stays as authored.
     */
    protected void preRenderEntry(RenderContext<PlushEntity> context) {
        turn(context);
    }

    /** Only a custom-named plush under the crosshair shows its nameplate. */
    @Override
    public boolean shouldShowName(PlushEntity entity) {
        // Identity comparison: only the exact entity the crosshair picked qualifies.
        return entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity;
    }

    /** Roll and stretch run in a space centred on the body. */
    private static void turn(RenderContext<PlushEntity> context) {
        PlushEntity plush = context.animatable();
        PoseStack pose = context.poseStack();
        // Moving up to mid-height, rotating, then moving back makes the turn pivot on the body's
        // centre instead of its feet; a body 0.5 tall pivots 0.25 up.
        float middle = plush.getBbHeight() / 2;
        pose.translate(0, middle, 0);
        pose.mulPose(plush.orientation(context.partialTick()));
        pose.translate(0, -middle, 0);

        /*
         * Squash and stretch: the height scales by the squish factor, the width by its inverse
         * square root.
         */
        float tall = plush.squish(context.partialTick());
        // Width is 1/sqrt(height scale), so width × width × height stays 1 and the volume holds;
        // for example, tall 1.21 gives wide ≈ 0.909. The squish must stay positive, because 0
        // makes the width infinite.
        float wide = 1 / (float) Math.sqrt(tall);
        // Scaling after the turn stretches along the plush's rotated axes, anchored at its base.
        pose.scale(wide, tall, wide);
    }

    /** Parse the rig block out of the shipped file, tolerating its absence. */
    private static RigSpec readRig(ResourceManager resources, ResourceLocation file) {
        Optional<Resource> found = resources.getResource(file);
        // A missing rig file is not an error; the plush renders without a rig.
        if (found.isEmpty()) {
            return RigSpec.EMPTY;
        }
        try (Reader reader = found.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // LinkedHashMap keeps the chains in file order.
            Map<String, List<String>> chains = new LinkedHashMap<>();
            if (root.has("chains")) {
                for (Map.Entry<String, JsonElement> link : root.getAsJsonObject("chains").entrySet()) {
                    List<String> bones = new ArrayList<>();
                    // Each chain must be an array of strings; any other shape throws and lands in
                    // the catch below.
                    for (JsonElement bone : link.getValue().getAsJsonArray()) {
                        bones.add(bone.getAsString());
                    }
                    chains.put(link.getKey(), bones);
                }
            }
            return RigSpec.parse(root).withBody(List.of(""), chains);
        } catch (Exception malformed) { // a bad rig block must not crash rendering
            LOGGER.warn("{} is not a rig block: {}", file, malformed.toString());
            return RigSpec.EMPTY;
        }
    }
}
