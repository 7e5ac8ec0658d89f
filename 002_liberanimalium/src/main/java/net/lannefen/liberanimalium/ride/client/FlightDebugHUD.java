/*
 * Draws a column of flight telemetry text in the top-left corner on each render call, but only
 * while the shared static toggle is on and the local player rides a FaunaBase. The body's rotation
 * component, the camera state and the locomotion orchestrator are read fresh on every call, so
 * render keeps no state of its own. A y cursor moves down after each row.
 */
package net.lannefen.liberanimalium.ride.client;

import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.locomotion.transition.WallHitTransition;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.ride.flight.rotation.FaunaCameraState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Toggleable developer HUD overlay displaying real-time flight telemetry: the body's pitch/yaw, the
 * rotation component's roll state, the camera state's roll, the player's facing, current speed, grounded
 * and travel-branch flags, and any active wall-hit response. Visibility is toggled via
 * {@link #toggle()} and it only renders while the player rides a {@link FaunaBase}.
 */
public class FlightDebugHUD {

    /**
     * Process-wide flag that starts off; only toggle changes it, and render and isEnabled read it.
     */
    private static boolean enabled = false;

    public static void toggle() {
        enabled = !enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void render(GuiGraphics guiGraphics, float partialTick) {
        if (!enabled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // The pattern match binds the vehicle as body, so no vehicle, or any other kind of
        // vehicle, exits before anything is drawn.
        if (!(mc.player.getVehicle() instanceof FaunaBase body)) return;

        // The component may be missing; that case is drawn as a red line further down instead of
        // failing.
        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);

        int x = 5;
        int y = 5;
        int color = 0xFFFFFF;
        int green = 0x55FF55;
        int red = 0xFF5555;

        guiGraphics.drawString(mc.font, "=== 3D FLIGHT DEBUG ===", x, y, green);
        // The title takes 12 pixels and every later row 10, so starting from y = 5 the rows sit at
        // 5, 17, 27, 37 and so on.
        y += 12;

        String bodyRot = String.format("Body  P:%.1f  Y:%.1f", body.getXRot(), body.getYRot());
        guiGraphics.drawString(mc.font, bodyRot, x, y, color);
        y += 10;

        if (rotComp != null) {
            float roll = rotComp.getRoll(partialTick);
            boolean rolling = rotComp.isRolling();
            String rollInfo = String.format("Roll: %.1f  isRolling: %s", roll, rolling);
            guiGraphics.drawString(mc.font, rollInfo, x, y, rolling ? green : red);
        } else {
            guiGraphics.drawString(mc.font, "RotComp: NULL", x, y, red);
        }
        // The cursor moves on in both branches, so the rows below keep the same positions with or
        // without the component.
        y += 10;

        String playerRot = String.format("Player  P:%.1f  Y:%.1f", mc.player.getXRot(), mc.player.getYRot());
        guiGraphics.drawString(mc.font, playerRot, x, y, color);
        y += 10;

        float camRoll = FaunaCameraState.getCurrentRoll();
        String camInfo = String.format("CamState Roll: %.1f", camRoll);
        guiGraphics.drawString(mc.font, camInfo, x, y, color);
        y += 10;

        double speed = body.getDeltaMovement().length();
        String speedInfo = String.format("Speed: %.3f", speed);
        guiGraphics.drawString(mc.font, speedInfo, x, y, color);
        y += 10;

        LocomotionOrchestrator orch = body.getLocomotionOrchestrator();
        // May be null when no wall hit is active; the check at the end guards it.
        WallHitTransition hit = orch.activeWallHit();
        String movement = "Ride  onGround:" + (body.onGround() ? "Y" : "-")
                + "  transition:" + orch.activeTransitionName()
                + (orch.attitudeOwned() ? "(attitude)" : "")
                + "  mode:" + (body.getTransportMode())
                + "  branch:" + (body.lastTravelBranch());
        guiGraphics.drawString(mc.font, movement, x, y, color);
        y += 10;
        // This is the only conditional row, and it comes last, so leaving it out never shifts the
        // rows above it.
        if (hit != null) {
            String wallHit = String.format("WallHit  sev:%.2f  hold:%d/%d  %s  %s  heading:%.0f",
                    hit.severity(), hit.holdTicks(), hit.holdTotal(),
                    hit.pushing() ? "PUSH" : "HOLD", hit.choice(), hit.targetYaw());
            guiGraphics.drawString(mc.font, wallHit, x, y, red);
        }
    }
}
