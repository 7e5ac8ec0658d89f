// Stand-in for Minecraft's net.minecraft.util.FastColor: only what this project calls.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return (c >> 16) & 255; }

        public static int green(int c) { return (c >> 8) & 255; }

        public static int blue(int c) { return c & 255; }

        public static int color(int a, int r, int g, int b) { return (a << 24) | (r << 16) | (g << 8) | b; }

        public static int color(int r, int g, int b) { return color(255, r, g, b); }

        public static int color(int a, int rgb) { return (a << 24) | (rgb & 0xFFFFFF); }

        public static int colorFromFloat(float a, float r, float g, float b) {
            return color(as8(a), as8(r), as8(g), as8(b));
        }

        public static int opaque(int c) { return c | 0xFF000000; }

        public static int transparent(int c) { return c & 0x00FFFFFF; }

        public static int multiply(int x, int y) {
            return color(alpha(x) * alpha(y) / 255, red(x) * red(y) / 255, green(x) * green(y) / 255, blue(x) * blue(y) / 255);
        }

        public static int lerp(float t, int x, int y) {
            return color(Mth.lerpInt(t, alpha(x), alpha(y)), Mth.lerpInt(t, red(x), red(y)), Mth.lerpInt(t, green(x), green(y)), Mth.lerpInt(t, blue(x), blue(y)));
        }

        private static int as8(float v) { return Mth.floor(v * 255.0F); }
    }

    public static class ABGR32 {
        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return c & 255; }

        public static int green(int c) { return (c >> 8) & 255; }

        public static int blue(int c) { return (c >> 16) & 255; }

        public static int color(int a, int b, int g, int r) { return (a << 24) | (b << 16) | (g << 8) | r; }

        public static int fromArgb32(int argb) {
            return (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >> 16) | ((argb & 0x000000FF) << 16);
        }
    }
}
