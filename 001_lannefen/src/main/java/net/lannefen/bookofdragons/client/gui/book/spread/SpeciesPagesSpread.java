package net.lannefen.bookofdragons.client.gui.book.spread;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookNews;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookTips;
import net.lannefen.bookofdragons.client.gui.book.DragonPortrait;
import net.lannefen.bookofdragons.client.gui.book.NotesPad;
import net.lannefen.bookofdragons.client.gui.book.RadarGraph;
import net.lannefen.bookofdragons.client.gui.book.data.Deviants;
import net.lannefen.bookofdragons.client.gui.book.data.SpeciesFacts;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A species' pages, in two kinds of spread sharing one layout.
 *
 * <h2>A nature's spread</h2>
 * <ol>
 *   <li><b>Temperament</b> — its journal text, over a backing once anything of
 *       the species is known.</li>
 *   <li><b>Traits</b> — a radar chart of the species' traits, with each axis
 *       described on hover. Known species only.</li>
 *   <li><b>Taming</b> — its journal text, over a backing once anything of the
 *       species is known, and the species' known treasures beneath it.</li>
 * </ol>
 * Beneath taming sits either the first notes page or, when the species has
 * deviants, one deviant's title, portrait and differences.
 *
 * <p>A notes spread shows two notes pages, left and right.</p>
 */
public class SpeciesPagesSpread extends EditableBookSpread {

    private static final int INK = 0x3F3F3F;
    /** The radar graph's grid, fill and outline colours. */
    private static final int GRAPH_GRID = 0x40000000;
    private static final int GRAPH_FILL = 0x806B4A2B;
    private static final int GRAPH_LINE = 0xFF6B4A2B;

    private static final ResourceLocation TEMPERAMENT_BACKING =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/overlaytemperament.png");
    private static final ResourceLocation TAMING_BACKING =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/overlaytaming.png");
    private static final int BACKING_W = 167;
    private static final int BACKING_H = 96;

    private static final BookLayoutEditor EDITOR = new BookLayoutEditor();

    static {
        // The nature spread: temperament and traits on the left, taming and
        // its treasures on the right.
        EDITOR.add("LP_TEMP_OVL", "Temperament backing", 0xFF6600, false, 20, 32, BACKING_W, BACKING_H, 1f);
        EDITOR.addText("LP_TEMP_TEXT", "Temperament", 0x8844CC, false, 28, 40, 151, 80, 1f);
        EDITOR.add("LP_TRAITS", "Traits", 0x2288CC, false, 24, 132, 158, 90, 0.5f);
        EDITOR.add("RP_TAME_OVL", "Taming backing", 0xFF6600, true, -4, 32, BACKING_W, BACKING_H, 1f);
        EDITOR.addText("RP_TAME_TEXT", "Taming", 0x22AA44, true, 4, 40, 151, 80, 1f);
        // With this layout, treasures at y 110 below text at y 40 leave the taming text 70 px
        // instead of 80.
        EDITOR.add("RP_TAME_ITEMS", "Treasures", 0xCC2244, true, 86, 110, 68, 16, 1f);
        // The first notes page, beneath taming when there are no deviants.
        EDITOR.addText("RP_NOTES0_TITLE", "Notes title (first)", 0xAA5500, true, 0, 134, 160, 10, 1f);
        // This sits in the same place as RP_DEV_TITLE and RP_DEV_TEXT. usesSlot lets only one set
        // be in use on a spread.
        EDITOR.addText("RP_NOTES0_TEXT", "Notes (first)", 0x666666, true, 2, 148, 156, 78, 1f);
        // One deviant, in the same place when there are any: its title, its
        // portrait over a backdrop, and its differences beside them.
        EDITOR.addText("RP_DEV_TITLE", "Deviant title", 0xAA5500, true, 0, 134, 160, 10, 1f);
        EDITOR.add("RP_DEV_BACKDROP", "Deviant backdrop", 0x40CCAA00, true, 2, 148, 52, 52, 1f);
        // 4 px larger than the backdrop and 2 px further up and left, so the portrait overhangs it
        // by 2 px on every side.
        EDITOR.add("RP_DEV_FIGURE", "Deviant portrait", 0x4000CC00, true, 0, 146, 56, 56, 1f);
        EDITOR.addText("RP_DEV_TEXT", "Deviant", 0x8844CC, true, 60, 148, 98, 78, 0.9f);
        // A species' notes spread keeps the writing alone.
        EDITOR.addText("LP_NOTES_TEXT", "Notes (left)", 0x666666, false, 24, 30, 156, 170, 1f);
        EDITOR.addText("RP_NOTES_TEXT", "Notes (right)", 0x666666, true, 2, 30, 156, 170, 1f);
        // One stored layout for both kinds of spread.
        stored("species_pages", EDITOR);
    }

