package net.lannefen.bookofdragons.client.gui.book.spread;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.client.gui.book.data.RiderManual;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The Rider's Manual: each entry draws its controls (held items, key caps,
 * mouse buttons, the dragon's silhouette) and then its wrapped text.
 *
 * One page holds as many entries as fit; an entry that does not fit stops the
 * page rather than being cut off at the bottom edge.
 */
public class RiderManualSpread extends EditableBookSpread {

    private static final BookLayoutEditor EDITOR = new BookLayoutEditor();

    private static final int INK = 0x3F3F3F;
    private static final int KEY_INK = 0x99201E;
    /**
     * A graphite icon: roughly 3/4 of a native item sprite.
     */
    private static final int ICON = 12;
    private static final ResourceLocation DRAGON =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/dragon.png");

    /**
     * Loaded on first use and kept for the life of the class, shared by every instance. An empty
     * array is kept too, so a missing or unreadable image is never tried again.
     */
    private static boolean[][] dragonMask;

    static {
        EDITOR.addText("LP_TEXT", "Manual (left)", 0x666666, false, 24, 30, 156, 190, 1f);
        EDITOR.addText("RP_TEXT", "Manual (right)", 0x666666, true, 2, 30, 156, 190, 1f);
        stored("rider_manual", EDITOR);
    }

    /**
     * Blank pixels kept between the pictures of a row and before its text.
     */
    private static final int GAP = 2;
    /**
     * The narrowest measure an entry's text may have beside its pictures:
     * narrower than this, the text takes its own line beneath them.
     */
    private static final int MIN_TEXT = 48;
    /**
     * Blank pixels between entries.
     */
    private static final int ROW_GAP = 3;

    private final List<RiderManual.Page> pages;
    private final int firstPage;

    public RiderManualSpread(List<RiderManual.Page> pages, int firstPage) {
        super(EDITOR);
        this.pages = pages;
        this.firstPage = firstPage;
    }

    @Override
    public void render(GuiGraphics g, Font font, int bookX, int bookY, int mx, int my, float pt) {
        page(g, font, false, firstPage, bookX, bookY);
        page(g, font, true, firstPage + 1, bookX, bookY);
        renderEditorOverlay(g, font, bookX, bookY, mx, my);
    }

    private void page(GuiGraphics g, Font font, boolean right, int index, int bookX, int bookY) {
        // Past the last page this side stays blank, as on the right of an odd final spread.
        if (index >= pages.size()) return;
        RiderManual.Page page = pages.get(index);
        drawTitle(g, font, right, Component.translatable(page.title()), true, bookX, bookY);

        String slot = right ? "RP_TEXT" : "LP_TEXT";
        int x = sx(slot, bookX);
        int y = sy(slot, bookY);
        int width = ew(slot, 156);
        int limit = y + eh(slot, 190);
        for (RiderManual.Entry entry : page.entries()) {
            int height = row(g, font, entry, x, y, width, limit);
            // The first entry that does not fit ends the page, and later entries are not tried
            // even if they are shorter, so entries are never drawn out of order.
            if (height <= 0) break; // the page is full
            y += height + ROW_GAP;
        }
    }

