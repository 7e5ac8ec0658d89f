package net.lannefen.liberanimalium.debug.client;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaSpineCascadeComponent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

/**
 * Diagnostic HUD overlay for FaunaSpineCascadeComponent data-flow verification.
 *
 * <p>Checks (top-to-bottom data flow):
 * <ol>
 *   <li><b>Q1</b> Component FOUND in componentRegistry
 *   <li><b>Q2</b> debugTickCount > 0
 *   <li><b>Q3</b> debugLastOmega non-zero
 *   <li><b>Q4</b> Per-probe accumulator values for key bones
 * </ol>
 *
 * <p>Data flow: componentRegistry → debugLastOmega → per-joint accumulators.
 * Each stage is checked independently so failures can be pinpointed.
 */
public final class CascadeDebugHUD {

    private CascadeDebugHUD() {}

    private static final int COL_X      = 210;
    private static final int COLOR_OK   = 0x55FF55;
    private static final int COLOR_WARN = 0xFF5555;
    private static final int COLOR_INFO = 0xFFFFFF;
    private static final int COLOR_DIM  = 0xAAAAAA;

    public static void render(GuiGraphics g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The HUD draws only while the player rides a FaunaBase.
        if (!(mc.player.getVehicle() instanceof FaunaBase body)) return;

        int x = COL_X;
        int y = 5;

        // Header rows advance by 12 and data rows by 10; the checks stack downward from y = 5.
        g.drawString(mc.font, "=== CASCADE DEBUG ===", x, y, COLOR_OK); y += 12;

        // Q1 — component found?
        FaunaSpineCascadeComponent cascade =
                body.componentRegistry.get(FaunaSpineCascadeComponent.class);
        // Stops after the warning, so no later check is drawn without a component.
        if (cascade == null) {
            g.drawString(mc.font, "Q1 Comp: NULL  <-- BROKEN", x, y, COLOR_WARN);
            return;
        }
        g.drawString(mc.font, "Q1 Comp: FOUND  segs=" + cascade.getSegments().size(), x, y, COLOR_OK); y += 10;

        // Q2 — tick running?
        g.drawString(mc.font, "Q2 ticks=" + cascade.debugTickCount, x, y,
                cascade.debugTickCount > 0 ? COLOR_OK : COLOR_WARN); y += 10;

        // Q3 — omega non-zero?
        Vec3 omega = cascade.debugLastOmega;
        // Any single axis above 0.01 counts as turning. Only all three at or below it shows the
        // warning color.
        boolean omegaOk = Math.abs(omega.x) > 0.01 || Math.abs(omega.y) > 0.01 || Math.abs(omega.z) > 0.01;
        g.drawString(mc.font, String.format("Q3 ω P:%.2f Y:%.2f R:%.2f", omega.x, omega.y, omega.z), x, y,
                omegaOk ? COLOR_INFO : COLOR_WARN); y += 10;

        // Q3b — relative rotation of the flight rotation component
        FaunaFlightRotationComponent rotComp =
                body.componentRegistry.get(FaunaFlightRotationComponent.class);
        // Optional row: when the component is absent it is skipped and the rows below move up 10.
        if (rotComp != null) {
            g.drawString(mc.font, String.format("   relRot P:%.2f Y:%.2f R:%.2f",
                    rotComp.getRelRotPitch(partialTick),
                    rotComp.getRelRotYaw(partialTick),
                    rotComp.getRelRotRoll(partialTick)), x, y, COLOR_DIM); y += 10;
        }

        // Q4 — bone accumulators (non-zero values are highlighted)
        y += 2;
        g.drawString(mc.font, "Q4 accumulators (yaw° / pitch°):", x, y, COLOR_DIM); y += 10;

        String[] probe = {"neck1", "neck6", "head0", "tail", "tail6", "tail11"};
        for (String bone : probe) {
            Vec3 a = cascade.getAccumForBone(bone, partialTick);
            // The accumulator threshold, 0.05, is stricter than omega's. It only picks the
            // highlight color; every probe row is drawn either way.
            boolean nonZero = Math.abs(a.x) > 0.05 || Math.abs(a.y) > 0.05 || Math.abs(a.z) > 0.05;
            g.drawString(mc.font,
                    String.format("  %-6s P:%5.2f Y:%5.2f R:%5.2f", bone, a.x, a.y, a.z),
                    x, y, nonZero ? COLOR_OK : COLOR_DIM);
            y += 10;
        }

        // Q5+Q6 — see console
        y += 2;
        // The last row, so y is not advanced.
        g.drawString(mc.font, "Q5/Q6: see console for bone-found log", x, y, COLOR_DIM);
    }
}
