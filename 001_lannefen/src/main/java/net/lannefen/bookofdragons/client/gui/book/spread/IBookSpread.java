package net.lannefen.bookofdragons.client.gui.book.spread;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Contract for one spread (pair of pages) of the Book of Dragons.
 *
 * <p>Implementations own their drawing + interaction.
 */
public interface IBookSpread {

    /**
     * Draws the spread content.
     *
     * @param graphics     GUI graphics context
     * @param font         Font to draw into the spread's text slots
     * @param pageLeftX    Left page's top-left X
     * @param pageTopY     Page's top-left Y
     * @param mouseX       Mouse X in book coordinates
     * @param mouseY       Mouse Y in book coordinates
     * @param partialTick  Partial tick for animations
     */
    void render(GuiGraphics graphics, Font font, int pageLeftX, int pageTopY, int mouseX, int mouseY, float partialTick);

    /**
     * Mouse press in book coordinates. Return true if the spread consumed the click.
     */
    default boolean mouseClicked(double mouseX, double mouseY, int button, int pageLeftX, int pageTopY) {
        // By default nothing is consumed, so a spread with no widgets overrides no input method.
        return false;
    }

    /**
     * Mouse drag in book coordinates (for dragging widgets). Return true if consumed.
     */
    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY, int pageLeftX, int pageTopY) {
        return false;
    }

    /** Mouse release in book coordinates. */
    default void mouseReleased(double mouseX, double mouseY, int button, int pageLeftX, int pageTopY) {
    }

    /** Keyboard press while a widget of this spread has focus. Return true if consumed. */
    default boolean keyPressed(int keyCode, int scanCode, int modifiers, int pageLeftX, int pageTopY) {
        return false;
    }

    /** Typed character while a widget of this spread has focus. Return true if consumed. */
    default boolean charTyped(char codePoint, int modifiers) {
        // There are no coordinates here, because typed text goes to whichever widget holds focus,
        // not to a position.
        return false;
    }

    /**
     * Mouse wheel in book coordinates. Return true if consumed.
     */
    default boolean mouseScrolled(double mouseX, double mouseY, double scroll, int pageLeftX, int pageTopY) {
        // Scroll values are passed through unchanged; any sign or step handling is left to the
        // implementation.
        return false;
    }

    /** The player turned away from this spread — the moment to save whatever it edited. */
    default void left() {
    }
}