    /**
     * Draws one entry — its pictures first, then its text wrapped in what is
     * left of the row, or beneath the pictures when too little is left. Returns
     * the row's height, or 0 when it would not fit in what the page has left —
     * so the caller stops, rather than cutting a line off the bottom edge.
     */
    private int row(GuiGraphics g, Font font, RiderManual.Entry entry, int x, int y, int wrap, int limit) {
        int line = BookText.line(font);
        // A dragon's silhouette is as tall as the art it is cut from.
        int icon = entry.dragon() ? Math.max(ICON, dragonMask().length) : ICON;
        // A dragon entry needs the whole silhouette height here, not just ICON.
        if (y + icon > limit) return 0; // not even the icon fits: stop here
        // For example, a 20 px silhouette makes icon 20, so the 12 px icons sit at y + 4.
        int iy = y + (icon - ICON) / 2; // every icon sits on one centreline

        int rx = x; // the trace across the line: icons and key caps, then the words
        if (!entry.held().isEmpty()) rx = item(g, entry.held(), rx, iy) + GAP;
        if (entry.mouse()) rx = mouse(g, -1, rx, iy) + GAP;
        for (int i = 0; i < entry.keys().size(); i++) {
            // A single-space joiner is not drawn, because GAP already separates the caps. Any
            // other joiner, such as "+", is drawn between each pair of keys.
            if (i > 0 && !entry.join().equals(" ")) {
                rx = word(g, font, Component.literal(entry.join()), rx, iy) + GAP;
            }
            RiderManual.Bound bound = RiderManual.bound(entry.keys().get(i));
            // A bound mouse button is drawn as a mouse, not spelled out.
            rx = (bound.mouseButton() >= 0 ? mouse(g, bound.mouseButton(), rx, iy)
                    : cap(g, font, bound.label(), rx, iy)) + GAP;
        }
        // A press mark is part of the binding: it stays inline.
        Component mark = RiderManual.pressMark(entry.press());
        if (mark != null) rx = word(g, font, mark, rx, iy) + GAP;
        if (!entry.at().isEmpty() || entry.dragon()) {
            rx = word(g, font, Component.translatable("book.bookofdragons.manual.on"), rx, iy) + GAP;
            if (entry.dragon()) {
                // Centres the silhouette in the band. When it is taller than ICON the band is its
                // own height, so the offset is 0.
                rx = dragon(g, rx, y + (icon - dragonMask().length) / 2) + GAP;
            } else {
                rx = item(g, entry.at(), rx, iy) + GAP;
            }
        }

        // The text narrows to what is left of the row — but when that is less
        // than MIN_TEXT, it takes the full width on its own line beneath the
        // pictures instead. Text beside the pictures is centred on them.
        boolean pictured = rx > x;
        int tx = pictured ? rx + GAP : x;
        // For example, a row of pictures that ends 120 px into a 156 px measure leaves 36 px, less
        // than MIN_TEXT, so the text drops beneath the pictures.
        if (x + wrap - tx < MIN_TEXT) tx = x;
        // Text beneath the pictures starts one pixel under the band. Otherwise it is centred on
        // it: a 12 px band and a 9 px line give y + 2.
        int ty = pictured && tx == x ? y + icon + 1 : y + (icon - line) / 2 + 1;
        List<FormattedCharSequence> lines = font.split(BookText.of(Component.translatable(entry.text())), x + wrap - tx);
        // The row is as tall as whichever reaches lower, the pictures or the last line of text.
        int end = Math.max(pictured ? y + icon : y, ty + lines.size() * line);
        if (end > limit) return 0; // the page is full: this entry waits
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), tx, ty + i * line, INK, false);
        }
        return end - y;
    }

    /**
     * The item's own sprite, drawn at three quarters of its native size.
     */
    private static int item(GuiGraphics g, ItemStack stack, int x, int y) {
        // 16 px × 0.75 = 12 px, which is why the advance below is exactly ICON.
        float scale = 0.75f;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
        return x + ICON;
    }

    /**
     * One pixel of ink, its opacity varied by position like a pen's pressure.
     */
    private static void ink(GuiGraphics g, int x, int y, int shade) {
        // 0x4B masks to at most 75, so opacity runs from 180 to 255. The same pixel always gets
        // the same pressure, so the ink does not flicker from frame to frame.
        int pressure = 180 + ((x * 73856093 ^ y * 19349663) >>> 3 & 0x4B);
        g.fill(x, y, x + 1, y + 1, (Math.min(pressure, 0xFF) << 24) | shade);
    }

    private static void across(GuiGraphics g, int x0, int x1, int y, int shade) {
        for (int x = x0; x < x1; x++) ink(g, x, y, shade);
    }

    private static void down(GuiGraphics g, int x, int y0, int y1, int shade) {
        for (int y = y0; y < y1; y++) ink(g, x, y, shade);
    }

    private static void box(GuiGraphics g, int x, int y, int w, int h) {
        // The edges stop one pixel short of each end, so the four corners stay blank and the box
        // looks rounded.
        across(g, x + 1, x + w - 1, y, KEY_INK);
        across(g, x + 1, x + w - 1, y + h - 1, KEY_INK);
        down(g, x, y + 1, y + h - 1, KEY_INK);
        down(g, x + w - 1, y + 1, y + h - 1, KEY_INK);
    }

    /**
     * A key, drawn as an unfilled key cap with its label inside.
     */
    private static int cap(GuiGraphics g, Font font, Component label, int x, int y) {
        Component text = BookText.of(label);
        // Two pixels of padding on each side of the label, which starts at x + 2.
        int width = font.width(text) + 4;
        int height = ICON - 1;
        box(g, x, y, width, height);
        g.drawString(font, text, x + 2, y + (height - BookText.line(font)) / 2 + 1, KEY_INK, false);
        return x + width;
    }

    /**
     * A mouse, drawn as an outline with its buttons: the pressed button is
     * filled in for Left/Right, or its divider darkened for Middle.
     */
    private static int mouse(GuiGraphics g, int button, int x, int y) {
        // In a 7 px body the divider is at x + 3. The left button fills x + 1 to x + 2, the right
        // one x + 4 to x + 5, over rows y + 1 to y + 3.
        int width = 7;
        int height = ICON - 1;
        box(g, x, y, width, height);                       // the outline
        across(g, x + 1, x + width - 1, y + 4, KEY_INK);   // the buttons' lower edge
        down(g, x + width / 2, y + 1, y + 4, KEY_INK);     // the button divider
        if (button == 0) {
            for (int by = y + 1; by < y + 4; by++) across(g, x + 1, x + width / 2, by, KEY_INK);
        }
        if (button == 1) {
            for (int by = y + 1; by < y + 4; by++) across(g, x + width / 2 + 1, x + width - 1, by, KEY_INK);
        }
        // Redraws the divider in INK over the KEY_INK divider drawn above.
        if (button == 2) down(g, x + width / 2, y + 1, y + 4, INK); // the middle button's mark
        return x + width;
    }

    /**
     * The dragon, as the silhouette of the art itself: whatever is opaque in
     * {@code dragon.png} is ink on the page.
     */
    private static int dragon(GuiGraphics g, int x, int y) {
        boolean[][] mask = dragonMask();
        for (int r = 0; r < mask.length; r++) {
            for (int c = 0; c < mask[r].length; c++) {
                if (mask[r][c]) ink(g, x + c, y + r, KEY_INK);
            }
        }
        // An empty mask advances nothing, and the caller still adds its GAP.
        return x + (mask.length == 0 ? 0 : mask[0].length);
    }

    private static boolean[][] dragonMask() {
        if (dragonMask != null) return dragonMask;
        boolean[][] mask = new boolean[0][0];
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(DRAGON);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                mask = new boolean[image.getHeight()][image.getWidth()];
                for (int r = 0; r < image.getHeight(); r++) {
                    for (int c = 0; c < image.getWidth(); c++) {
                        // Only mostly opaque pixels become ink.
                        mask[r][c] = (image.getPixelRGBA(c, r) >>> 24) > 127;
                    }
                }
            } catch (IOException unreadable) {
                mask = new boolean[0][0];
            }
        }
        // Cached even when empty, so a failed load is never repeated.
        dragonMask = mask;
        return mask;
    }

    /**
     * A literal word (a key joiner, the word "on"), in the key ink.
     */
    private static int word(GuiGraphics g, Font font, Component text, int x, int y) {
        Component shown = BookText.of(text);
        // The same vertical centring as a key cap's label, so words and caps share one baseline.
        g.drawString(font, shown, x, y + (ICON - BookText.line(font)) / 2 + 1, KEY_INK, false);
        return x + font.width(shown);
    }
}
