/*
 * Draws the book's index: the title and intro text on the left page and, on the right page, one
 * clickable row per dragon class followed by the album and manual rows, plus an "Aa" button that
 * toggles the readable book font. Every row and button box comes from layout editor slots through
 * sx/sy/ew/eh. classRow, albumRow and manualRow are used by both render and handleMouseClicked, so
 * the click areas always match the drawn rows. Hover highlights and the button's tooltip appear
 * only while the layout editor is off. Clicks reach this class only after the editor has turned
 * them down, and a hit row turns the book to its chapter.
 */
package net.lannefen.bookofdragons.client.gui.book.spread;

import java.util.List;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookManager;
import net.lannefen.bookofdragons.client.gui.book.BookNews;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.client.gui.book.ClassProgress;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.entity.base.dragon.DragonClass;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/**
 * Index spread: left page is intro text; right page lists a row per dragon class plus
 * the "My Dragons" album row and the rider's manual row. Clicking a row jumps to that
 * chapter.
 *
 * <p>Also renders the accessibility button (Aa) at the bottom-left of the LEFT
 * page and toggles the readable book font on click.
 */
public class IndexSpread extends EditableBookSpread {
    /**
     * Class rows stack at this pitch below the RP_CLASSES origin, so the row at index 3 starts 54
     * px below the slot's Y.
     */
    private static final int ROW = 18;
    private static final int ICON = 16;
    private static final ResourceLocation MY_DRAGONS = ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/own_dragons.png");
    private static final ResourceLocation MANUAL = ResourceLocation.fromNamespaceAndPath("minecraft","textures/item/saddle.png");
    /**
     * ARGB with alpha 0x20, a faint white wash laid over the hovered row or button.
     */
    private static final int HOVER = 0x20FFFFFF;

    private static final int ACCESS_SIZE = 16;

    private final BookManager bookManager;

    public IndexSpread(BookManager bookManager) {
        // The first flag on each slot marks right-page slots, which sx shifts by getRpOffset; the
        // four numbers are the default x, y, w, h relative to that page.
        super(new BookLayoutEditor());
        this.bookManager = bookManager;
        layoutEditor.add("LP_INTRO",   "Intro text",            0x4000CC00, 0x00CC00, false, true, 28, 45, 153, 120);
        layoutEditor.add("LP_ACCESS",  "Accessibility button",  0x40CC00CC, 0xCC00CC, false, true, 24, 210, ACCESS_SIZE, ACCESS_SIZE);
        layoutEditor.add("RP_CLASSES", "Classes",               0x400088FF, 0x0066CC, true,  true,  8,  44, 150, 140);
        layoutEditor.add("RP_ALBUM",   "My Dragons",            0x400088FF, 0x0066CC, true,  true,  8, 192, 150, ROW);
        layoutEditor.add("RP_MANUAL",  "Rider's manual",        0x400088FF, 0x0066CC, true,  true,  8, 210, 150, ROW);
        stored("index", layoutEditor);
    }

    @Override
    public void render(GuiGraphics graphics, Font font, int pageLeftX, int pageTopY, int mouseX, int mouseY, float partialTick) {
        int rightX = pageLeftX + getRpOffset();

        drawTitle(graphics, font, false, Component.translatable("book.bookofdragons.title"), true, pageLeftX, pageTopY);

        drawText(graphics, font, "LP_INTRO",
                List.of(Component.translatable("book.bookofdragons.index.intro")),
                0x3F3F3F, pageLeftX, pageTopY);

        drawTitle(graphics, font, true, Component.translatable("book.bookofdragons.index.toc"), true, pageLeftX, pageTopY);

        // Rows are placed by list position, and handleMouseClicked calls present() again and
        // rebuilds the same geometry, so a click on row i maps to the class at index i.
        List<DragonClass> classes = ClassProgress.present();
        for (int i = 0; i < classes.size(); i++) {
            int[] row = classRow(i, pageLeftX, pageTopY);
            DragonClass c = classes.get(i);
            // The 16 px icon is drawn 1 px down, which centers it in the 18 px row.
            ClassProgress.drawIcon(graphics, c, row[0], row[1] + 1, ICON);
            line(graphics, font, row, ClassProgress.name(c), mouseX, mouseY);
            if (BookNews.unread(c)) {
                // onIcon returns three values, placing the unread mark over the class icon; all
                // three go straight to draw.
                int[] mark = BookNews.onIcon(row[0], row[1] + 1, ICON);
                BookNews.draw(graphics, mark[0], mark[1], mark[2]);
            }
        }

        int[] album = albumRow(pageLeftX, pageTopY);
        graphics.blit(MY_DRAGONS, album[0], album[1] + 1, 0, 0, ICON, ICON, ICON, ICON);
        line(graphics, font, album, Component.translatable("book.bookofdragons.chapter.album"), mouseX, mouseY);

        int[] manual = manualRow(pageLeftX, pageTopY);
        graphics.blit(MANUAL, manual[0], manual[1] + 1, 0, 0, ICON, ICON, ICON, ICON);
        line(graphics, font, manual, Component.translatable("book.bookofdragons.chapter.manual"), mouseX, mouseY);

        renderAccessButton(graphics, font, pageLeftX, pageTopY, mouseX, mouseY);
        renderEditorOverlay(graphics, font, pageLeftX, pageTopY, mouseX, mouseY);
    }

