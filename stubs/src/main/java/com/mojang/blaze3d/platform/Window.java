// Stand-in for Blaze3D's com.mojang.blaze3d.platform.Window: a fixed-size headless window with a GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        setGuiScale(guiScale);
    }

    public long getWindow() {
        return 1L;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
        int w = (int) (width / scale);
        this.guiScaledWidth = width / scale > w ? w + 1 : w;
        int h = (int) (height / scale);
        this.guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    /** Stand-in hook: resizes the framebuffer, keeping the GUI scale. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(guiScale);
    }

    /**
     * forceUnicode is ignored here; the real method bumps an odd result up by one when it is set.
     */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int i = 1;
        while (i != guiScale && i < width && i < height && width / (i + 1) >= 320 && height / (i + 1) >= 240) i++;
        return i;
    }

    public boolean isFullscreen() {
        return false;
    }
}
