package net.lannefen.liberanimalium.compat;

import net.lannefen.liberanimalium.compat.v21.ClientFrameImpl;
import net.minecraft.client.Camera;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Consultas del frame del cliente, invariantes a la rama de versión.
 *
 * <p>Cada método delega a la implementación de su rama ({@link ClientFrameImpl}).</p>
 */
public final class ClientFrame {

    /**
     * No state is held here. Every call reads the current frame through ClientFrameImpl, so hold
     * the result if it must stay fixed across several uses.
     */
    private ClientFrame() {}

    /** Delta parcial del frame del cliente. */
    public static float partialTick() { return ClientFrameImpl.partialTick(); }

    public static float frameTime() { return ClientFrameImpl.frameTime(); }

    /** Delta del frame en ticks. */
    public static float frameDeltaTicks() { return ClientFrameImpl.frameDeltaTicks(); }

    /** Inversa de la rotación de la vista del frame actual. */
    public static Matrix3f inverseViewRotation() { return ClientFrameImpl.inverseViewRotation(); }

    /** Rotación de billboard para la cámara dada. */
    public static Quaternionf billboard(Camera camera) { return ClientFrameImpl.billboard(camera); }

    public static float billboardRoll(float roll) { return ClientFrameImpl.billboardRoll(roll); }
}
