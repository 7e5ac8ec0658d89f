package net.lannefen.liberanimalium.platform.event;

import net.minecraft.client.Camera;

/** The camera-angles event's payload: the camera, its partial tick and mutable yaw, pitch and roll. */
public final class CameraAngles {

    private final Camera camera;
    private final float partialTick;
    /**
     * The mutable fields; listeners change the angles through the setters, in degrees.
     */
    private float yaw;
    private float pitch;
    private float roll;

    public CameraAngles(final Camera camera, final float partialTick, final float yaw, final float pitch,
                        final float roll) {
        this.camera = camera;
        this.partialTick = partialTick;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public Camera getCamera() { return camera; }

    public float getPartialTick() { return partialTick; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public float getRoll() { return roll; }

    /**
     * No range is enforced; the angles are stored as given.
     */
    public void setYaw(final float yaw) { this.yaw = yaw; }

    public void setPitch(final float pitch) { this.pitch = pitch; }

    public void setRoll(final float roll) { this.roll = roll; }
}
