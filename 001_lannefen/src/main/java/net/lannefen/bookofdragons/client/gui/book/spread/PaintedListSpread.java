package net.lannefen.bookofdragons.client.gui.book.spread;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.client.gui.book.BookCompass;
import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonPages;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonRegistry;
import net.lannefen.bookofdragons.client.gui.book.ClientPaintedDragons;
import net.lannefen.bookofdragons.client.gui.book.ClientPins;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.PaintedDragonsMessage;
import net.lannefen.bookofdragons.network.message.RemovePaintedMessage;
import net.lannefen.bookofdragons.network.message.SyncTamedDragonsMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/// The Painted Dragons chapter: painted dragons the player doesn't own, five rows a
/// page, each with a compass pointing toward the dragon.
///
/// The left and the right page form one list. Rows whose paint is still on come first,
/// newest first within each group. Right-clicking a row opens a small prompt where you
/// clicked, asking whether to remove it; removing tells the server ([ControlNetwork]).
/// Clicking a row's pin pins or unpins that dragon.

public class PaintedListSpread extends EditableBookSpread {

    /**
     * A spread shows PER_PAGE rows on each page, so PER_SPREAD must stay twice PER_PAGE. For
     * example, spread 1 shows rows 10–14 on the left and 15–19 on the right.
     */
    public static final int PER_PAGE = 5;
    public static final int PER_SPREAD = 10;

    private static final int INK = 0x3F3F3F;
    private static final int FADED = 0x8A7A62;
    private static final int ICON = 32;
    private static final int SPLAT = 22;
    private static final int SPLAT_LEFT = 2;
    private static final int STRIP_GROW = 2;
    private static final ResourceLocation SPLAT_TEXTURE = ResourceLocation.fromNamespaceAndPath("bookofdragons",
        "textures/gui/book/paint_splat.png");
    /**
     * Thresholds on the fraction of paint time left: above 0.6 reads as fresh, above 0.25 as
     * fading, and anything lower as thin.
     */
    private static final float FRESH = 0.6F;
    private static final float FADING = 0.25F;
    /**
     * One in-game day in ticks, used to turn tick spans into day counts.
     */
    private static final long TICKS_A_DAY = 24000L;

    private static final BookLayoutEditor EDITOR = new BookLayoutEditor();
    static {
        EDITOR.add("LP_LIST", "Painted (left)", 0x40CC66, false, 24, 40, 156, 165, 1);
        EDITOR.add("RP_LIST", "Painted (right)", 0x40CC66, true, 2, 14, 156, 165, 1);
        stored("painted", EDITOR);
    }

    private final int spreadIndex;

    /// Where the mouse rested this frame, so a right-click knows what it landed on.
    private PaintedDragonsMessage.Row hovered;
    private UUID hoveredPin;
    /// The dragon the remove prompt is open for, and the spot it was asked at.
    private UUID removing;
    private int askX, askY;
    private int[] yes, no;

    public PaintedListSpread(int spreadIndex) {
        super(EDITOR);
        this.spreadIndex = spreadIndex;
    }

    /// The rows to show: painted dragons with owned dragons left off the list, paint
    /// still on first, then newest first.
    public static List<PaintedDragonsMessage.Row> rows() {
        List<PaintedDragonsMessage.Row> rows = new ArrayList<>();
        for (PaintedDragonsMessage.Row row : ClientPaintedDragons.rows()) if (!owned(row)) rows.add(row);
        // false sorts before true, so rows with paint still on come first. Within each group, a
        // later paintedAt comes first.
        rows.sort(java.util.Comparator
            .comparing((PaintedDragonsMessage.Row row) -> !row.on())
            .thenComparing(java.util.Comparator.comparingLong(PaintedDragonsMessage.Row::paintedAt).reversed()));
        return rows;
    }

