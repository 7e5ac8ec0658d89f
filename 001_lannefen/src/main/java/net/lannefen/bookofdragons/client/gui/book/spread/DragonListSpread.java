package net.lannefen.bookofdragons.client.gui.book.spread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookManager;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.client.gui.book.ClassProgress;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonRegistry;
import net.lannefen.bookofdragons.entity.data.BondingThreshold;
import net.lannefen.bookofdragons.entity.data.DragonNames;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.message.SyncTamedDragonsMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/** The Album list: the tamed dragons, five per page and ten a spread, sorted by
 *  book order, then newest taming, then name. The layout is the {@code dragons}
 *  {@link BookLayoutEditor}; each row is drawn from its box: species head,
 *  bond-coloured name, class medallion. */
public class DragonListSpread extends EditableBookSpread {

    /**
     * Rows per page, and also the divisor for row height. Spread n starts at record n * 10, so
     * spread 2 shows records 20-24 on the left and 25-29 on the right.
     */
    public static final int PER_PAGE = 5;
    public static final int PER_SPREAD = PER_PAGE * 2;

    private static final int HEAD = 32;
    private static final int CLASS_ICON = 16;
    /** The hover wash (ARGB): a faint box just behind the row under the cursor. */
    private static final int HOVER = 0x20FFFFFF;
    /** Bond colours by tier, wild through bonded. */
    private static final int[] BOND_COLORS = {
            0x5C534A, 0x7A5C3A, 0x2F5F8A, 0x2E7A3A, 0xC0461A};
    /** The name colour of a fully devoted dragon, above the bond tiers. */
    private static final int DEVOTED = 0xB07A10;
    /**
     * One static editor serves every list spread. All album spreads share the boxes registered
     * under "dragons".
     */
    private static final BookLayoutEditor EDITOR = new BookLayoutEditor();
    static {
        EDITOR.add("LP_LIST", "Dragons (left)", 0x40CC66, false, 24, 40, 156, 165, 1.0f);
        EDITOR.add("RP_LIST", "Dragons (right)", 0x40CC66, true, 2, 14, 156, 165, 1.0f);
        stored("dragons", EDITOR);
    }

    private final BookManager book;
    private final int spreadIndex;

    /** The row under the cursor and its card, re-derived each frame (no state sticks
     *  after the cursor leaves). */
    private SyncTamedDragonsMessage.TamedDragonRecord hovered;

    public DragonListSpread(BookManager book, int spreadIndex) {
        super(EDITOR);
        this.book = book;
        this.spreadIndex = spreadIndex;
    }

    /**
     * Sorts a fresh ArrayList, so the list from getDragons is never reordered. It is rebuilt on
     * every call, so the order follows the registry at once.
     */
    private static List<SyncTamedDragonsMessage.TamedDragonRecord> dragons() {
        List<SyncTamedDragonsMessage.TamedDragonRecord> out =
                new ArrayList<>(ClientDragonRegistry.getDragons());
        // Book order of the species first.
        out.sort(Comparator
                .comparingInt(DragonListSpread::bookOrder)
                // Still tied: the newest taming first, name to settle what a tie leaves.
                .thenComparing(Comparator.comparingLong(
                        SyncTamedDragonsMessage.TamedDragonRecord::tamedAt).reversed())
                .thenComparing(SyncTamedDragonsMessage.TamedDragonRecord::displayName));
        return out;
    }

