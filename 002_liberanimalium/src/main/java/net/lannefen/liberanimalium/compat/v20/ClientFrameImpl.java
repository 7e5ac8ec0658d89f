package net.lannefen.liberanimalium.compat.v20;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Client frame timing, view rotation and billboard orientation.
 */
public final class ClientFrameImpl {
    private ClientFrameImpl() {}

    /**
     * Reads from the Minecraft client singleton, so these frame queries work only on the client
     * side.
     */
    public static float partialTick() {
        return Minecraft.m_91087_().getPartialTick();
    }

    public static float frameTime() {
        return Minecraft.m_91087_().m_91296_();
    }

    public static float frameDeltaTicks() {
        return Minecraft.m_91087_().m_91297_();
    }

    public static Matrix3f inverseViewRotation() {
        return RenderSystem.getInverseViewRotationMatrix();
    }

    // A copy of the camera rotation, so callers may modify it.
    public static Quaternionf billboard(Camera cam) {
        return new Quaternionf(cam.m_253121_());
    }

    /**
     * Identity mapping: the roll comes back exactly as given, with no offset or sign change.
     */
    public static float billboardRoll(float roll) {
        return roll;
    }
}
