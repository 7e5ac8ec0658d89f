// Stand-in for Minecraft's net.minecraft.client.Camera: position and orientation of the view, settable by a launcher.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final Vector3f FORWARDS = new Vector3f(0f, 0f, -1f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    private static final Vector3f LEFT = new Vector3f(-1f, 0f, 0f);

    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Vector3f forwards = new Vector3f(FORWARDS);
    private final Vector3f up = new Vector3f(UP);
    private final Vector3f left = new Vector3f(LEFT);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float partialTickTime;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180f, -xRot);
            move(-getMaxZoom(4.0f), 0f, 0f);
        }
    }

    public void tick() {
    }

    /** Headless: no block ray test, so the full distance is always free. */
    public float getMaxZoom(float maxZoom) {
        return maxZoom;
    }

    protected void move(float distance, float vertical, float horizontal) {
        Vector3f offset = new Vector3f(horizontal, vertical, -distance).rotate(rotation);
        setPosition(position.x + offset.x(), position.y + offset.y(), position.z + offset.z());
    }

    /** Public in the stand-in so a launcher can aim the camera. */
    public void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180f), -xRot * ((float) Math.PI / 180f), 0f);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
    }

    /** Public in the stand-in so a launcher can place the camera. */
    public void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    /** Public in the stand-in so a launcher can place the camera. */
    public void setPosition(Vec3 pos) {
        this.position = pos;
        this.initialized = true;
    }

    /** Stand-in hook: marks the camera detached (third person) or not. */
    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    /** Stand-in hook: the entity the camera follows. */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    public void reset() {
        level = null;
        entity = null;
        initialized = false;
    }
}
