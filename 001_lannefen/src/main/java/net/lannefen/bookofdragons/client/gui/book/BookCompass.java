package net.lannefen.bookofdragons.client.gui.book;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The book's compass: a backing texture and a needle pointing toward a position, plus rough
 * distance and direction words.
 */
public final class BookCompass {

    /**
     * The backing is always blitted at this size, whatever size is passed for the needle.
     */
    public static final int SIZE = 26;

    private static final ResourceLocation BACKING = ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/compassbacking.png");

    /** Size in pixels of one filled needle cell. */
    private static final int NEEDLE_CELL = 2;

    private static final String[] POINTS = {
            "north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"
    };

    private BookCompass() {}

    /** The whole compass - backing and needle - with the needle in the given inks. */
    public static void draw(GuiGraphics graphics, int x, int y, int size, @Nullable Vec3 at, float partialTick,
                            int ink, int faded) {
        BookRenderHelper.renderOverlayTexture(graphics, BACKING, x, y, SIZE, SIZE);
        drawNeedle(graphics, x, y, size, at, partialTick, ink, faded);
    }

    /** Just the needle, centred in a square of the given size, turned toward {@code at} relative to the
        player's view. Draws nothing without a target or a player. */
    public static void drawNeedle(GuiGraphics graphics, int x, int y, int size, @Nullable Vec3 at,
                                  float partialTick, int ink, int faded) {
        Minecraft mc = Minecraft.getInstance();
        if (at == null || mc.player == null) return;
        Vec3 me = mc.player.getPosition(partialTick);
        // Same yaw convention as the view rotation: 0 is +z and 90 is -x. A target straight ahead
        // therefore gives turn 0, with the needle pointing up.
        float toward = (float) (Mth.atan2(-(at.x - me.x), at.z - me.z) * (180.0F / Mth.PI));
        float turn = Mth.wrapDegrees(toward - mc.player.getViewYRot(partialTick));
        // The needle radius is 3 px inside half the square. For example, size 26 puts the pivot at
        // +13 with r = 10.
        needle(graphics, x + size / 2, y + size / 2, size / 2 - 3, turn, ink, faded);
    }

    /** Horizontal distance as a word: "close" / "near" / "far" / "very_far". */
    public static @Nullable String distance(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        double dx = at.x - mc.player.getX();
        double dz = at.z - mc.player.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Thresholds are horizontal blocks: under 24 is close, under 128 near, under 512 far.
        return d < 24 ? "close" : d < 128 ? "near" : d < 512 ? "far" : "very_far";
    }

    /** The compass point from the player toward {@code at}, one of eight. */
    public static @Nullable String point(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        // Bearing is 0 toward -z (north) and 90 toward +x (east), matching the order of POINTS.
        double bearing = Math.toDegrees(Math.atan2(at.x - mc.player.getX(), -(at.z - mc.player.getZ())));
        // Rounds to the nearest 45°. floorMod maps negatives back into 0..7; for example, -90
        // gives -2, which becomes 6, "west".
        return POINTS[Math.floorMod(Math.round(bearing / 45.0), 8)];
    }

    private static void needle(GuiGraphics graphics, int cx, int cy, int r, float turn, int ink, int faded) {
        // Backward map: rotate each cell's centre into the needle's frame and ask whether it is covered.
        // One sample per cell, hard edged; the sample is offset half a cell so cells sit around the pivot.
        double a = Math.toRadians(-turn);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        // The step equals NEEDLE_CELL, so every cell is sampled once across -r..r.
        for (int gy = -r; gy <= r; gy += 2) {
            for (int gx = -r; gx <= r; gx += 2) {
                double px = gx + 1;
                double py = gy + 1;
                double lx = px * cos - py * sin;
                double ly = px * sin + py * cos;
                int colour = needleAt(lx, ly, r, ink, faded);
                if (colour != 0) graphics.fill(cx + gx, cy + gy, cx + gx + NEEDLE_CELL, cy + gy + NEEDLE_CELL, colour);
            }
        }
    }

    /** The needle in local space: a triangular head at the top, an inked shaft down to the centre and a
        faded tail below it. Returns 0 where nothing is drawn. */
    private static int needleAt(double x, double y, int r, int ink, int faded) {
        double head = r * 0.45;
        if (y <= -r + head && y >= -r) {
            // For example, with r = 10 the head spans 4.5: half-width 0 at y = -10, 3 at y = -5.5.
            double half = (y + r) / head * 3.0; // none at the tip, widening toward the head's base
            // The high alpha byte is forced on, so the ink is drawn opaque whatever alpha it
            // carries.
            return Math.abs(x) <= half ? 0xFF000000 | ink : 0;
        }
        // Outside the head, the shaft and tail are 3 units wide (|x| ≤ 1).
        if (Math.abs(x) > 1) return 0;
        if (y < 0 && y > -r) return 0xFF000000 | ink;           // the shaft
        // The faded tail stops one cell short of r.
        if (y >= 0 && y <= r - NEEDLE_CELL) return 0xFF000000 | faded;
        return 0;
    }
}
