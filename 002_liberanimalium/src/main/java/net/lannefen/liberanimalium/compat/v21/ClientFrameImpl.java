/*
 * Reads per-frame timing from the client's game timer and builds camera-based rotations for
 * drawing camera-facing geometry.
 */
package net.lannefen.liberanimalium.compat.v21;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

public final class ClientFrameImpl {

    private ClientFrameImpl() {}

    public static float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }

    public static float frameTime() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }

    public static float frameDeltaTicks() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaTicks();
    }

    /**
     * The camera's rotation quaternion goes into a new 3x3 matrix, so callers can change the
     * result without affecting the camera.
     */
    public static Matrix3f inverseViewRotation() {
        return new Matrix3f().set(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
    }

    /**
     * Starts from a copy of the camera rotation and turns it a further half turn, pi radians,
     * about the Y axis.
     */
    public static Quaternionf billboard(Camera camera) {
        return new Quaternionf(camera.rotation()).rotateY(Mth.PI);
    }

    /**
     * The roll is negated, so 30 degrees becomes -30.
     */
    public static float billboardRoll(float deg) {
        return -deg;
    }
}