    private static boolean owned(PaintedDragonsMessage.Row row) {
        // A linear scan of the tamed-dragon registry, run once per painted row every time rows()
        // is called.
        for (SyncTamedDragonsMessage.TamedDragonRecord dragon : ClientDragonRegistry.getDragons())
            if (dragon.uuid().equals(row.dragon())) return true;
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, Font font, int leftX, int topY, int mouseX, int mouseY, float partialTick) {
        ClientPaintedDragons.ask();

        if (spreadIndex == 0) drawTitle(graphics, font, false,
            Component.translatable("book.bookofdragons.chapter.painted"), true, leftX, topY);

        List<PaintedDragonsMessage.Row> rows = rows();
        // Cleared every frame and set again by page(), so clicks act on what was under the mouse
        // in the last drawn frame.
        hovered = null;
        hoveredPin = null;
        // The first row index this spread shows. The right page continues straight after the left
        // one.
        int first = spreadIndex * PER_SPREAD;
        page(graphics, font, "LP_LIST", rows, first, leftX, topY, mouseX, mouseY, partialTick);
        page(graphics, font, "RP_LIST", rows, first + PER_PAGE, leftX, topY, mouseX, mouseY, partialTick);

        if (spreadIndex == 0 && rows.isEmpty())
            drawText(graphics, font, "LP_LIST", List.of(
                Component.translatable("book.bookofdragons.painted.empty")), INK, leftX, topY);

        renderEditorOverlay(graphics, font, leftX, topY, mouseX, mouseY);
        // While editing the layout, no prompt, pin hint or card is drawn.
        if (BookLayoutEditor.ENABLED) return;

        // The open prompt takes precedence over the pin hint, and the pin hint over the row card.
        if (removing != null) renderRemove(graphics, font, mouseX, mouseY);
        else if (hoveredPin != null)
            BookRenderHelper.drawHint(graphics, font, List.of(Component.translatable(
                    ClientPins.pinned(hoveredPin) ? "book.bookofdragons.unpin" : "book.bookofdragons.pin")),
                mouseX, mouseY, 170, INK);
        else if (hovered != null) drawPanel(graphics, font, card(hovered, partialTick), mouseX, mouseY, 170, INK);
    }

    private void page(GuiGraphics graphics, Font font, String list, List<PaintedDragonsMessage.Row> rows,
                      int first, int leftX, int topY, int mouseX, int mouseY, float partialTick) {
        // Stops at PER_PAGE rows or at the end of the list, so a page past the end draws nothing.
        for (int i = 0; i < PER_PAGE && first + i < rows.size(); i++) {
            PaintedDragonsMessage.Row row = rows.get(first + i);
            int[] r = row(list, i, leftX, topY);
            boolean over = !BookLayoutEditor.ENABLED
                && BookRenderHelper.isMouseOver(mouseX, mouseY, r[0], r[1], r[2], r[3]);
            if (over) hovered = row;

            // A hovered row and its contents shift one pixel up and left.
            int lift = over ? 1 : 0;
            DragonListSpread.drawRowStrip(graphics, r, ICON, lift, STRIP_GROW);
            int x = r[0] - lift;
            int cy = r[1] + r[3] / 2 - lift;

            splat(graphics, row, x + 5 - SPLAT_LEFT, cy - SPLAT / 2);
            // The breed's head over the paint splat, when the breed is known.
            DragonType type = type(row);
            if (type != null)
                graphics.blit(DragonListSpread.head(type), x + 8, cy - 8, 16, 16,
                    0, 0, 64, 64, 64, 64);

            int ink = row.on() ? INK : FADED;
            int textX = x + ICON + ICON / 8;
            // With the default 156-wide box and no lift, the compass sits 126 pixels in from the
            // row's left edge.
            int compassX = r[0] + r[2] - ICON + 6 - ICON / 8 - lift;
            // The pin sits between the label and the compass.
            int pinX = compassX - ClientPins.SIZE - 3;
            int pinY = cy - 4;
            // The pin only counts as hovered inside a hovered row. Its hit box is 10 by 10,
            // starting one pixel above and left of the pin.
            boolean overPin = over && BookRenderHelper.isMouseOver(mouseX, mouseY,
                pinX - 1, pinY - 1, 10, 10);
            if (overPin) hoveredPin = row.dragon();
            ClientPins.draw(graphics, pinX, pinY, ClientPins.pinned(row.dragon()), overPin);
            // The label column ends 3 pixels before the pin. With the defaults: text at +36, pin
            // at +115, width 76.
            int textW = pinX - textX - 3;
            // The breed's name, or the raw species when the breed is unknown here.
            Component name = type == null ? Component.literal(row.species())
                : Component.translatable(type.getEntityType().getDescriptionId());
            graphics.drawString(font, fit(font, name.getString(), textW), textX, cy - font.lineHeight, ink, false);
            graphics.drawString(font, fit(font, state(row).getString(), textW), textX, cy + 1, FADED, false);

            Vec3 target = target(row, partialTick);
            BookCompass.drawNeedle(graphics, compassX, cy - 13, 26, target, partialTick, ink, FADED);
        }
    }

