/*
 * Draws the dragon book as a 384×256 panel centred on screen and hands its content to the current
 * spread of a per-screen BookManager, adding class tabs, page-turn arrows, a back-to-index button
 * and a short-lived name notice. Input goes first to the layout editor overlays when the editor is
 * enabled, then to tabs, the index button and the arrows, then to the current spread, and finally
 * to the base Screen. Opening the screen initialises the manager and asks the server for the tamed
 * list. Each frame then polls the manager for rebuilds and opens the target dragon's pages once
 * the list holds it. Closing the screen notifies the current spread and saves every notes pad.
 */
package net.lannefen.bookofdragons.client.gui.book;

import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.RequestTamedDragonsMessage;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

public class BookOfDragonsScreen extends Screen {

    /**
     * The book origin is recomputed from these in every handler as (screen - book) / 2, so a
     * 480-wide screen puts x at 48.
     */
    public static final int BOOK_WIDTH = 384;
    public static final int BOOK_HEIGHT = 256;

    // Flechas de pasar página (posición relativa a la esquina del libro).
    private static final int ARROW_LEFT_X_OFFSET  = 19;
    /**
     * Fallback offsets used only when the editor has no slot of that name; they equal the
     * rectangles registered in the static block below.
     */
    private static final int ARROW_LEFT_Y_OFFSET  = 205;
    private static final int ARROW_RIGHT_X_OFFSET = 335;
    private static final int ARROW_RIGHT_Y_OFFSET = 203;

    /**
     * Static and shared by every instance of the screen, so positions moved in the editor survive
     * reopening the book.
     */
    private static final BookLayoutEditor ARROW_EDITOR = new BookLayoutEditor();

    // Momento en que apareció el nombre bajo la mano, para ocultarlo a los 2 s.
    private long handShownAt;

    static {
        // Each slot gets an id, a label, two colours, two flags and an x, y, width, height
        // rectangle; both arrows are 29×28 at the same offsets as the constants.
        ARROW_EDITOR.add("ARROW_LEFT",  "Left arrow",       0x4000FFFF, 0x0000FFFF,
               false, false, 19, 205, 29, 28);
        ARROW_EDITOR.add("ARROW_RIGHT", "Right arrow",      0x40FFFF00, 0x00FFFF00,
               false, false, 335, 203, 29, 28);
        // Puntito del separador que vuelve al índice.
        ARROW_EDITOR.add("INDEX",       "Back to contents", 0x40FF00FF, 0x00FF00FF,
               false, false, 182, 2, 20, 20);
        // Attached only after all three slots exist, so the store sees the full set under the
        // "arrows" key.
        BookLayoutStore.attach("arrows", ARROW_EDITOR);
    }

    /**
     * A fresh manager per screen; its init starts at spread 0 when it has no spreads yet, so each
     * newly opened book starts on the index.
     */
    private final BookManager bookManager = new BookManager();
    private final BookTabs tabs = new BookTabs();

    public BookOfDragonsScreen() {
        super(Component.translatable("book.bookofdragons.title"));
    }

    /**
     * The UUID is only stored here; render opens the dragon's block later, because the tamed list
     * may not have arrived yet.
     */
    public BookOfDragonsScreen(UUID targetDragonUUID) {
        this();
        this.targetDragon = targetDragonUUID;
    }

    /** The dragon the book was used on; its page opens once the tamed list holds it. */
    private UUID targetDragon;

