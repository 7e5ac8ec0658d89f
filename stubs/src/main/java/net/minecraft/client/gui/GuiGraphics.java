// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: headless GUI drawing. Every piece of text drawn is recorded
// (with its on-screen position) so a launcher can read the last frame's text, and blits of textures under textures/gui by
// texture and position; fills, other blits and items are no-ops.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    /** One piece of text drawn: the plain text, its on-screen top-left (after the pose transform), colour and shadow flag. */
    public record DrawnText(String text, int x, int y, int color, boolean shadow, String inks) {
        public DrawnText(String text, int x, int y, int color, boolean shadow) {
            this(text, x, y, color, shadow, "");
        }

        /** Ends with the runs whose own style colour differs from {@code color}, as " {run #rrggbb}". */
        @Override
        public String toString() {
            return "(" + x + "," + y + ") " + text + String.format(" [#%06x]", color & 0xFFFFFF) + inks;
        }
    }

    /** Blits of one texture under textures/gui drawn one after another: the first one's top-left and how many. */
    private record Blit(String texture, int x, int y, int count) {
        @Override
        public String toString() {
            return "(" + x + "," + y + ") <blit " + texture + ">" + (count > 1 ? " x" + count : "");
        }
    }

    /**
     * Shared by every GuiGraphics instance and guarded by FRAME's lock, which also guards BLITS.
     */
    private static final List<DrawnText> FRAME = new ArrayList<>();
    private static final List<Blit> BLITS = new ArrayList<>();

    /** Starts a new frame: forgets the text recorded so far. */
    public static void beginFrame() {
        synchronized (FRAME) {
            FRAME.clear();
            BLITS.clear();
        }
    }

    /** The text drawn since the last {@link #beginFrame()}, in drawing order. */
    public static List<DrawnText> lastFrameText() {
        synchronized (FRAME) {
            return new ArrayList<>(FRAME);
        }
    }

    /** {@link #lastFrameText()} as lines "(x,y) text [#rrggbb]" and the GUI blits as "(x,y) <blit texture> xN", top to bottom then left to right. */
    public static String lastFrameDump() {
        List<Object[]> lines = new ArrayList<>();
        for (DrawnText t : lastFrameText()) lines.add(new Object[] {t.y(), t.x(), t.toString()});
        synchronized (FRAME) {
            for (Blit b : BLITS) lines.add(new Object[] {b.y(), b.x(), b.toString()});
        }
        // Sorted by y, then by x; List.sort is stable, so at equal positions text stays ahead of
        // blits and keeps its drawing order.
        lines.sort((a, b) -> !a[0].equals(b[0]) ? Integer.compare((int) a[0], (int) b[0]) : Integer.compare((int) a[1], (int) b[1]));
        StringBuilder sb = new StringBuilder();
        for (Object[] l : lines) sb.append(l[2]).append('\n');
        return sb.toString();
    }

    /** Renders one frame of {@code screen} headless and returns the text it drew. */
    public static List<DrawnText> renderFrame(Screen screen, int mouseX, int mouseY, float partialTick) {
        beginFrame();
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        screen.render(graphics, mouseX, mouseY, partialTick);
        graphics.flush();
        return lastFrameText();
    }

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<int[]> scissors = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void drawManaged(Runnable drawer) {
        drawer.run();
        flush();
    }

    private int record(String text, float x, float y, int color, boolean shadow) {
        return record(text, x, y, color, shadow, "");
    }

    private int record(FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        // Each run whose own colour differs from the call's colour is named after the text with its colour.
        StringBuilder inks = new StringBuilder(), run = new StringBuilder();
        int[] runColor = {color & 0xFFFFFF};
        text.accept((index, style, codePoint) -> {
            int c = style.getColor() == null ? color & 0xFFFFFF : style.getColor().getValue() & 0xFFFFFF;
            if (c != runColor[0]) {
                if (runColor[0] != (color & 0xFFFFFF) && !run.isEmpty()) inks.append(String.format(" {%s #%06x}", run, runColor[0]));
                run.setLength(0);
                runColor[0] = c;
            }
            run.appendCodePoint(codePoint);
            return true;
        });
        if (runColor[0] != (color & 0xFFFFFF) && !run.isEmpty()) inks.append(String.format(" {%s #%06x}", run, runColor[0]));
        return record(Font.plain(text), x, y, color, shadow, inks.toString());
    }

    private int record(String text, float x, float y, int color, boolean shadow, String inks) {
        Vector3f at = pose.last().pose().transformPosition(x, y, 0f, new Vector3f());
        synchronized (FRAME) {
            FRAME.add(new DrawnText(text, Math.round(at.x()), Math.round(at.y()), color, shadow, inks));
        }
        // The return value is the untransformed x plus the text's width under minecraft.font, plus
        // 1 with a shadow; the font argument passed to drawString is not consulted.
        return (int) x + minecraft.font.width(text) + (shadow ? 1 : 0);
    }

    private void recordBlit(ResourceLocation texture, int x, int y) {
        if (texture == null || !texture.getPath().startsWith("textures/gui/")) return;
        Vector3f at = pose.last().pose().transformPosition(x, y, 0f, new Vector3f());
        int ax = Math.round(at.x()), ay = Math.round(at.y());
        String id = texture.toString();
        synchronized (FRAME) {
            Blit last = BLITS.isEmpty() ? null : BLITS.get(BLITS.size() - 1);
            // Consecutive blits of the same texture fold into one entry at the first blit's
            // position, whatever their own positions; a blit of another texture in between starts
            // a new entry.
            if (last != null && last.texture().equals(id)) {
                BLITS.set(BLITS.size() - 1, new Blit(id, last.x(), last.y(), last.count() + 1));
            } else {
                BLITS.add(new Blit(id, ax, ay, 1));
            }
        }
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : record(text, x, y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        return text == null ? 0 : record(text, x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return record(text, x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        return record(text, x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return record(Font.styled(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (String line : font.splitToStrings(Font.plain(text), lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // Only the text is recorded, at a fixed offset from the mouse: no background box is drawn
        // and the position is not kept on screen, unlike Minecraft's tooltip.
        drawString(font, text, mouseX + 12, mouseY - 12, 0xFFFFFFFF);
    }

    public void renderTooltip(Font font, List<Component> lines, java.util.Optional<?> image, int mouseX, int mouseY) {
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            drawString(font, line, mouseX + 12, y, 0xFFFFFFFF);
            y += font.lineHeight + 1;
        }
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (FormattedCharSequence line : lines) {
            drawString(font, line, mouseX + 12, y, 0xFFFFFFFF);
            y += font.lineHeight + 1;
        }
    }

    public void setColor(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        // Nothing drawn is clipped here, and a nested rectangle is stored as given rather than
        // intersected with the enclosing one, as Minecraft's scissor stack does.
        scissors.add(new int[] {minX, minY, maxX, maxY});
    }

    public void disableScissor() {
        // An empty stack is ignored here, whereas Minecraft throws IllegalStateException on
        // scissor stack underflow.
        if (!scissors.isEmpty()) scissors.remove(scissors.size() - 1);
    }

    public boolean containsPointInScissor(int x, int y) {
        if (scissors.isEmpty()) return true;
        int[] s = scissors.get(scissors.size() - 1);
        return x >= s[0] && x < s[2] && y >= s[1] && y < s[3];
    }

    public void hLine(int minX, int maxX, int y, int color) {
    }

    public void vLine(int x, int minY, int maxY, int color) {
    }

    /**
     * Fills, lines, gradients and outlines draw and record nothing in this stub.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int z, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        recordBlit(texture, x, y);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        recordBlit(texture, x, y);
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        recordBlit(texture, x, y);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        recordBlit(texture, x, y);
    }

    public void blit(ResourceLocation texture, int x1, int x2, int y1, int y2, int blitOffset, int uWidth, int vHeight,
                     float uOffset, float vOffset, int textureWidth, int textureHeight) {
        recordBlit(texture, x1, y1);
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite, float r, float g, float b, float a) {
    }

    /**
     * Draws and records nothing, unlike Minecraft, which draws the sprite from the GUI atlas.
     */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    /**
     * Items are neither drawn nor recorded here.
     */
    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }
}