    private int[] row(String list, int index, int leftX, int topY) {
        // Row height is the box height split five ways; the default 165 gives 33. Integer division
        // drops any remainder at the bottom.
        int h = eh(list, 165) / PER_PAGE;
        return new int[]{sx(list, leftX), sy(list, topY) + index * h, ew(list, 156), h};
    }

    private static void splat(GuiGraphics graphics, PaintedDragonsMessage.Row row, int x, int y) {
        int rgb = row.rgb();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour tints the splat with the paint's RGB. Paint that has worn off is drawn
        // at 0.45 alpha.
        RenderSystem.setShaderColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
            (rgb & 0xFF) / 255f, row.on() ? 1f : 0.45f);
        graphics.blit(SPLAT_TEXTURE, x, y, 0, 0, SPLAT, SPLAT, SPLAT, SPLAT);
        // Resets to opaque white so later draws on the page aren't tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /// Clips a line to its column width, so a long name can never walk off the page over
    /// the book's margin.
    private static Component fit(Font font, String text, int width) {
        Component line = BookText.literal(text);
        // Removes one character at a time and appends ".". It stops at one character, so a very
        // narrow column can still overflow.
        while (font.width(line) > width && text.length() > 1) {
            text = text.substring(0, text.length() - 1);
            line = BookText.literal(text + ".");
        }
        return line;
    }