    /**
     * Screen.init also runs on resize; by then the manager has spreads, so it rebuilds and keeps
     * the current spread by its key instead of resetting to 0.
     */
    @Override
    protected void init() {
        super.init();
        bookManager.init();
        BookDepth.reset();
        // Pide al servidor la lista actual de dragones domados.
        ControlNetwork.sendToServer(new RequestTamedDragonsMessage());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.renderTransparentBackground(graphics);
        int x = (this.width - BOOK_WIDTH) / 2;
        int y = (this.height - BOOK_HEIGHT) / 2;

        // Reconstruir el libro si el registro de dragones cambió.
        bookManager.refresh();
        // Checked every frame until the server's tamed list contains the dragon; after one
        // openDragon call the field is cleared, so the jump happens only once.
        if (targetDragon != null && ClientDragonRegistry.getDragons().stream()
                .anyMatch(r -> r.uuid().equals(targetDragon))) {
            bookManager.openDragon(targetDragon);
            targetDragon = null;
        }

        // Draw order matters: background, then tabs, spread, arrows and index button, then the tab
        // tooltip last so that it sits above the page.
        BookRenderHelper.renderBookBackground(graphics, x, y);

        tabs.render(graphics, bookManager.tabs(), bookManager.getCurrentIndex(),
                x, y, mouseX, mouseY);

        bookManager.getCurrent().render(graphics, this.font, x, y, mouseX, mouseY, partialTicks);

        renderPageTurnArrows(graphics, x, y, mouseX, mouseY);

        renderIndexButton(graphics, x, y, mouseX, mouseY);

        renderHandName(graphics, x, y);

        tabs.renderTooltip(graphics, this.font, mouseX, mouseY);

        // Editor overlays come after all book content so their rectangles stay visible over the
        // spread.
        if (BookLayoutEditor.ENABLED) {
            ARROW_EDITOR.renderOverlay(graphics, this.font, x, y, 0, mouseX, mouseY);
            BookTabs.EDITOR.renderOverlay(graphics, this.font, x, y, 0, mouseX, mouseY, BookTabs::shows);
        }

        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTicks);
        }
    }

    // Milisegundos que el nombre sigue bajo la mano antes de ocultarse.
    private static final long NAME_NOTICE_MS = 2000L;

    /** El nombre aparece centrado bajo la mano al cambiarlo y se apaga a los 2 s. */
    private void renderHandName(GuiGraphics g, int x, int y) {
        // The name is visible while no more than 2000 ms have passed since Ctrl+F stamped
        // handShownAt.
        if (Util.getMillis() - handShownAt > NAME_NOTICE_MS) return;
        g.drawCenteredString(this.font, BookText.name(),
                x + BOOK_WIDTH / 2, y + BOOK_HEIGHT + 4, 0xFFFFFF);
    }

    private void renderIndexButton(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // Spread 0 is the index itself, so the button is neither drawn nor clickable there.
        if (bookManager.getCurrentIndex() == 0) return;

        int ix = x + ARROW_EDITOR.getX("INDEX");
        int iy = y + ARROW_EDITOR.getY("INDEX");

        // Puntito del separador que vuelve al índice.
        BookRenderHelper.renderIndexArrow(graphics, ix, iy);

        // With the editor on, the highlight and tooltip are suppressed so they don't cover the
        // slot being edited.
        if (!BookLayoutEditor.ENABLED && overIndexButton(x, y, mouseX, mouseY)) {
            graphics.fill(ix, iy,
                    ix + ARROW_EDITOR.getW("INDEX"), iy + ARROW_EDITOR.getH("INDEX"),
                    0x30FFFFFF);
            BookRenderHelper.drawPanel(graphics, this.font,
                    List.of(Component.translatable("book.bookofdragons.index.toc")),
                    mouseX, mouseY, 160, 0x3F3F3F);
        }
    }

    /**
     * Shared by render and mouseClicked so the drawn hover area and the clickable area match,
     * including the spread-0 exclusion.
     */
    private boolean overIndexButton(int x, int y, double mouseX, double mouseY) {
        return bookManager.getCurrentIndex() != 0 && BookRenderHelper.isMouseOver(mouseX, mouseY,
                x + ARROW_EDITOR.getX("INDEX"), y + ARROW_EDITOR.getY("INDEX"),
                ARROW_EDITOR.getW("INDEX"), ARROW_EDITOR.getH("INDEX"));
    }

    /**
     * Each arrow is drawn only when navigation in that direction is possible, so the left one is
     * hidden on the first spread and the right one on the last.
     */
    private void renderPageTurnArrows(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int lax = x + arrowX("ARROW_LEFT", ARROW_LEFT_X_OFFSET);
        int rax = x + arrowX("ARROW_RIGHT", ARROW_RIGHT_X_OFFSET);
        int lay = y + arrowY("ARROW_LEFT", ARROW_LEFT_Y_OFFSET);
        int ray = y + arrowY("ARROW_RIGHT", ARROW_RIGHT_Y_OFFSET);

        if (bookManager.canGoPrev()) {
            boolean hovered = BookRenderHelper.isMouseOver(mouseX, mouseY, lax, lay, BookRenderHelper.PAGETURN_LARGE_W, BookRenderHelper.PAGETURN_LARGE_H);
            BookRenderHelper.renderPageTurnLarge(graphics, lax, lay, true, hovered);
        }
        if (bookManager.canGoNext()) {
            boolean hovered = BookRenderHelper.isMouseOver(mouseX, mouseY, rax, ray, BookRenderHelper.PAGETURN_LARGE_W, BookRenderHelper.PAGETURN_LARGE_H);
            BookRenderHelper.renderPageTurnLarge(graphics, rax, ray, false, hovered);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = (this.width - BOOK_WIDTH) / 2;
        int y = (this.height - BOOK_HEIGHT) / 2;

        // Editor slots take the click before anything else, so dragging a slot never also turns a
        // page.
        if (BookLayoutEditor.ENABLED
                && (ARROW_EDITOR.mouseClicked(mouseX, mouseY, button, x, y, 0)
                    || BookTabs.EDITOR.mouseClicked(mouseX, mouseY, button, x, y, 0, BookTabs::shows))) {
            return true;
        }

        // Pestañas de clase laterales (saltan al primer spread de la clase).
        if (button == 0 && !BookLayoutEditor.ENABLED) {
            // Returns the start spread of the clicked class tab, or a negative value when no tab
            // was hit.
            int target = tabs.clicked(bookManager.tabs(), bookManager.getCurrentIndex(),
                    x, y, mouseX, mouseY);
            if (target >= 0) { bookManager.navigateTo(target); return true; }

            if (overIndexButton(x, y, mouseX, mouseY)) {
                bookManager.navigateTo(0);
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
                return true;
            }
        }

        // Unlike tabs and the index button, the arrows still react while the editor is on, as long
        // as no editor slot took the click.
        if (button == 0) {
            int lax = x + arrowX("ARROW_LEFT", ARROW_LEFT_X_OFFSET);
            int rax = x + arrowX("ARROW_RIGHT", ARROW_RIGHT_X_OFFSET);
            int lay = y + arrowY("ARROW_LEFT", ARROW_LEFT_Y_OFFSET);
            int ray = y + arrowY("ARROW_RIGHT", ARROW_RIGHT_Y_OFFSET);
            if (bookManager.canGoPrev() && BookRenderHelper.isMouseOver(mouseX, mouseY, lax, lay, BookRenderHelper.PAGETURN_LARGE_W, BookRenderHelper.PAGETURN_LARGE_H)) {
                bookManager.prev();
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
                return true;
            }
            if (bookManager.canGoNext() && BookRenderHelper.isMouseOver(mouseX, mouseY, rax, ray, BookRenderHelper.PAGETURN_LARGE_W, BookRenderHelper.PAGETURN_LARGE_H)) {
                bookManager.next();
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
                return true;
            }
        }

        // The spread receives the same book origin, recomputed inline, so its hit tests share the
        // screen's coordinates.
        if (bookManager.getCurrent().mouseClicked(mouseX, mouseY, button,
                (this.width - BOOK_WIDTH) / 2, (this.height - BOOK_HEIGHT) / 2)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        int x = (this.width - BOOK_WIDTH) / 2;
        int y = (this.height - BOOK_HEIGHT) / 2;
        // Dragging follows the same priority as clicks: editor slots first, then the current
        // spread.
        if (BookLayoutEditor.ENABLED
                && (ARROW_EDITOR.mouseDragged(mouseX, mouseY, x, y, 0)
                    || BookTabs.EDITOR.mouseDragged(mouseX, mouseY, x, y, 0))) {
            return true;
        }
        if (bookManager.getCurrent().mouseDragged(mouseX, mouseY, button, dragX, dragY, x, y)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Editors release their drag state whenever enabled, and the spread is always told of the
        // release, whatever super returns.
        if (BookLayoutEditor.ENABLED) {
            ARROW_EDITOR.mouseReleased();
            BookTabs.EDITOR.mouseReleased();
        }
        int x = (this.width - BOOK_WIDTH) / 2;
        int y = (this.height - BOOK_HEIGHT) / 2;
        bookManager.getCurrent().mouseReleased(mouseX, mouseY, button, x, y);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Both Ctrl shortcuts are checked before the spread sees the key, so a spread with a focused
     * text field cannot swallow them.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Ctrl+L conmuta el editor de capas (solo si la disposición es editable).
        if (keyCode == GLFW.GLFW_KEY_L && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0
                && BookLayoutStore.editable()) {
            BookLayoutEditor.ENABLED = !BookLayoutEditor.ENABLED;
            return true;
        }
        // Ctrl+F cambia el nombre bajo la mano y lo muestra unos segundos.
        if (keyCode == GLFW.GLFW_KEY_F && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0
                && BookLayoutStore.editable()) {
            // Cycles the name and stamps the time that renderHandName compares against.
            BookText.cycle();
            handShownAt = Util.getMillis();
            return true;
        }
        int x = (this.width - BOOK_WIDTH) / 2;
        int y = (this.height - BOOK_HEIGHT) / 2;
        // The spread gets keys before the P dump, so a spread that consumes P (for example while
        // typing) prevents the dump.
        if (bookManager.getCurrent().keyPressed(keyCode, scanCode, modifiers, x, y)) return true;
        // Con el editor activo, P vuelca la disposición de todas las capas.
        if (BookLayoutEditor.ENABLED && keyCode == GLFW.GLFW_KEY_P) {
            ARROW_EDITOR.dump();
            BookTabs.EDITOR.dump();
            // Los spreads editables exponen su propio editor.
            bookManager.dumpAllEditors();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (bookManager.getCurrent().charTyped(codePoint, modifiers)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrolled(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Scrolling over an editor window is consumed there; the arrow editor accepts every slot while
     * tabs filter through BookTabs::shows.
     */
    private boolean scrolled(double mouseX, double mouseY, double scrollY) {
        int x = (this.width - BOOK_WIDTH) / 2;
        int y = (this.height - BOOK_HEIGHT) / 2;

        // Sobre una ventana del editor la rueda la consume esta y no la spread actual.
        if (BookLayoutEditor.ENABLED
                && (ARROW_EDITOR.mouseScrolled(mouseX, mouseY, scrollY, x, y, 0, s -> true)
                    || BookTabs.EDITOR.mouseScrolled(mouseX, mouseY, scrollY, x, y, 0, BookTabs::shows))) {
            return true;
        }

        return bookManager.getCurrent().mouseScrolled(mouseX, mouseY, scrollY, x, y);
    }

    /**
     * left() runs before saveAll, which unfocuses each species and dragon pad and then saves it.
     */
    @Override
    public void removed() {
        // Cualquier cierre del libro avisa a la spread actual y guarda las notas.
        bookManager.getCurrent().left();
        bookManager.saveAll();
        super.removed();
    }

    /**
     * Returning false keeps the game running while the book is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Posición guardada en el editor para la ranura, o {@code base} si no existe. */
    private static int arrowX(String slot, int base) {
        return ARROW_EDITOR.get(slot) != null ? ARROW_EDITOR.getX(slot) : base;
    }

    private static int arrowY(String slot, int base) {
        return ARROW_EDITOR.get(slot) != null ? ARROW_EDITOR.getY(slot) : base;
    }
}