    /**
     * The row array is {x, y, w, h}. The hover fill reaches 2 px past each side of the row. The
     * label starts 4 px right of the icon, so a row at x=211 puts its text at x=231, and it sits 5
     * px down inside the 18 px row.
     */
    private void line(GuiGraphics graphics, Font font, int[] row, Component label, int mouseX, int mouseY) {
        if (!BookLayoutEditor.ENABLED
                && BookRenderHelper.isMouseOver(mouseX, mouseY, row[0], row[1], row[2], row[3])) {
            graphics.fill(row[0] - 2, row[1], row[0] + row[2] + 2, row[1] + row[3], HOVER);
        }
        graphics.drawString(font, BookText.of(label), row[0] + ICON + 4, row[1] + 5,
                0x3F3F3F, false);
    }

    /**
     * Only the width has a fallback (150); sy reads the slot's Y directly.
     */
    private int[] classRow(int index, int pageLeftX, int pageTopY) {
        return new int[]{
                sx("RP_CLASSES", pageLeftX),
                sy("RP_CLASSES", pageTopY) + index * ROW,
                ew("RP_CLASSES", 150),
                ROW
        };
    }

    private int[] albumRow(int pageLeftX, int pageTopY) {
        return new int[]{
                sx("RP_ALBUM", pageLeftX),
                sy("RP_ALBUM", pageTopY),
                ew("RP_ALBUM", 150),
                ROW
        };
    }
    private int[] manualRow(int pageLeftX, int pageTopY) {
        return new int[]{
                sx("RP_MANUAL", pageLeftX),
                sy("RP_MANUAL", pageTopY),
                ew("RP_MANUAL", 150),
                ROW
        };
    }

    /**
     * The label is centered horizontally by measuring it, and vertically by assuming an 8 px glyph
     * height: a 16 px button draws the text 4 px below its top. The backing and label are drawn in
     * every case; the tooltip panel is drawn only on hover with the editor off.
     */
    private void renderAccessButton(GuiGraphics graphics, Font font, int pageLeftX, int pageTopY, int mouseX, int mouseY) {
        int x = sx("LP_ACCESS", pageLeftX);
        int y = sy("LP_ACCESS", pageTopY);
        int w = ew("LP_ACCESS", ACCESS_SIZE);
        int h = eh("LP_ACCESS", ACCESS_SIZE);
        drawBacking(graphics, x, y, w, h);
        Component label = BookText.literal("Aa");
        int textX = x + (w - font.width(label)) / 2;
        int textY = y + (h - 8) / 2;
        graphics.drawString(font, label, textX, textY, 0x3F3F3F, false);
        if (!BookLayoutEditor.ENABLED
                && BookRenderHelper.isMouseOver(mouseX, mouseY, x, y, w, h)) {
            graphics.fill(x, y, x + w, y + h, HOVER);
            drawPanel(graphics, font, List.of(Component.translatable("book.bookofdragons.accessibility")),
                    mouseX, mouseY, 160, 0x3F3F3F);
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button, int pageLeftX, int pageTopY) {
        // Only the primary button (0) is handled; any other press stays unconsumed.
        if (button != 0) {
            return false;
        }
        // Hit tests run in order: the accessibility button, then the class rows, then the album
        // and manual rows. The first match decides the result.
        if (BookRenderHelper.isMouseOver(mouseX, mouseY, sx("LP_ACCESS", pageLeftX), sy("LP_ACCESS", pageTopY), ew("LP_ACCESS", ACCESS_SIZE), eh("LP_ACCESS", ACCESS_SIZE))) {
            // The font setting is flipped in the client config, and the UI click sound plays.
            ModClientConfig.setReadableBookFont(!ModClientConfig.isReadableBookFont());
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            return true;
        }
        List<DragonClass> classes = ClassProgress.present();
        for (int i = 0; i < classes.size(); i++) {
            int[] row = classRow(i, pageLeftX, pageTopY);
            if (BookRenderHelper.isMouseOver(mouseX, mouseY, row[0], row[1], row[2], row[3])) {
                return turnTo(bookManager.classStart(classes.get(i)));
            }
        }
        int[] album = albumRow(pageLeftX, pageTopY);
        if (BookRenderHelper.isMouseOver(mouseX, mouseY, album[0], album[1], album[2], album[3])) {
            return turnTo(bookManager.getTamedDragonsChapterIndex());
        }
        int[] manual = manualRow(pageLeftX, pageTopY);
        if (BookRenderHelper.isMouseOver(mouseX, mouseY, manual[0], manual[1], manual[2], manual[3])) {
            return turnTo(bookManager.manualStart());
        }
        return false;
    }

    /**
     * A negative page index from the manager leaves the click unconsumed with no navigation and no
     * sound; any other index navigates and plays the page-turn sound.
     */
    private boolean turnTo(int pageIndex) {
        if (pageIndex < 0) {
            return false;
        }
        bookManager.navigateTo(pageIndex);
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
        return true;
    }
}
