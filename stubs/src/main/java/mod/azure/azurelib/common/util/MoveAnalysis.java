// Stand-in for AzureLib's mod.azure.azurelib.common.util.MoveAnalysis: only what this project calls.
package mod.azure.azurelib.common.util;

import net.minecraft.world.entity.Entity;

/** Tracks how far an entity moved between updates. */
public class MoveAnalysis {
    private final Entity entity;
    private double lastX, lastY, lastZ;
    private boolean seeded;
    private double deltaX, deltaY, deltaZ;

    public MoveAnalysis(Entity entity) {
        this.entity = entity;
    }

    /** Call once per tick. */
    public void update() {
        double x = entity.getX(), y = entity.getY(), z = entity.getZ();
        if (seeded) {
            deltaX = x - lastX;
            deltaY = y - lastY;
            deltaZ = z - lastZ;
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        seeded = true;
    }

    public double horizontalDistance() {
        return Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
    }

    public double verticalDistance() {
        return deltaY;
    }

    public boolean isMovingHorizontally() {
        return horizontalDistance() > 1.0E-4;
    }

    public boolean isMovingVertically() {
        return Math.abs(deltaY) > 1.0E-4;
    }
}