    @Override
    public void render(GuiGraphics g, Font font, int sx, int sy,
                       int mouseX, int mouseY, float partialTick) {
        // Only the first spread carries the chapter title and the empty-album line.
        if (spreadIndex == 0) {
            drawTitle(g, font, false,
                    Component.translatable("book.bookofdragons.chapter.album"),
                    true, sx, sy);
        }
        List<SyncTamedDragonsMessage.TamedDragonRecord> all = dragons();
        // Cleared before either page draws, so a row hovered last frame does not linger. The click
        // handler acts on whatever this frame leaves here.
        hovered = null;
        int first = spreadIndex * PER_SPREAD;
        page(g, font, "LP_LIST", all, first, sx, sy, mouseX, mouseY);
        page(g, font, "RP_LIST", all, first + PER_PAGE, sx, sy, mouseX, mouseY);

        if (spreadIndex == 0 && all.isEmpty()) {
            drawText(g, font, "LP_LIST",
                    List.of(Component.translatable("book.bookofdragons.dragons.empty")),
                    0x3F3F3F, sx, sy);
        }

        // The overlay goes after the rows and before the card, so the card is drawn last, over the
        // overlay.
        renderEditorOverlay(g, font, sx, sy, mouseX, mouseY);

        // The hovered dragon's own card.
        if (hovered != null) {
            drawPanel(g, font, card(hovered), mouseX, mouseY,
                    160, 0x3F3F3F);
        }
    }

    private void page(GuiGraphics g, Font font, String list,
                       List<SyncTamedDragonsMessage.TamedDragonRecord> all, int first,
                       int sx, int sy, int mouseX, int mouseY) {
        // Stops at the end of the list, so a short last page leaves its lower rows blank. A right
        // page whose first index is past the end draws nothing.
        for (int i = 0; i < PER_PAGE; i++) {
            int index = first + i;
            if (index >= all.size()) return;
            SyncTamedDragonsMessage.TamedDragonRecord rec = all.get(index);
            int[] row = row(list, i, sx, sy);
            // While the layout editor is on, there is no hover wash and no card, and so no click
            // target.
            if (!BookLayoutEditor.ENABLED
                    && BookRenderHelper.isMouseOver(mouseX, mouseY, row[0], row[1], row[2], row[3])) {
                // A soft box a couple of pixels wider than the row, under it.
                g.fill(row[0] - 2, row[1], row[0] + row[2] + 2, row[1] + row[3], HOVER);
                hovered = rec;
            }

            DragonType type = typeOf(rec);
            // Centres the 32-pixel head in the band. A 33-high row puts it at +0 and the 16-pixel
            // medallion at +8.
            int headY = row[1] + (row[3] - HEAD) / 2;
            // An unknown species gets neither head nor medallion, but its name is still drawn.
            if (type != null) {
                // Scales the whole 64x64 texture into the 32x32 head box.
                g.blit(head(type), row[0], headY, HEAD, HEAD,
                        0f, 0f, 64, 64, 64, 64);
                ClassProgress.drawIcon(g, ClassProgress.classOf(type),
                        row[0] + row[2] - CLASS_ICON, row[1] + (row[3] - CLASS_ICON) / 2,
                        CLASS_ICON);
            }
            int nameX = row[0] + HEAD + 4;
            // Row width less head, gap, medallion and gap. 156 - 32 - 4 - 16 - 4 leaves 100 pixels
            // for the name.
            int nameW = row[2] - HEAD - 4 - CLASS_ICON - 4;
            String shown = DragonNames.shown(rec.displayName()).getString();
            Component name = BookText.literal(shown);
            // Cuts one character at a time until the name fits, with no ellipsis. It stops at one
            // character, so a non-empty name never vanishes.
            while (font.width(name) > nameW && shown.length() > 1) {
                shown = shown.substring(0, shown.length() - 1);
                name = BookText.literal(shown);
            }
            g.drawString(font, name, nameX, row[1] + (row[3] - 7) / 2,
                    bondColor(rec), false);
        }
    }

    /**
     * A row's paper strip: a band {@code icon} px tall centred in the row box {x, y, w, h},
     * {@code grow} px wider than the box on each side. A strip lifted by {@code lift} px moves up
     * and left by that much and casts a shadow as deep.
     */
    public static void drawRowStrip(GuiGraphics g, int[] row, int icon, int lift, int grow) {
        int y = row[1] + (row[3] - icon) / 2 - lift;
        BookRenderHelper.renderStrip(g, row[0] - grow - lift, y, row[2] + grow * 2, icon, 1 + lift);
    }