    /**
     * The backdrop behind a deviant's portrait.
     */
    private static final ResourceLocation DEVIANT_BACKDROP =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/iconbacking.png");
    /**
     * The backdrop art is 88 px square, scaled into its 52 px slot.
     */
    private static final int DEVIANT_BACKDROP_SIZE = 88;

    private final DragonType type;
    private final NotesPad pad;
    private final int firstNotesPage;
    /** True for a nature's spread, false for a species' notes spread. */
    private final boolean nature;
    /** The species' deviants (empty when none). */
    private final List<CreatureVariant> deviants;
    /** Which deviant shows — {@code floorMod}'d, so stepping past the last wraps around. */
    private int deviant;
    /** The trait axis hovered this frame, or -1. */
    private int hoveredTrait = -1;

    private SpeciesPagesSpread(DragonType type, NotesPad pad, int firstNotesPage, boolean nature,
                               List<CreatureVariant> deviants) {
        super(EDITOR);
        this.type = type;
        this.pad = pad;
        this.firstNotesPage = firstNotesPage;
        this.nature = nature;
        this.deviants = deviants;
    }

    /**
     * A nature's spread: temperament, traits and taming, with the first notes
     * page or the deviants.
     */
    public static SpeciesPagesSpread nature(DragonType type, NotesPad pad, List<CreatureVariant> deviants) {
        // A nature's spread always shows notes page 0.
        return new SpeciesPagesSpread(type, pad, 0, true, deviants);
    }

    /**
     * A species' notes spread: two notes pages.
     *
     * @param firstNotesPage the notes page shown on the left page
     */
    public static SpeciesPagesSpread notes(DragonType type, NotesPad pad, int firstNotesPage) {
        // A notes spread has no deviants, so the deviant slots and click stepping never apply to
        // it.
        return new SpeciesPagesSpread(type, pad, firstNotesPage, false, List.of());
    }

    private boolean natureSpread() {
        return nature;
    }

    @Override
    protected boolean usesSlot(String slot) {
        // On a nature's spread the first notes page and the deviant share one
        // place: the notes show only when there are no deviants.
        if (slot.startsWith("RP_NOTES0_")) return natureSpread() && deviants.isEmpty();
        if (slot.startsWith("RP_DEV_")) return natureSpread() && !deviants.isEmpty();
        boolean notes = slot.startsWith("LP_NOTES_") || slot.startsWith("RP_NOTES_");
        // A nature's spread uses every slot that is not a notes slot; a notes spread uses only the
        // notes slots.
        return natureSpread() != notes;
    }

