// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: packed hurt/white overlay coordinates.
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(0, WHITE_OVERLAY_V);

    public static int u(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15f);
    }

    public static int v(boolean hurt) {
        return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V;
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float u, boolean hurt) {
        return pack(u(u), v(hurt));
    }

    /**
     * Does nothing here; the game binds the overlay texture to its texture unit.
     */
    public void setupOverlayColor() {
    }

    public void teardownOverlayColor() {
    }

    @Override
    public void close() {
    }
}
