// Stand-in for Blaze3D's com.mojang.blaze3d.platform.NativeImage: an in-memory picture (pixels kept as ABGR ints like the host).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    /**
     * Pixels live in a Java int array, not native memory as in the real class; close drops it,
     * after which pixel access throws IllegalStateException.
     */
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(Format.RGBA, in);
    }

    public static NativeImage read(Format format, InputStream in) throws IOException {
        // Decoding goes through ImageIO here rather than the native loader the real class uses, so
        // the formats read are those ImageIO supports.
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: unsupported or broken data");
        NativeImage out = new NativeImage(format == null ? Format.RGBA : format, img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) out.setPixelRGBA(x, y, argbToAbgr(img.getRGB(x, y)));
        }
        return out;
    }

    public static NativeImage read(ByteBuffer buffer) throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return read(new java.io.ByteArrayInputStream(data));
    }

    public static NativeImage read(byte[] data) throws IOException {
        return read(new java.io.ByteArrayInputStream(data));
    }

    static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Format format() { return format; }

    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    public int[] getPixelsRGBA() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels.clone();
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int i = y; i < y + h; i++) for (int j = x; j < x + w; j++) setPixelRGBA(j, i, abgr);
    }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image size mismatch");
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    public void flipY() {
        for (int y = 0; y < height / 2; y++) {
            int a = y * width;
            int b = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int t = pixels[a + x];
                pixels[a + x] = pixels[b + x];
                pixels[b + x] = t;
            }
        }
    }

    /** Headless: there is no GPU texture to read back, so the pixels stay as they are. */
    public void downloadTexture(int level, boolean opaque) {
        // The real method reads the bound GPU texture back; here only the opaque flag acts,
        // forcing every alpha byte to full.
        if (opaque) for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xFF000000;
    }

    /**
     * Uploads send nothing to a GPU here; the longer form still honours autoClose by freeing the
     * pixels.
     */
    public void upload(int level, int xOffset, int yOffset, boolean mipmap) {
    }

    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width, int height,
                       boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        if (autoClose) close();
    }

    public void writeToFile(File file) throws IOException {
        writeToFile(file.toPath());
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, argbToAbgr(pixels[x + y * width]));
        ImageIO.write(img, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) { this.components = components; }

        public int components() { return components; }

        public boolean hasAlpha() { return this == RGBA || this == LUMINANCE_ALPHA; }
    }
}
