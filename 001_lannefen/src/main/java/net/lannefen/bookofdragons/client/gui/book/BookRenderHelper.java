/*
 * Draws the book's shared GUI pieces: the background, underline, index arrow and page-turn
 * pictures, stretchable nine-slice panels and text panels beside the cursor. drawPanel and
 * drawHint wrap their lines to a width and pass them to drawWrapped. drawWrapped sizes the panel
 * to the text, keeps it on screen and draws it through renderStrip, which lays a black-tinted
 * shadow copy under renderPanel's nine-slice. renderStrip sets and resets blending and the global
 * shader colour itself. Every pose push has its matching pop in the same method.
 */
package net.lannefen.bookofdragons.client.gui.book;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class BookRenderHelper {

    public static final int COLOR_TEXT_DARK = 0x3F3F3F;
    public static final int COLOR_TITLE = 0x1F1F1F;

    /**
     * Centres the bold title form of the text, not the raw text, so the measured width matches
     * what is drawn. Integer halving puts an odd width's extra pixel on the right: width 51 at
     * centerX 100 starts at 75.
     */
    public static void drawCenteredText(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        Component title = BookText.title(text);
        graphics.drawString(font, title, centerX - font.width(title) / 2, y, color, false);
    }

    /**
     * The rectangle is half-open: with x 10 and width 5, mouseX 10 through 14.99 counts but 15
     * does not, so two boxes that touch never both claim one point.
     */
    public static boolean isMouseOver(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < (x + width) && mouseY >= y && mouseY < (y + height);
    }

    private static final ResourceLocation BOOK_BG_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/book.png");
    private static final ResourceLocation UNDERLINE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/underline.png");
    public static final int UNDERLINE_W = 159;
    public static final int UNDERLINE_H = 11;

    private static final ResourceLocation INDEX_ARROW_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/indexarrow.png");
    public static final int INDEX_ARROW_SIZE = 20;

    private static final ResourceLocation PAGETURN_SMALL_LEFT =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/pageturnsmallleft.png");
    private static final ResourceLocation PAGETURN_SMALL_RIGHT =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/pageturnsmallright.png");
    private static final ResourceLocation PAGETURN_LARGE_LEFT =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/pageturnlargeleft.png");
    private static final ResourceLocation PAGETURN_LARGE_RIGHT =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/pageturnlargeright.png");
    public static final int PAGETURN_LARGE_W = 29;
    public static final int PAGETURN_LARGE_H = 28;

    public static void renderBookBackground(GuiGraphics graphics, int leftX, int topY) {
        // The texture size is passed equal to the drawn size, so the whole book picture is drawn
        // once at BOOK_WIDTH by BOOK_HEIGHT.
        graphics.blit(BOOK_BG_TEXTURE, leftX, topY, 0, 0, BookOfDragonsScreen.BOOK_WIDTH, BookOfDragonsScreen.BOOK_HEIGHT,
                BookOfDragonsScreen.BOOK_WIDTH, BookOfDragonsScreen.BOOK_HEIGHT);
    }

    /**
     * Giving w and h as both the drawn size and the texture size maps the full texture onto the w
     * by h rectangle, stretching it if the file's real size differs.
     */
    public static void renderOverlayTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y, int w, int h) {
        graphics.blit(texture, x, y, 0, 0, w, h, w, h);
    }

    public static void renderUnderline(GuiGraphics graphics, int x, int y) {
        graphics.blit(UNDERLINE_TEXTURE, x, y, 0, 0, UNDERLINE_W, UNDERLINE_H, UNDERLINE_W, UNDERLINE_H);
    }

    public static final ResourceLocation PANEL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/tooltipbacking.png");
    public static final int PANEL_SIZE = 72;
    private static final int SHADOW = 3;
    private static final float SHADOW_ALPHA = 0.35f;
    public static final int PANEL_PAD = 6;

    public static void renderPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        renderPanel(graphics, PANEL_TEXTURE, PANEL_SIZE, x, y, w, h);
    }

    public static int[] drawPanel(
            GuiGraphics graphics, Font font, List<Component> lines, int x, int y, int maxWidth, int color) {
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            // Only the first entry becomes a bold title. Each entry is split separately, so a long
            // title wraps over several lines before the body starts.
            Component line = i == 0 ? BookText.title(lines.get(i)) : BookText.of(lines.get(i));
            wrapped.addAll(font.split(line, maxWidth));
        }
        return drawWrapped(graphics, font, wrapped, x, y, color);
    }

    /**
     * Wrapped lines on a shadowed panel beside the cursor, as drawPanel and drawHint draw them.
     * Returns {x, y, w, h} of the panel, or null when there is no line.
     */
    private static int[] drawWrapped(
            GuiGraphics graphics, Font font, List<FormattedCharSequence> wrapped, int x, int y, int color) {
        if (wrapped.isEmpty()) {
            return null;
        }
        // The line pitch follows the current book font, so the panel height matches the font the
        // lines are drawn in.
        int pitch = BookText.line(font);
        int textW = 0;
        for (FormattedCharSequence line : wrapped) {
            textW = Math.max(textW, font.width(line));
        }
        int w = textW + PANEL_PAD * 2;
        // Height is PANEL_PAD on both sides, less 2 px: three lines at pitch 9 give 27 + 12 - 2 =
        // 37.
        int h = wrapped.size() * pitch + PANEL_PAD * 2 - 2;
        int screenW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // Puts the panel 10 px right of the cursor, pulled left to stay 2 px inside the screen.
        // max runs last, so a panel wider than the screen keeps its left edge at 2. With screen
        // 320, w 100 and cursor x 250: min(260, 218) = 218.
        int px = Math.max(2, Math.min(x + 10, screenW - w - 2));
        // The top sits PANEL_PAD above the cursor, so the first line starts at the cursor's y; it
        // is clamped the same way against the screen bottom.
        int py = Math.max(2, Math.min(y - PANEL_PAD, screenH - h - 2));

        graphics.pose().pushPose();
        // Lifts the panel and its text to z 400 so they draw over GUI drawn at lower depth;
        // popPose restores the pose for later drawing.
        graphics.pose().translate(0, 0, 400);

        // The shadow is the same panel tinted black at 35% alpha and offset 3 px.
        renderStrip(graphics, px, py, w, h, SHADOW);

        for (int i = 0; i < wrapped.size(); i++) {
            graphics.drawString(font, wrapped.get(i), px + PANEL_PAD, py + PANEL_PAD + i * pitch, color, false);
        }
        graphics.pose().popPose();
        return new int[] {px, py, w, h};
    }

    /**
     * A hint beside the cursor: the same shadowed panel as {@link #drawPanel}, but with every line
     * plain, none of them a title. Returns {x, y, w, h} of the panel, or null when nothing wraps to
     * any line.
     */
    public static int[] drawHint(
            GuiGraphics graphics, Font font, List<? extends Component> lines, int x, int y, int maxWidth, int color) {
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            wrapped.addAll(font.split(BookText.of(line), maxWidth));
        }
        return drawWrapped(graphics, font, wrapped, x, y, color);
    }

    /**
     * A panel of w by h with its shadow: the same panel tinted black at 35% and set off by
     * {@code shadow} px down and right.
     */
    public static void renderStrip(GuiGraphics graphics, int x, int y, int w, int h, int shadow) {
        // Blending must be on for the shadow's 35% alpha to show; it is switched off again at the
        // end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (shadow > 0) {
            RenderSystem.setShaderColor(0f, 0f, 0f, SHADOW_ALPHA);
            renderPanel(graphics, x + shadow, y + shadow, w, h);
            // The shader colour is global state, so it is reset before the panel itself.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        renderPanel(graphics, x, y, w, h);
        RenderSystem.disableBlend();
    }

    public static void renderPanel(GuiGraphics graphics, ResourceLocation texture, int size, int x, int y, int w, int h) {
        // Nine-slice: the texture is cut into thirds, 24 px for the 72 px panel. The corners are
        // drawn once, and the edges and centre are tiled.
        int third = size / 3;
        // Corners shrink for small panels: w 30 gives left 15, right 15 and no inner width, so the
        // two corners meet with no edge tiles.
        int left = Math.min(third, w / 2);
        int right = Math.min(third, w - left);
        int top = Math.min(third, h / 2);
        int bottom = Math.min(third, h - top);
        int innerW = w - left - right;
        int innerH = h - top - bottom;

        graphics.blit(texture, x, y, 0, 0, left, top, size, size);
        // Right and bottom pieces sample from the texture's far edge (size - right), so a shrunken
        // corner still takes the outermost pixels.
        graphics.blit(texture, x + w - right, y, size - right, 0, right, top, size, size);
        graphics.blit(texture, x, y + h - bottom, 0, size - bottom, left, bottom, size, size);
        graphics.blit(texture, x + w - right, y + h - bottom, size - right, size - bottom, right, bottom, size, size);

        // Edges and centre repeat in steps of one third, and the last piece is cut to what
        // remains: innerW 52 draws 24, 24 and 4 px.
        for (int dx = 0; dx < innerW; dx += third) {
            int span = Math.min(third, innerW - dx);
            graphics.blit(texture, x + left + dx, y, third, 0, span, top, size, size);
            graphics.blit(texture, x + left + dx, y + h - bottom, third, size - bottom, span, bottom, size, size);
        }
        for (int dy = 0; dy < innerH; dy += third) {
            int span = Math.min(third, innerH - dy);
            graphics.blit(texture, x, y + top + dy, 0, third, left, span, size, size);
            graphics.blit(texture, x + w - right, y + top + dy, size - right, third, right, span, size, size);
            for (int dx = 0; dx < innerW; dx += third) {
                graphics.blit(texture, x + left + dx, y + top + dy, third, third,
                        Math.min(third, innerW - dx), span, size, size);
            }
        }
    }

    /**
     * Unlike the two-argument form, this stretches the whole underline texture to w by h.
     */
    public static void renderUnderline(GuiGraphics graphics, int x, int y, int w, int h) {
        renderOverlayTexture(graphics, UNDERLINE_TEXTURE, x, y, w, h);
    }

    public static void renderIndexArrow(GuiGraphics graphics, int x, int y) {
        graphics.blit(INDEX_ARROW_TEXTURE, x, y, 0, 0, INDEX_ARROW_SIZE, INDEX_ARROW_SIZE,
                INDEX_ARROW_SIZE, INDEX_ARROW_SIZE);
    }

    /** The page-turn button picture: the large one while hovered, else the small one. */
    public static ResourceLocation pageTurn(boolean isLeft, boolean hovered) {
        return hovered
                ? (isLeft ? PAGETURN_LARGE_LEFT : PAGETURN_LARGE_RIGHT)
                : (isLeft ? PAGETURN_SMALL_LEFT : PAGETURN_SMALL_RIGHT);
    }

    /**
     * Picks the same picture as pageTurn, but always draws it at 29 by 28, so the small picture is
     * also mapped across that full area.
     */
    public static void renderPageTurnLarge(GuiGraphics graphics, int x, int y, boolean isLeft, boolean hovered) {
        ResourceLocation tex = hovered
                ? (isLeft ? PAGETURN_LARGE_LEFT : PAGETURN_LARGE_RIGHT)
                : (isLeft ? PAGETURN_SMALL_LEFT : PAGETURN_SMALL_RIGHT);
        graphics.blit(tex, x, y, 0, 0, PAGETURN_LARGE_W, PAGETURN_LARGE_H,
                PAGETURN_LARGE_W, PAGETURN_LARGE_H);
    }

    public static void renderScaledTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y,
            int renderW, int renderH, int texW, int texH) {
        // A zero size would give a zero or infinite scale factor below, so nothing is drawn.
        if (texW == 0 || texH == 0 || renderW == 0 || renderH == 0) return;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        // The texture is drawn at its own size at the origin, then scaled about the translated
        // corner: texW 64 with renderW 32 gives a 0.5 scale and a 32 px wide picture.
        graphics.pose().scale((float) renderW / texW, (float) renderH / texH, 1.0F);
        graphics.blit(texture, 0, 0, 0, 0, texW, texH, texW, texH);
        graphics.pose().popPose();
    }
}
