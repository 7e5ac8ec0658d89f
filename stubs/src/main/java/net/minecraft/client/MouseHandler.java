// Stand-in for Minecraft's net.minecraft.client.MouseHandler: pointer position and pending turn, fed by a launcher.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Applies the mouse motion gathered since the last call to the local player's view. */
    public void turnPlayer() {
        double sens = minecraft.options.sensitivityValue * 0.6 + 0.2;
        double scale = sens * sens * sens * 8.0;
        double dx = accumulatedDX * scale;
        double dy = accumulatedDY * scale;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        Entity player = minecraft.player;
        if (player != null && mouseGrabbed && (dx != 0.0 || dy != 0.0)) {
            float yRot = player.getYRot() + (float) dx * 0.15f;
            float xRot = Math.max(-90f, Math.min(90f, player.getXRot() + (float) dy * 0.15f));
            player.setYRot(yRot);
            player.setXRot(xRot);
        }
    }

    /** Stand-in hook: moves the pointer as far as turning the view by these degrees takes (turnPlayer's scale). */
    public void turnBy(double yawDegrees, double pitchDegrees) {
        double sens = minecraft.options.sensitivityValue * 0.6 + 0.2;
        double scale = sens * sens * sens * 8.0 * 0.15;
        moveTo(xpos + yawDegrees / scale, ypos + pitchDegrees / scale);
    }

    /** Stand-in hook: moves the pointer; when grabbed the motion turns the player on the next turnPlayer. */
    public void moveTo(double x, double y) {
        if (mouseGrabbed) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setIgnoreFirstMove() {
    }
}
