/*
 * Lets the player move three HUD elements with the mouse. Each frame, every element's box comes
 * from its settled place in the client config, except the one being dragged, whose box follows the
 * drag corner kept inside the screen. The element is then drawn with its real content inside a
 * thin outline. A left click grabs the topmost element under the cursor and notes the grab offset,
 * dragging moves the corner, and releasing hands the final box to that element's place and ends
 * the drag. Defaults resets all three places, and Done returns to the parent screen.
 */
package net.lannefen.bookofdragons.client.gui.hud;

import java.util.List;

import net.lannefen.bookofdragons.client.gui.qte.BuckingQteSkin;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.network.message.PinnedPlacesMessage;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The arranger: drag the pinned panel, the bucking frame and the book strip, and they are kept where you drop them.
 *
 * <p>Everything here is <b>drawn the way it really is</b>, so the player is arranging what they will get rather than
 * labels standing for it. With nothing pinned, the pinned panel shows sample rows.
 */
public class HudPlacesScreen extends Screen {

    /**
     * Half-transparent white in ARGB form, used for the outline drawn around each element.
     */
    private static final int FRAME = 0x80FFFFFF;

    private static final Component STRIP_SAMPLE = Component.translatable("bookofdragons.config.hud.strip_sample");

    private final Screen parent;
    /**
     * Declaration order matters: elements are drawn in this order, and clicks test them in reverse
     * so the one on top wins.
     */
    private enum Element {
        PINNED, BUCKING, STRIP;

        /**
         * Maps each element to its place object in the shared client config singleton, which is
         * the same object the HUD code reads its position from.
         */
        ModClientConfig.HudPlace place() {
            ModClientConfig config = ModClientConfig.INSTANCE;
            return switch (this) {
                case PINNED -> config.pinnedHud;
                case BUCKING -> config.buckingHud;
                case STRIP -> config.stripHud;
            };
        }
    }

    /**
     * Null when nothing is being dragged; the grab offset and the drag corner only mean something
     * while it is set.
     */
    private Element dragged;
    private double grabX;
    private double grabY;
    private int dragX;
    private int dragY;

    public HudPlacesScreen(Screen parent) {
        super(Component.translatable("bookofdragons.config.hud.move"));
        this.parent = parent;
    }

    /**
     * Falls back to sample rows when nothing is pinned, so the panel still has a size and content
     * to arrange.
     */
    private static List<PinnedPlacesMessage.Place> rows() {
        List<PinnedPlacesMessage.Place> pinned = PinnedHud.places();
        return pinned.isEmpty() ? PinnedHud.samples() : pinned;
    }

    @Override
    protected void init() {
        int y = this.height - 27;
        // Nothing is stored here; because box() rereads each settled place on every frame, the
        // elements jump to their reset positions on the next render.
        addRenderableWidget(Button.builder(Component.translatable("bookofdragons.config.defaults"), button -> {
            for (Element element : Element.values()) {
                element.place().reset();
            }
        }).bounds(width / 2 - 105, y, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 + 5, y, 100, 20).build());
    }

    /** Where this element sits right now — its settled place, or the drag. */
    private int[] box(Element element) {
        int[] box = switch (element) {
            case PINNED -> PinnedHud.box(width, height, rows().size());
            case BUCKING -> BuckingQteSkin.frameBox(width, height);
            case STRIP -> BookStrip.sampleBox(font, STRIP_SAMPLE, width, height);
        };
        // The drag corner is clamped so the whole box stays on screen; with a width of 320 and a
        // box 112 wide, dragX 300 becomes 208 and dragX -5 becomes 0.
        if (element == dragged) {
            box[0] = Math.max(0, Math.min(width - box[2], dragX));
            box[1] = Math.max(0, Math.min(height - box[3], dragY));
        }
        return box;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The elements are drawn after super.render, so they appear over the background and the
        // buttons.
        super.render(graphics, mouseX, mouseY, partialTick);
        drawElements(graphics, partialTick);
    }

    private void drawElements(GuiGraphics graphics, float partialTick) {
        graphics.drawCenteredString(font, this.title, this.width / 2, 12, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.translatable("bookofdragons.config.pinned.drag"), this.width / 2, 26, 0xA0A0A0);
        for (Element element : Element.values()) {
            int[] box = box(element);
            // A hairline around each element shows what can be dragged.
            graphics.renderOutline(box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4, FRAME);
            switch (element) {
                case PINNED -> PinnedHud.draw(graphics, font, box[0], box[1], rows(), partialTick);
                case BUCKING -> BuckingQteSkin.drawFrame(graphics, box[0], box[1]);
                case STRIP -> BookStrip.drawSample(graphics, font, STRIP_SAMPLE, box[0], box[1], width, height);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The buttons get the click first, so clicking Defaults or Done never starts a drag.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        // The last element is drawn on top, so it is grabbed first.
        Element[] elements = Element.values();
        for (int i = elements.length - 1; i >= 0; i--) {
            int[] box = box(elements[i]);
            // The test is half-open: a box at x 10 with width 112 covers mouse x from 10 up to,
            // but not including, 122.
            if (mouseX >= box[0] && mouseX < box[0] + box[2] && mouseY >= box[1] && mouseY < box[1] + box[3]) {
                dragged = elements[i];
                grabX = mouseX - box[0];
                grabY = mouseY - box[1];
                // The corner starts at the current spot, so a click with no movement drops the
                // element back where it was.
                dragX = box[0];
                dragY = box[1];
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragged == null) {
            // With no element grabbed, dragging falls through to the default handling.
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        // Where the dragged element's corner would go, keeping the spot it was grabbed at under the mouse.
        this.dragX = (int) Math.round(mouseX - grabX);
        this.dragY = (int) Math.round(mouseY - grabY);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (dragged == null) {
            return super.mouseReleased(mouseX, mouseY, button);
        }
        // The box is read again so that the clamped corner is what gets dropped, not the raw mouse
        // position.
        int[] box = box(dragged);
        dragged.place().drop(width, height, box[0], box[1], box[2], box[3]);
        // Clearing the drag makes box() return the settled place from then on.
        dragged = null;
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing to the game.
        minecraft.setScreen(parent);
    }
}
