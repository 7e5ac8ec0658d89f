package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.lannefen.liberanimalium.render.gpu.FaunaShaders;
import net.lannefen.liberanimalium.render.gpu.LayeredEntityFormat;
import net.lannefen.liberanimalium.render.gpu.SpeciesTextureArrays;
import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Fauna's {@link RenderType}s. The sort of translucent body surfaces is a knob here.
 *
 * <p><b>Unsorted</b> draws in batch order, without sorting on upload.
 *
 * <p><b>Vanilla</b> uses {@code entityTranslucent}, which sorts on upload.
 */
public final class FaunaRenderTypes extends RenderType {

    public enum Sort { VANILLA, UNSORTED }

    /**
     * Volatile because the knob can be set from a thread other than the one drawing. translucent()
     * reads it on every call, so a change affects later calls only; types already handed out keep
     * their sorting.
     */
    private static volatile Sort sort = Sort.UNSORTED;

    public static Sort sort() { return sort; }

    /** Null reads as {@link Sort#UNSORTED}, which is also the default. */
    public static void setSort(Sort value) { sort = value == null ? Sort.UNSORTED : value; }

    private FaunaRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                              int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                              Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Memoized per texture, so each texture gets exactly one type instance. Draws of the same
     * texture then share a batch, and BODY_TYPES membership matches by that same instance.
     */
    private static final Function<ResourceLocation, RenderType> UNSORTED_TRANSLUCENT = Util.memoize(texture -> {
        CompositeState state = CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .createCompositeState(true);

        // affectsCrumbling: the material still takes the breaking overlay.
        // sortOnUpload = false: this is the one entry that leaves the batch unsorted.
        return create("liberanimalium_entity_translucent_unsorted", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 256, true, false, state);
    });

    /** Fauna's translucent body type, unsorted or vanilla depending on {@link #sort()}. */
    public static RenderType translucent(ResourceLocation texture) {
        // Both branches are recorded in BODY_TYPES, so isBody answers true under either sort
        // setting.
        RenderType type = sort == Sort.UNSORTED ? UNSORTED_TRANSLUCENT.apply(texture) : entityTranslucent(texture);
        BODY_TYPES.add(type);
        return type;
    }

    // Per-species: the body shader reading a texture array instead of a sheet.
    // They are kept out of BODY_TYPES and tagged here instead.
    private static final Map<RenderType, String> SPECIES_OF =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * These tables hold types strongly, unlike KINDS. They are only filled from the memoized
     * factories, so they gain at most one entry per species.
     */
    private static final Map<RenderType, Kind> SPECIES_KIND =
            Collections.synchronizedMap(new HashMap<>());

    private static final Function<String, RenderType> SPECIES_TRANSLUCENT = Util.memoize(species -> {
        CompositeState state = CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(FaunaShaders::membrane))
                .setTextureState(arrayTexture(species))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .createCompositeState(true);
        // The species is part of the name, so each species gets its own type. As with the unsorted
        // body, sortOnUpload is false.
        RenderType type = create("liberanimalium_species_translucent_" + species, LayeredEntityFormat.FORMAT,
                VertexFormat.Mode.QUADS, 256, true, false, state);
        // This runs inside the memoized factory, so a species is tagged once, the first time its
        // type is built.
        SPECIES_OF.put(type, species);
        SPECIES_KIND.put(type, Kind.BODY);
        return type;
    });

    /**
     * The species cutout, used for the hurt body.
     */
    private static final Function<String, RenderType> SPECIES_CUTOUT = Util.memoize(species -> {
        CompositeState state = CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(FaunaShaders::membraneCutout))
                .setTextureState(arrayTexture(species))
                .setTransparencyState(NO_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .createCompositeState(true);
        RenderType type = create("liberanimalium_species_cutout_" + species, LayeredEntityFormat.FORMAT,
                VertexFormat.Mode.QUADS, 256, true, false, state);
        SPECIES_OF.put(type, species);
        SPECIES_KIND.put(type, Kind.HURT);
        return type;
    });

    private static RenderStateShard.EmptyTextureStateShard arrayTexture(String species) {
        // Texture slot 0 is cleared and the species' texture array is bound in its place.
        return new RenderStateShard.EmptyTextureStateShard(
                () -> {
                    RenderSystem.setShaderTexture(0, 0);
                    SpeciesTextureArrays.bind(species);
                },
                SpeciesTextureArrays::unbind);
    }

    /** {@code entityTranslucent}'s counterpart: the body as one draw of the membrane shader. */
    public static RenderType speciesTranslucent(String species) {
        return SPECIES_TRANSLUCENT.apply(species);
    }

    /** {@code entityCutoutNoCull}'s counterpart: the hurt flash. */
    public static RenderType speciesCutout(String species) {
        return SPECIES_CUTOUT.apply(species);
    }

    /** The species behind a species type, or {@code null} for anything else. */
    public static String speciesOf(RenderType type) {
        return type == null ? null : SPECIES_OF.get(type);
    }

    public static boolean isSpecies(RenderType type) {
        return type != null && SPECIES_OF.containsKey(type);
    }

    // The body types handed out by translucent(), decided off the render type rather than off the bone.
    private static final Set<RenderType> BODY_TYPES =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static boolean isBody(RenderType type) {
        return type != null && BODY_TYPES.contains(type);
    }

    /**
     * What a render type draws, as far as anything but the shader that draws it needs to know.
     */
    public enum Kind { BODY, HURT, OTHER }

    // WeakHashMap: holding the types weakly means this forgets them when their owners do, instead of keeping
    // them in memory.
    private static final Map<RenderType, Kind> KINDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Records what kind a chosen type is, for {@link #kindOf}. */
    public static void noteChosen(RenderType type, Kind kind) {
        // A null type is ignored. Noting the same type again overwrites its earlier kind.
        if (type != null) KINDS.put(type, kind);
    }

    /**
     * What `type` turned out to be. Species types answer from their own table, everything else from
     * {@link #noteChosen}'s table; unknown types are {@link Kind#OTHER}.
     */
    public static Kind kindOf(RenderType type) {
        if (type == null) return Kind.OTHER;
        // The species table is checked first, so a species type keeps its fixed kind even if
        // noteChosen recorded something else for it.
        Kind species = SPECIES_KIND.get(type);
        if (species != null) return species;
        Kind kind = KINDS.get(type);
        return kind == null ? Kind.OTHER : kind;
    }
}
