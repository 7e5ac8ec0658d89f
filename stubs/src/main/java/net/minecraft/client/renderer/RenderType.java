// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: vertex format, mode and state shards of a draw.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    public static final int BIG_BUFFER_SIZE = 4194304;
    public static final int SMALL_BUFFER_SIZE = 786432;
    public static final int TRANSIENT_BUFFER_SIZE = 1536;

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String key, Function<String, RenderType> make) {
        return CACHE.computeIfAbsent(key, make);
    }

    private static RenderType entityType(String kind, ResourceLocation texture, ShaderStateShard shader,
                                         TransparencyStateShard transparency, CullStateShard cull, boolean sort) {
        // The cache key is only kind and texture, and every entity type is built as affecting
        // outlines. The callers' outline arguments are ignored, so entityTranslucent(t, false) and
        // entityTranslucent(t) return the same object, whereas Minecraft keys on that argument and
        // flags by it.
        return cached(kind + ":" + texture, k -> create(kind, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, sort,
                CompositeState.builder().setShaderState(shader).setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency).setCullState(cull).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).createCompositeState(true)));
    }

    /**
     * entityCutout and entitySolid use the cutout-no-cull shader here, and eyes uses the
     * translucent one; Minecraft gives each of them its own shader.
     */
    public static RenderType entityCutout(ResourceLocation texture) {
        return entityType("entity_cutout", texture, RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY, CULL, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) {
        return entityType("entity_cutout_no_cull", texture, RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY, NO_CULL, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entityCutoutNoCull(texture, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return entityType("entity_translucent", texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY, NO_CULL, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entityTranslucent(texture, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return entityType("entity_translucent_cull", texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY, CULL, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) {
        return entityType("entity_translucent_emissive", texture, RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER, TRANSLUCENT_TRANSPARENCY, NO_CULL, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entityTranslucentEmissive(texture, true);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entityType("entity_solid", texture, RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY, CULL, false);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entityType("eyes", texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, ADDITIVE_TRANSPARENCY, CULL, false);
    }

    public static RenderType outline(ResourceLocation texture) {
        // This type is built with NONE rather than IS_OUTLINE, so isOutline() is false for it,
        // unlike Minecraft. OutlineBufferSource therefore sends it to the base source.
        return cached("outline:" + texture, k -> create("outline", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536,
                CompositeState.builder().setShaderState(POSITION_TEX_COLOR_SHADER).setTextureState(new TextureStateShard(texture, false, false))
                        .setCullState(NO_CULL).setDepthTestState(NO_DEPTH_TEST).setOutputState(OUTLINE_TARGET).createCompositeState(false)));
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        // This reuses the entity-translucent shader and keeps depth writes on for translucent
        // beams; Minecraft has a beacon-beam shader and writes colour only when the beam is
        // translucent.
        return cached("beacon_beam:" + texture + ":" + translucent, k -> create("beacon_beam", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
                1536, false, true, CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(translucent ? TRANSLUCENT_TRANSPARENCY : NO_TRANSPARENCY).createCompositeState(false)));
    }

    public static RenderType lightning() {
        return cached("lightning", k -> create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .createCompositeState(false)));
    }

    public static RenderType gui() {
        return cached("gui", k -> create("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786432,
                CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST).createCompositeState(false)));
    }

    public static RenderType lines() {
        // This uses a fixed 1.0 width and the default layering, target and transparency;
        // Minecraft's lines type uses a window-derived width, view-offset layering, translucency
        // and the item-entity target.
        return cached("lines", k -> create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536,
                CompositeState.builder().setShaderState(RENDERTYPE_LINES_SHADER).setLineState(DEFAULT_LINE)
                        .setCullState(NO_CULL).createCompositeState(false)));
    }

    public static RenderType debugLineStrip(double width) {
        return cached("debug_line_strip:" + width, k -> create("debug_line_strip", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.DEBUG_LINE_STRIP, 1536, CompositeState.builder().setShaderState(POSITION_COLOR_SHADER)
                        .setLineState(new LineStateShard(OptionalDouble.of(width))).setCullState(NO_CULL).createCompositeState(false)));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public boolean canConsolidateConsecutiveGeometry() {
        return !mode.connectedPrimitives;
    }

    /**
     * This is always empty here, even for types flagged as affecting outlines; Minecraft returns
     * the texture's outline type for those.
     */
    public Optional<RenderType> outline() {
        return Optional.empty();
    }

    public boolean isOutline() {
        return false;
    }

    /** Sets up the state, "draws" the mesh (headless: frees it), clears the state. */
    public void draw(MeshData mesh) {
        setupRenderState();
        BufferUploader.drawWithShader(mesh);
        clearRenderState();
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        @Override
        public boolean isOutline() {
            return state.outlineProperty == OutlineProperty.IS_OUTLINE;
        }
    }

    public enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE
    }

    public static final class CompositeState {
        final ImmutableList<RenderStateShard> states;
        final OutlineProperty outlineProperty;

        CompositeState(ImmutableList<RenderStateShard> states, OutlineProperty outlineProperty) {
            this.states = states;
            this.outlineProperty = outlineProperty;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private OutputStateShard outputState = MAIN_TARGET;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            private LineStateShard lineState = DEFAULT_LINE;

            CompositeStateBuilder() {}

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { textureState = s; return this; }
            public CompositeStateBuilder setShaderState(ShaderStateShard s) { shaderState = s; return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { transparencyState = s; return this; }
            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { depthTestState = s; return this; }
            public CompositeStateBuilder setCullState(CullStateShard s) { cullState = s; return this; }
            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { lightmapState = s; return this; }
            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { overlayState = s; return this; }
            public CompositeStateBuilder setLayeringState(LayeringStateShard s) { layeringState = s; return this; }
            public CompositeStateBuilder setOutputState(OutputStateShard s) { outputState = s; return this; }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { writeMaskState = s; return this; }
            public CompositeStateBuilder setLineState(LineStateShard s) { lineState = s; return this; }

            public CompositeState createCompositeState(boolean affectsOutline) {
                return createCompositeState(affectsOutline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE);
            }

            public CompositeState createCompositeState(OutlineProperty outline) {
                // The list holds eleven shards and lacks Minecraft's texturing and colour-logic
                // states, which are therefore never set up or cleared.
                return new CompositeState(ImmutableList.of(textureState, shaderState, transparencyState, depthTestState, cullState,
                        lightmapState, overlayState, layeringState, outputState, writeMaskState, lineState), outline);
            }
        }
    }
}
