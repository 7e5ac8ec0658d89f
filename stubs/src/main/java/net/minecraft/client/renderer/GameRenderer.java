// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: owns the main camera; shader getters hand out headless shaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    /**
     * Fixed at 192 here, where Minecraft recomputes it from the render distance option each frame.
     */
    private float renderDistance = 192f;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Makes and caches one headless shader per name on first request, where Minecraft hands out
     * shaders loaded from resources.
     */
    private static synchronized ShaderInstance shader(String name, VertexFormat format) {
        return SHADERS.computeIfAbsent(name, n -> new ShaderInstance(n, format));
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public float getRenderDistance() {
        return renderDistance;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public static ShaderInstance getPositionShader() {
        return shader("position", DefaultVertexFormat.POSITION);
    }

    public static ShaderInstance getPositionColorShader() {
        return shader("position_color", DefaultVertexFormat.POSITION_COLOR);
    }

    public static ShaderInstance getPositionTexShader() {
        return shader("position_tex", DefaultVertexFormat.POSITION_TEX);
    }

    public static ShaderInstance getPositionTexColorShader() {
        return shader("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public static ShaderInstance getParticleShader() {
        return shader("particle", DefaultVertexFormat.PARTICLE);
    }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return shader("rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
    }

    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return shader("rendertype_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY);
    }

    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return shader("rendertype_entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY);
    }

    public static ShaderInstance getRendertypeLinesShader() {
        return shader("rendertype_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL);
    }
}
