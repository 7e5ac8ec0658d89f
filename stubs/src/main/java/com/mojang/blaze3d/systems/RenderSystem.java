// Stand-in for Blaze3D's com.mojang.blaze3d.systems.RenderSystem: headless render state (matrices, shader, colour) with no GL.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix3f inverseViewRotationMatrix = new Matrix3f();
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final Object[] shaderTextures = new Object[12];
    private static ShaderInstance shader;
    private static float shaderLineWidth = 1f;
    private static boolean blend;
    private static boolean depthTest;
    private static boolean cull = true;
    private static boolean depthMask = true;

    private RenderSystem() {}

    /**
     * Thread checks do nothing here and isOnRenderThread always answers true; the real ones test
     * the calling thread.
     */
    public static void assertOnRenderThread() {
    }

    public static void assertOnRenderThreadOrInit() {
    }

    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * The call runs at once on any thread; the real method queues it when called off the render
     * thread.
     */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static boolean isBlendEnabled() { return blend; }

    public static void defaultBlendFunc() {
    }

    /**
     * Blend, depth-function, colour-mask and clearing calls ignore their arguments here instead of
     * reaching GL.
     */
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
    }

    public static void blendFunc(int src, int dst) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public static void enableDepthTest() { depthTest = true; }

    public static void disableDepthTest() { depthTest = false; }

    public static void depthFunc(int func) {
    }

    public static void depthMask(boolean mask) { depthMask = mask; }

    public static void enableCull() { cull = true; }

    public static void disableCull() { cull = false; }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
    }

    public static void lineWidth(float width) { shaderLineWidth = width; }

    public static float getShaderLineWidth() { return shaderLineWidth; }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier == null ? null : supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * The location itself is stored, not a texture id looked up from the texture manager as the
     * real method does, so getShaderTexture gives 0 for a unit set this way.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = texture;
    }

    public static void setShaderTexture(int unit, int textureId) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = textureId;
    }

    public static int getShaderTexture(int unit) {
        Object t = unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : null;
        return t instanceof Integer id ? id : 0;
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack);
    }

    public static void setInverseViewRotationMatrix(Matrix3f matrix) {
        inverseViewRotationMatrix.set(matrix);
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return inverseViewRotationMatrix;
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void clearColor(float r, float g, float b, float a) {
    }

    public static void viewport(int x, int y, int w, int h) {
    }

    public static void enableScissor(int x, int y, int w, int h) {
    }

    public static void disableScissor() {
    }
}