    /** A row's box {x, y, w, h}: the list block split into five bands. */
    private int[] row(String list, int index, int sx, int sy) {
        // Integer division: leftover pixels below the fifth band go unused. 165 / 5 = 33 exactly,
        // while 186 / 5 = 37 leaves 1.
        int h = eh(list, 185) / PER_PAGE;
        return new int[] {sx(list, sx), sy(list, sy) + index * h, ew(list, 156), h};
    }

    private static int bookOrder(SyncTamedDragonsMessage.TamedDragonRecord rec) {
        DragonType type = typeOf(rec);
        // MAX_VALUE sorts unknown species after every known one.
        return type == null ? Integer.MAX_VALUE : ClassProgress.bookOrder(type);
    }

    private static DragonType typeOf(SyncTamedDragonsMessage.TamedDragonRecord rec) {
        try {
            // A type name not in the enum throws here and maps to null.
            return DragonType.valueOf(rec.type());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The dragon's item texture (the spawn egg standing for the species). */
    public static ResourceLocation head(DragonType type) {
        // The texture always lives in the bookofdragons namespace; only the path is taken from the
        // entity key.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(type.getEntityType()).getPath();
        return ResourceLocation.fromNamespaceAndPath("bookofdragons",
                "textures/item/" + path + "_spawn_egg.png");
    }

    /** The bond band 0-4 (matches the {@code book.bookofdragons.bond.*} keys):
     *  wild 0, tolerant 200+, curious 400+, friendly 600+, bonded 900+. */
    private static final int[] BOND_LINES = {0, 200, 400, 600, 900};
    private static final String[] BOND_NAMES = {"wild", "tolerant", "curious", "friendly", "bonded"};

    private static int bond(int affection) {
        // Anything below 200, negatives included, stays band 0.
        int band = 0;
        // Thresholds rise, so the last one met wins. An affection of 650 passes 0, 200, 400 and
        // 600 and lands in band 3.
        for (int i = 0; i < BOND_LINES.length; i++) {
            if (affection >= BOND_LINES[i]) {
                band = i;
            }
        }
        return band;
    }

    /** The colour of a dragon's bond tier. A fully devoted dragon (1000+) earns a
     *  colour of its own, above even "bonded". */
    public static int bondColor(int affection) {
        // Checked before the tiers so 1000+ never falls back to the bonded colour.
        if (affection >= BondingThreshold.MAX_BONDING) return DEVOTED;
        // Math.min keeps the index in range even if bands ever outnumber colours.
        return BOND_COLORS[Math.min(BOND_COLORS.length - 1, bond(affection))];
    }

    /** The tier's name, in its colour; "devoted" from 1000 affection on. */
    public static Component bondName(int affection) {
        // The same 1000 line as bondColor, so the devoted name and colour always agree.
        String key = affection >= BondingThreshold.MAX_BONDING
                ? "devoted" : BOND_NAMES[bond(affection)].toLowerCase(Locale.ROOT);
        int color = bondColor(affection);
        return Component.translatable("book.bookofdragons.bond." + key)
                .withStyle(s -> s.withColor(color));
    }

    private static int bondColor(SyncTamedDragonsMessage.TamedDragonRecord rec) {
        return bondColor(rec.affection());
    }

    /** A dragon's card: name, species, bond. */
    private static List<Component> card(SyncTamedDragonsMessage.TamedDragonRecord rec) {
        List<Component> out = new ArrayList<>();
        out.add(DragonNames.shown(rec.displayName()));
        DragonType type = typeOf(rec);
        if (type != null) {
            out.add(Component.translatable(type.getEntityType().getDescriptionId()));
        }
        out.add(bondName(rec.affection()));
        return out;
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button,
                                          int sx, int sy) {
        // Left button only, and only when the last frame left a row under the cursor.
        if (button != 0 || hovered == null) return false;
        book.openDragon(hovered.uuid());
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
        return true;
    }

    @Override
    public void left() {
        // Dropped on leaving the spread, so a later click cannot open a dragon hovered earlier.
        hovered = null;
    }
}