    private static DragonType type(PaintedDragonsMessage.Row row) {
        try {
            // A species name that isn't a DragonType constant yields null. Callers then show the
            // raw species string.
            return DragonType.valueOf(row.species());
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /// Where the dragon is: its body while it is loaded here, its last reported position
    /// while it is in the player's dimension, or null (another world).
    private static Vec3 target(PaintedDragonsMessage.Row row, float partialTick) {
        // The loaded body is used only while the paint is on. Otherwise the row's stored position
        // is used.
        DragonBase body = row.on() ? ClientDragonPages.loaded(row.dragon()) : null;
        if (body != null) return body.getPosition(partialTick);

        Minecraft mc = Minecraft.getInstance();
        boolean here = mc.player != null
            && row.dimension().equals(mc.player.level().dimension().location().toString());
        return here ? new Vec3(row.x(), row.y(), row.z()) : null;
    }

    /// How fresh the paint on it is, and how far away it is, in one line.
    private static Component state(PaintedDragonsMessage.Row row) {
        Component paint;
        if (!row.on()) {
            paint = Component.translatable("book.bookofdragons.painted.ended." + row.ended());
        } else {
            long now = ClientPaintedDragons.serverNow();
            // The fraction of paint time still left. For example, painted at 0, until 48000, now
            // 12000 gives 0.75, which is fresh. An until not after paintedAt counts as 0 (thin)
            // rather than dividing by zero or a negative span. Past until, the fraction goes
            // negative and reads thin.
            float left = row.until() <= row.paintedAt() ? 0f
                : (float) (row.until() - now) / (float) (row.until() - row.paintedAt());
            paint = Component.translatable(left > FRESH ? "book.bookofdragons.painted.fresh"
                : left > FADING ? "book.bookofdragons.painted.fading" : "book.bookofdragons.painted.thin");
        }
        Component where = whereWord(row);
        return where == null ? paint
            : Component.translatable("book.bookofdragons.painted.state", paint, where);
    }

    private static Component whereWord(PaintedDragonsMessage.Row row) {
        Vec3 at = target(row, 1f);
        // When distance gives null, no location word is added.
        String word = at == null ? "other_world" : BookCompass.distance(at);
        return word == null ? null : Component.translatable("book.bookofdragons.dragon.where." + word);
    }

    /// The card floating beside a row: the breed, the paint and its age, the time left or
    /// how it ended, and the direction and distance to the dragon.
    private static List<Component> card(PaintedDragonsMessage.Row row, float partialTick) {
        List<Component> text = new ArrayList<>();
        DragonType type = type(row);
        text.add(type == null ? Component.literal(row.species())
            : Component.translatable(type.getEntityType().getDescriptionId()));
        text.add(Component.translatable(row.glow()
            ? "book.bookofdragons.painted.glow_paint" : "book.bookofdragons.painted.paint")
            .withStyle(style -> style.withColor(row.rgb())));
        long now = ClientPaintedDragons.serverNow();
        text.add(Component.translatable("book.bookofdragons.painted.painted_ago", days(now - row.paintedAt())));

        text.add(row.on()
            ? Component.translatable("book.bookofdragons.painted.left", days(Math.max(0, row.until() - now)))
            : Component.translatable("book.bookofdragons.painted.ended." + row.ended()));

        Vec3 target = target(row, partialTick);
        String toward = target == null ? null : BookCompass.point(target);
        if (toward != null) text.add(Component.translatable("book.bookofdragons.dragon.where.toward",
            Component.translatable("book.bookofdragons.dragon.where.dir." + toward)));
        Component where = whereWord(row);
        if (where != null) text.add(where);
        return text;
    }

    private static Component days(long ticks) {
        // Spans under half a day read as "under a day". Longer spans round to the nearest day:
        // 30000 ticks gives 1, 36000 gives 2.
        if (ticks < TICKS_A_DAY / 2) return Component.translatable("book.bookofdragons.painted.under_day");
        long days = Math.max(1, Math.round((double) ticks / TICKS_A_DAY));
        return days == 1 ? Component.translatable("book.bookofdragons.painted.day")
            : Component.translatable("book.bookofdragons.painted.days", days);
    }

    /// The remove prompt, drawn last over the pages at the spot that was right-clicked.
    private void renderRemove(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        Component yesText = BookText.of(Component.translatable("book.bookofdragons.painted.remove.yes"));
        Component noText = BookText.of(Component.translatable("book.bookofdragons.painted.remove.no"));
        // Two blank lines reserve room for the buttons, which are placed from the drawn
        // panel.
        int[] panel = BookRenderHelper.drawHint(graphics, font, List.of(
            Component.translatable("book.bookofdragons.painted.remove"),
            Component.literal(" "), Component.literal(" ")), askX, askY, 170, INK);
        // With no panel drawn, the answer boxes keep their last values. After a fresh right-click
        // they are null, so any click just closes the prompt.
        if (panel == null) return;
        int bottom = panel[1] + panel[3] - BookRenderHelper.PANEL_PAD;
        int rowY = bottom - font.lineHeight;
        int left = panel[0] + BookRenderHelper.PANEL_PAD;
        int right = panel[0] + panel[2] - BookRenderHelper.PANEL_PAD;
        // Each answer box pads its text by 2 pixels. "Yes" is flush with the panel's left inset,
        // "No" with its right.
        yes = new int[]{left - 2, rowY - 2, font.width(yesText) + 2 * 2, font.lineHeight + 3};
        no = new int[]{right - font.width(noText) - 2, rowY - 2, font.width(noText) + 2 * 2, font.lineHeight + 3};

        graphics.pose().pushPose();
        // The answers are raised to z 401 so they draw in front of the panel just drawn.
        graphics.pose().translate(0, 0, 401);
        answer(graphics, font, yesText, yes, 0x99201E, mouseX, mouseY);
        answer(graphics, font, noText, no, INK, mouseX, mouseY);
        graphics.pose().popPose();
    }

    private static void answer(GuiGraphics graphics, Font font, Component text, int[] box, int colour, int mouseX, int mouseY) {
        if (BookRenderHelper.isMouseOver(mouseX, mouseY, box[0], box[1], box[2], box[3]))
            graphics.fill(box[0], box[1], box[0] + box[2], box[1] + box[3], 0x30FFFFFF);
        graphics.drawString(font, text, box[0] + 2, box[1] + 2, colour, false);
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button, int leftX, int topY) {
        if (removing != null) {
            // yes is null until the prompt has been drawn once, so a click before then can't
            // remove anything.
            if (button == 0 && yes != null
                    && BookRenderHelper.isMouseOver(mouseX, mouseY, yes[0], yes[1], yes[2], yes[3])) {
                ClientPaintedDragons.remove(removing);
                ControlNetwork.sendToServer(new RemovePaintedMessage(removing));
            }
            // Any click closes the prompt; only a press on "Yes" removes the row.
            removing = null;
            return true;
        }
        // Right-click opens the prompt for the row hovered in the last frame, anchored where the
        // click landed.
        if (button == 1 && hovered != null) {
            removing = hovered.dragon();
            askX = (int) mouseX;
            askY = (int) mouseY;
            // Clears the boxes from any earlier prompt until this one is drawn.
            yes = null;
            no = null;
            return true;
        }
        // Left click on a pin toggles it in ClientPins; right click never reaches pinning.
        if (button == 0 && hoveredPin != null) {
            ClientPins.toggle(hoveredPin);
            return true;
        }
        return false;
    }

    @Override
    public void left() {
        // Leaving the spread drops the hover and closes any open prompt.
        hovered = null;
        removing = null;
    }
}
