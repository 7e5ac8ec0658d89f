package net.lannefen.liberanimalium.platform.event;

import net.minecraft.client.Camera;

/** The FOV event's payload: the camera, its partial tick and a mutable field of view. */
public final class FieldOfView {

    private final Camera camera;
    private final float partialTick;
    /**
     * The only mutable field; listeners change the field of view through setFOV.
     */
    private double fov;

    public FieldOfView(final Camera camera, final float partialTick, final double fov) {
        this.camera = camera;
        this.partialTick = partialTick;
        this.fov = fov;
    }

    public Camera getCamera() { return camera; }

    public float getPartialTick() { return partialTick; }

    public double getFOV() { return fov; }

    /**
     * No range is enforced; the value is stored as given.
     */
    public void setFOV(final double fov) { this.fov = fov; }
}
