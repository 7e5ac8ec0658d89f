// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a headless shader whose uniforms accept values.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private static int lastProgramId;
    private static int nextProgramId = 1;

    private final String name;
    private final VertexFormat vertexFormat;
    private final int programId;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    public final Uniform MODEL_VIEW_MATRIX;
    public final Uniform PROJECTION_MATRIX;
    public final Uniform COLOR_MODULATOR;
    public final Uniform FOG_START;
    public final Uniform FOG_END;
    public final Uniform FOG_COLOR;
    public final Uniform GAME_TIME;

    /** Reads the shader's definition <ns>:shaders/core/<path>.json; FileNotFoundException when the provider has none. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws java.io.IOException {
        this(String.valueOf(location), format);
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json");
        try (var reader = provider.getResourceOrThrow(json).openAsReader()) {
            // The parsed JSON is discarded: no program, uniform list or sampler is read from it,
            // unlike Minecraft, which compiles the shaders it names.
            com.google.gson.JsonParser.parseReader(reader);
        } catch (com.google.gson.JsonParseException e) {
            throw new java.io.IOException("Invalid shader definition " + json + ": " + e.getMessage(), e);
        }
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws java.io.IOException {
        this(provider, ResourceLocation.parse(name), format);
    }

    /** Stand-in constructor: a named shader with no source. */
    public ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
        synchronized (ShaderInstance.class) {
            this.programId = nextProgramId++;
        }
        MODEL_VIEW_MATRIX = getOrCreate("ModelViewMat");
        PROJECTION_MATRIX = getOrCreate("ProjMat");
        COLOR_MODULATOR = getOrCreate("ColorModulator");
        FOG_START = getOrCreate("FogStart");
        FOG_END = getOrCreate("FogEnd");
        FOG_COLOR = getOrCreate("FogColor");
        GAME_TIME = getOrCreate("GameTime");
    }

    private Uniform getOrCreate(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    /** Every name resolves: a headless shader takes any uniform the caller sets. */
    public Uniform getUniform(String uniform) {
        // Minecraft returns null for a uniform the shader does not declare.
        return getOrCreate(uniform);
    }

    public AbstractUniform safeGetUniform(String uniform) {
        return getOrCreate(uniform);
    }

    public void setSampler(String sampler, Object texture) {
        samplers.put(sampler, texture);
    }

    public void apply() {
        // This only records the id; Minecraft binds the program and uploads changed uniforms and
        // samplers.
        lastProgramId = programId;
    }

    public void clear() {
        lastProgramId = 0;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return programId;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    @Override
    public void close() {
        uniforms.clear();
    }
}