    @Override
    public void render(GuiGraphics g, Font font, int bookX, int bookY, int mx, int my, float pt) {
        if (natureSpread()) {
            // Seeing the nature's spread marks this species' news as read.
            BookNews.read(type);
            // How much is known of the species decides what the sections show.
            int tier = SpeciesFacts.tier(type);
            section(g, font, "LP_TEMP", "temperament", TEMPERAMENT_BACKING,
                    SpeciesFacts.temperamentJournal(type, tier), tier, bookX, bookY, eh("LP_TEMP_TEXT", 80));
            if (tier >= 1) renderTraits(g, font, bookX, bookY);
            // No trait tooltip while the layout editor is enabled.
            hoveredTrait = tier >= 1 && !BookLayoutEditor.ENABLED
                    ? RadarGraph.labelAt(font, traitLabels(), SpeciesFacts.TRAITS.size(),
                    sx("LP_TRAITS", bookX), sy("LP_TRAITS", bookY), ew("LP_TRAITS", 158), eh("LP_TRAITS", 90),
                    es("LP_TRAITS"), mx, my) : -1;
            // The taming text stops above the treasures when there are any to show.
            List<ItemStack> treasures = tier >= 1 ? SpeciesFacts.knownTreasures(type) : List.of();
            // The taming text is cut at the treasures' top edge, but never made taller than its
            // own slot.
            int height = treasures.isEmpty() ? eh("RP_TAME_TEXT", 80)
                    : Math.min(eh("RP_TAME_TEXT", 80), sy("RP_TAME_ITEMS", bookY) - sy("RP_TAME_TEXT", bookY));
            section(g, font, "RP_TAME", "taming", TAMING_BACKING,
                    SpeciesFacts.tamingJournal(type, tier), tier, bookX, bookY, height);
            if (!treasures.isEmpty()) drawItems(g, "RP_TAME_ITEMS", treasures, bookX, bookY);
            if (deviants.isEmpty()) {
                renderNotes(g, font, "RP_NOTES0", 0, bookX, bookY);
            } else {
                renderDeviant(g, font, bookX, bookY);
            }
        } else {
            renderNotes(g, font, "LP_NOTES", firstNotesPage, bookX, bookY);
            renderNotes(g, font, "RP_NOTES", firstNotesPage + 1, bookX, bookY);
            // Cleared so a notes spread never shows a trait popup.
            hoveredTrait = -1;
        }
        // Drawn before the trait panel, so the popup sits above the editor overlay.
        renderEditorOverlay(g, font, bookX, bookY, mx, my);
        // The hovered trait's description, in the book's own popup.
        if (hoveredTrait >= 0) drawPanel(g, font, BookTips.trait(SpeciesFacts.TRAITS.get(hoveredTrait)),
                mx, my, 170, INK);
    }

    /**
     * The trait axes' names, in the order of {@link SpeciesFacts#TRAITS}.
     */
    private static List<Component> traitLabels() {
        List<Component> labels = new ArrayList<>();
        for (String trait : SpeciesFacts.TRAITS) {
            labels.add(Component.translatable("book.bookofdragons.trait." + trait));
        }
        return labels;
    }

    /**
     * One titled section: its backing, once anything of the species is known,
     * and its journal text.
     *
     * @param height the journal's height in px
     */
    private void section(GuiGraphics g, Font font, String source, String titleKey, ResourceLocation backing,
                         List<Component> writing, int tier, int bookX, int bookY, int height) {
        drawTitle(g, font, source.startsWith("RP_"), Component.translatable("book.bookofdragons.field.title." + titleKey),
                true, bookX, bookY);
        if (tier >= 1) {
            BookRenderHelper.renderOverlayTexture(g, backing, sx(source + "_OVL", bookX),
                    sy(source + "_OVL", bookY), ew(source + "_OVL", BACKING_W), eh(source + "_OVL", BACKING_H));
        }
        drawJournal(g, font, source + "_TEXT", writing, INK, bookX, bookY, height);
    }

    /**
     * The shown deviant: its title, its portrait over the backdrop, and how it
     * differs from the species. One shows at a time; the title carries its
     * place among several.
     */
    private void renderDeviant(GuiGraphics g, Font font, int bookX, int bookY) {
        // deviants is non-empty here, because render only calls this in that case. floorMod keeps
        // the index within 0 to size - 1 whatever the counter has grown to.
        int at = Math.floorMod(deviant, deviants.size());
        CreatureVariant shown = deviants.get(at);
        // The "more" title carries a 1-based place: the second of three shows 2 and 3.
        Component title = deviants.size() > 1
                ? Component.translatable("book.bookofdragons.deviant.title.more",
                Deviants.name(shown), at + 1, deviants.size())
                : Component.translatable("book.bookofdragons.deviant.title", Deviants.name(shown));
        drawCentered(g, font, "RP_DEV_TITLE", title, BookRenderHelper.COLOR_TITLE, bookX, bookY);
        BookRenderHelper.renderScaledTexture(g, DEVIANT_BACKDROP,
                sx("RP_DEV_BACKDROP", bookX), sy("RP_DEV_BACKDROP", bookY),
                ew("RP_DEV_BACKDROP", 52), eh("RP_DEV_BACKDROP", 52),
                DEVIANT_BACKDROP_SIZE, DEVIANT_BACKDROP_SIZE);
        DragonPortrait.draw(g, Deviants.portraitId(shown), type, Deviants.look(shown, type),
                sx("RP_DEV_FIGURE", bookX), sy("RP_DEV_FIGURE", bookY),
                ew("RP_DEV_FIGURE", 56), eh("RP_DEV_FIGURE", 56));
        drawJournal(g, font, "RP_DEV_TEXT", Deviants.differences(shown, type), INK, bookX, bookY);
    }

    /**
     * One notes page: its title over its writing.
     */
    private void renderNotes(GuiGraphics g, Font font, String slot, int page, int bookX, int bookY) {
        // A page beyond what the pad holds draws neither title nor text.
        if (page >= pad.pageCount()) return;
        Component title = Component.translatable("book.bookofdragons.notes.title", page + 1);
        // The first notes page, beneath taming, is centred like the deviant title it replaces. The
        // notes spread uses the ordinary page titles.
        if (slot.equals("RP_NOTES0")) {
            drawCentered(g, font, slot + "_TITLE", title, BookRenderHelper.COLOR_TITLE, bookX, bookY);
        } else {
            drawTitle(g, font, slot.startsWith("RP_"), title, false, bookX, bookY);
        }
        String text = slot + "_TEXT";
        pad.render(g, font, page, sx(text, bookX), sy(text, bookY), ew(text, 156), eh(text, 170), ts(text), INK);
    }

    private void renderTraits(GuiGraphics g, Font font, int bookX, int bookY) {
        RadarGraph.draw(g, font, traitLabels(), SpeciesFacts.traits(type),
                sx("LP_TRAITS", bookX), sy("LP_TRAITS", bookY),
                ew("LP_TRAITS", 158), eh("LP_TRAITS", 90), es("LP_TRAITS"),
                INK, GRAPH_GRID, GRAPH_FILL, GRAPH_LINE);
    }

    /**
     * A left click on the deviant's title or portrait steps to the next
     * deviant; a left click on a notes page focuses it for writing, and a click
     * elsewhere unfocuses the pad.
     */
    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button, int bookX, int bookY) {
        // Only the left button is handled. Other buttons neither step deviants nor change the
        // pad's focus.
        if (button != 0) return false;
        // A single deviant has nothing to step to, so a click on it falls through.
        if (natureSpread() && deviants.size() > 1 && (over("RP_DEV_TITLE", mouseX, mouseY, bookX, bookY)
                || over("RP_DEV_FIGURE", mouseX, mouseY, bookX, bookY))) {
            deviant++;
            return true;
        }
        // With deviants showing there is no notes page to focus, so this returns before the pad is
        // unfocused.
        if (natureSpread() && !deviants.isEmpty()) return false;
        String[] slots = natureSpread() ? new String[]{"RP_NOTES0_TEXT"}
                : new String[]{"LP_NOTES_TEXT", "RP_NOTES_TEXT"};
        // Parallel to slots: pages[i] is the notes page shown in slots[i].
        int[] pages = natureSpread() ? new int[]{0} : new int[]{firstNotesPage, firstNotesPage + 1};
        for (int i = 0; i < slots.length; i++) {
            // A notes slot with no page behind it does not take focus. The click falls through to
            // unfocus.
            if (BookRenderHelper.isMouseOver(mouseX, mouseY, sx(slots[i], bookX), sy(slots[i], bookY),
                    ew(slots[i], 156), eh(slots[i], 170)) && pages[i] < pad.pageCount()) {
                pad.focus(pages[i]);
                return true;
            }
        }
        // Returns false so the click can still be handled elsewhere.
        pad.unfocus();
        return false;
    }

    private boolean over(String slot, double mouseX, double mouseY, int bookX, int bookY) {
        return BookRenderHelper.isMouseOver(mouseX, mouseY, sx(slot, bookX), sy(slot, bookY),
                ew(slot, 0), eh(slot, 0));
    }

    /**
     * Typed characters go to the notes pad.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Typed characters go to the pad on both kinds of spread.
        return pad.charTyped(chr);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers, int bookX, int bookY) {
        // The pad sees the key first. Only keys it does not take reach the default handling.
        if (pad.keyPressed(keyCode)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers, bookX, bookY);
    }

    @Override
    public void left() {
        // Leaving the spread saves the notes.
        pad.unfocus();
        pad.save();
    }
}
