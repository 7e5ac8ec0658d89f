package net.lannefen.bookofdragons.client.gui.book.spread;

import java.util.List;
import java.util.Locale;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookNews;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.client.gui.book.BookTips;
import net.lannefen.bookofdragons.client.gui.book.ClassProgress;
import net.lannefen.bookofdragons.client.gui.book.DragonStatGrader;
import net.lannefen.bookofdragons.client.gui.book.data.FoodIcon;
import net.lannefen.bookofdragons.client.gui.book.data.HabitatIcon;
import net.lannefen.bookofdragons.client.gui.book.data.SpeciesFacts;
import net.lannefen.bookofdragons.entity.base.dragon.DragonClass;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.stats.PrimaryAttribute;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Named dragon species: portrait, stats, class banner, weight, description and the
 * habitat/diet facts.
 *
 * <p>Content is revealed by tier: stats, habitat and diet icons stay hidden or
 * smudged until the tier is high enough.</p>
 */
public class DragonSpeciesSpread extends EditableBookSpread {

    /**
     * Width passed to drawPanel for both the click panels and the hover tooltips on this spread.
     */
    private static final int PANEL_WIDTH = 200;
    /** Translucent white to tint the hovered icon slot: {@code 0x30_FFFFFF}. */
    private static final int ICON_HOVER = 0x30FFFFFF;

    /**
     * Species shown on this spread; set once in the constructor and used as the key for every
     * SpeciesFacts, BookNews, FoodIcon and weight-registry lookup.
     */
    private final DragonType type;

    /** Open info panel: "habitat", "diet" or null. */
    private String panel;
    /**
     * Cursor position at the click that opened the panel, so the panel stays anchored there
     * instead of following the mouse.
     */
    private int panelX;
    private int panelY;

    // Layout defaults; the layout editor may override them.
    private static final int LP_PORTRAIT_X = 104;
    private static final int LP_PORTRAIT_Y = 39;
    private static final int LP_PORTRAIT_SIZE = 75;

    private static final int LP_STATS_X = 25;
    private static final int LP_STATS_Y = 38;
    private static final int LP_STATS_W = 76;
    private static final int LP_STATS_H = 92;
    private static final int LP_STATS_TEXT_X = 36;
    private static final int LP_STATS_TEXT_Y = 47;
    /**
     * Vertical step between stat rows, shared by renderStats and statAt so each hover box lines up
     * with its drawn row; six rows at 13 px span 78 px from the text top.
     */
    private static final int LP_STATS_LINE_H = 13;

    private static final int LP_CLASS_X = 104;
    private static final int LP_CLASS_Y = 113;
    private static final int LP_WEIGHT_X = 104;
    private static final int LP_WEIGHT_Y = 123;
    private static final int LP_DESC_X = 23;
    private static final int LP_DESC_Y = 132;
    private static final int LP_DESC_W = 167;
    private static final int LP_DESC_H = 96;
    private static final int LP_DESC_TEXT_X = 28;
    private static final int LP_DESC_TEXT_Y = 141;
    private static final int LP_DESC_TEXT_W = 155;

    private static final int RP_HAB_OVL_X = -6;
    private static final int RP_HAB_OVL_Y = 9;
    private static final int RP_HAB_OVL_W = 100;
    /**
     * Height of the habitat frame, paired with RP_HAB_OVL_W as its width.
     */
    private static final int RP_HAB_H = 106;
    private static final int RP_HAB_ICON_X = 93;
    private static final int RP_HAB_ICON_Y = 19;
    private static final int RP_HAB_TEXT_X = 2;
    private static final int RP_HAB_TEXT_Y = 20;
    private static final int RP_HAB_TEXT_W = 86;

    private static final int RP_DIET_OVL_X = 61;
    private static final int RP_DIET_OVL_Y = 116;
    private static final int RP_DIET_OVL_W = 90;
    private static final int RP_DIET_OVL_H = 105;
    private static final int RP_DIET_ICON_X = -3;
    private static final int RP_DIET_ICON_Y = 116;
    /** Favorite-food icon, shown once the favorite is known and differs from the general food. */
    private static final int RP_DIET_FAV_ICON_X = 11;
    private static final int RP_DIET_FAV_ICON_Y = 167;
    private static final int RP_DIET_TEXT_X = 70;
    private static final int RP_DIET_TEXT_Y = 120;
    private static final int RP_DIET_TEXT_W = 75;

    private static final ResourceLocation TEX_STATS_OVERLAY =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/overlaystats.png");
    private static final ResourceLocation TEX_MAINTEXT_OVERLAY =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/overlaymaintext.png");
    private static final ResourceLocation TEX_HABITAT_OVERLAY =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/overlayhabitattext.png");
    private static final ResourceLocation TEX_DIET_OVERLAY =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/overlaydiettext.png");
    private static final ResourceLocation TEX_SMUDGE_HABITAT =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/smudgehabitat.png");
    private static final ResourceLocation TEX_SMUDGE_FOOD =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/smudgefood.png");
    /** Class-banner sheet: banners of 20x34, 22px apart, on a 130x34 atlas. */
    private static final ResourceLocation TEX_BANNER =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/classbanners.png");
    /**
     * Source cell size and stride on the banner sheet; six cells start at u = 0, 22, 44, 66, 88
     * and 110, and the last ends at 130, the sheet width.
     */
    private static final int BANNER_W = 20;
    private static final int BANNER_H = 34;
    private static final int BANNER_STEP = 22;

    /** Stat rows on the left page, in display order. */
    private static final PrimaryAttribute[] STAT_ORDER = {
            PrimaryAttribute.CON, PrimaryAttribute.ATH, PrimaryAttribute.AGI,
            PrimaryAttribute.PRW, PrimaryAttribute.POT, PrimaryAttribute.VIG,
    };

    /**
     * A single editor serves every species spread, so a layout change applies to all dragon types
     * alike; the static block registers each key once and then passes the editor to stored under
     * the name "species".
     */
    private static final BookLayoutEditor SHARED_EDITOR = new BookLayoutEditor();
    static {
        // The last four numbers are x, y, width and height; here they repeat LP_PORTRAIT_X,
        // LP_PORTRAIT_Y and LP_PORTRAIT_SIZE for both sides. The first boolean is true only for
        // the right-page entries below.
        SHARED_EDITOR.add("LP_PORTRAIT", "Portrait", 0x4000CC00, 0x00CC00,
                false, false, 104, 39, 75, 75);
        SHARED_EDITOR.add("LP_STATS", "Stats overlay", 0x400066FF, 0x0066FF,
                false, true, 25, 38, 76, 92);
        // Narrower than the overlay.
        SHARED_EDITOR.add("LP_STATS_TEXT", "Stats text", 0x4000AAFF, 0x00AAFF,
                false, true, 36, 47, 56, 74);
        // The banner box sits 2 px left of and 4 px above the 16 px class icon at 104,113, so the
        // icon falls inside the 20x34 banner.
        SHARED_EDITOR.add("LP_CLASS_BANNER", "Class banner", 0x40FFCC00, 0xFFCC00,
                false, false, 102, 109, 20, 34);
        SHARED_EDITOR.add("LP_CLASS", "Class icon", 0x40FFFF00, 0xCCCC00,
                false, false, 104, 113, 16, 16);
        SHARED_EDITOR.add("LP_WEIGHT", "Weight label", 0x40FFAA00, 0xCC8800,
                false, false, 104, 123, 80, 9);
        SHARED_EDITOR.add("LP_DESC", "Desc overlay", 0x40FF6600, 0xFF6600,
                false, true, 23, 132, 167, 96);
        SHARED_EDITOR.addText("LP_DESC_TEXT", "Desc text", 0xFFBB66,
                false, 28, 141, 155, 80, 1.0f);
        // Right page.
        SHARED_EDITOR.add("RP_HAB_OVL", "Habitat frame", 0x40AA00FF, 0xAA00FF,
                true, true, -6, 9, 100, 106);
        SHARED_EDITOR.add("RP_HAB_ICON", "Habitat icon", 0x40FF0088, 0xFF0088,
                true, false, 93, 19, 62, 62);
        SHARED_EDITOR.addText("RP_HAB_TITLE", "Habitat title", 0xAA5500,
                true, 2, 12, 86, 10, 1.0f);
        SHARED_EDITOR.addText("RP_HAB_TEXT", "Habitat", 0xFF88CC,
                true, 2, 24, 86, 88, 0.9f);
        SHARED_EDITOR.add("RP_DIET_OVL", "Diet frame", 0x40550088, 0x8800CC,
                true, true, 61, 116, 90, 105);
        SHARED_EDITOR.add("RP_DIET_ICON", "Diet icon (general)", 0x40FF2200, 0xFF2200,
                true, false, -3, 116, 62, 62);
        // Favorite food icon.
        SHARED_EDITOR.add("RP_DIET_FAV_ICON", "Diet icon (favorite)", 0x40FF5500, 0xFF5500,
                true, false, 11, 167, 52, 50);
        SHARED_EDITOR.addText("RP_DIET_TITLE", "Diet title", 0xAA5500,
                true, 70, 120, 75, 10, 1.0f);
        SHARED_EDITOR.addText("RP_DIET_TEXT", "Diet", 0xFF7755,
                true, 70, 132, 75, 60, 0.9f);
        // Same column as the diet text, below it.
        SHARED_EDITOR.add("RP_DIET_ITEMS", "Foods", 0xCC2244, true, 70, 194, 80, 18, 1.0f);
        stored("species", SHARED_EDITOR);
    }

    /**
     * Hands the shared editor to the superclass, so every instance reads and edits the same
     * layout.
     */
    public DragonSpeciesSpread(DragonType type) {
        super(SHARED_EDITOR);
        this.type = type;
    }

    /**
     * Set during render when the unread-news mark is drawn; left() uses it so news is marked read
     * only if its mark was actually shown.
     */
    private boolean seen;

    @Override
    public void render(GuiGraphics graphics, Font font, int leftX, int topY,
                       int mouseX, int mouseY, float partialTick) {
        // The tier is read every frame.
        int tier = SpeciesFacts.tier(type);
        renderLeftPage(graphics, font, leftX, topY, tier);
        renderRightPage(graphics, font, leftX, topY, tier, mouseX, mouseY);
        renderEditorOverlay(graphics, font, leftX, topY, mouseX, mouseY);
        // Only one overlay is drawn, with this priority: an open click panel, then the class
        // tooltip, then a stat tooltip. Both tooltips are suppressed while the layout editor is
        // enabled.
        if (panel != null) {
            // The lines are fetched with the current tier each frame, so an open panel reflects
            // new discoveries without being reopened.
            List<Component> lines = panel.equals("habitat")
                    ? SpeciesFacts.habitatData(type, tier)
                    : SpeciesFacts.dietData(type, tier);
            drawPanel(graphics, font, lines, panelX, panelY, PANEL_WIDTH, 0x3F3F3F);
        } else if (!BookLayoutEditor.ENABLED
                && (over("LP_CLASS", mouseX, mouseY, leftX, topY)
                || over("LP_CLASS_BANNER", mouseX, mouseY, leftX, topY))) {
            // Class name and progress percent.
            drawPanel(graphics, font, List.of(
                    className(),
                    Component.translatable("book.bookofdragons.progress",
                            ClassProgress.percent(SpeciesFacts.progress(type)))
            ), mouseX, mouseY, PANEL_WIDTH, 0x3F3F3F);
        } else if (!BookLayoutEditor.ENABLED) {
            // Lowest-priority tooltip, shown only when the cursor is on a stat row and nothing
            // above applies.
            PrimaryAttribute stat = statAt(mouseX, mouseY, leftX, topY);
            if (stat != null) {
                drawPanel(graphics, font, BookTips.stat(stat.name()), mouseX, mouseY, PANEL_WIDTH, 0x3F3F3F);
            }
        }
    }

    /** The stat row under the cursor. */
    private PrimaryAttribute statAt(int mouseX, int mouseY, int leftX, int topY) {
        // Uses the same origin as renderStats; the width fallback of 56 matches the registered
        // width of LP_STATS_TEXT.
        int x = leftX + ex("LP_STATS_TEXT", LP_STATS_TEXT_X);
        int y = topY + ey("LP_STATS_TEXT", LP_STATS_TEXT_Y);
        int w = ew("LP_STATS_TEXT", 56);
        for (int i = 0; i < STAT_ORDER.length; i++) {
            // Each row box starts 2 px above its text baseline position; with default layout and
            // leftX = topY = 0, the third row (AGI) starts at y = 47 + 2*13 - 2 = 71 and is 13 px
            // tall.
            if (BookRenderHelper.isMouseOver(mouseX, mouseY, x, y + i * LP_STATS_LINE_H - 2, w, LP_STATS_LINE_H)) {
                return STAT_ORDER[i];
            }
        }
        // Outside every row; render then draws no stat tooltip.
        return null;
    }

    // ── Left page: name · portrait · stats · class · weight · description ───

    private void renderLeftPage(GuiGraphics graphics, Font font, int leftX, int topY, int tier) {
        drawTitle(graphics, font, false, Component.translatable(type.getEntityType().getDescriptionId()),
                true, leftX, topY);

        // Below tier 1 the portrait switches to its undiscovered texture.
        renderPortrait(graphics, leftX + ex("LP_PORTRAIT", LP_PORTRAIT_X),
                topY + ey("LP_PORTRAIT", LP_PORTRAIT_Y), ew("LP_PORTRAIT", LP_PORTRAIT_SIZE),
                tier >= 1);

        BookRenderHelper.renderOverlayTexture(graphics, TEX_STATS_OVERLAY, leftX + ex("LP_STATS", LP_STATS_X),
                topY + ey("LP_STATS", LP_STATS_Y), ew("LP_STATS", LP_STATS_W), eh("LP_STATS", LP_STATS_H));
        renderStats(graphics, font, leftX + ex("LP_STATS_TEXT", LP_STATS_TEXT_X),
                topY + ey("LP_STATS_TEXT", LP_STATS_TEXT_Y), tier);

        // Class banner: the sheet cell follows the progression dye; the class icon
        // and the news mark are drawn on top.
        int dye = ClassProgress.dye(SpeciesFacts.progress(type));
        // The dye selects the sheet cell by horizontal offset; for example, dye 2 reads the banner
        // at u = 2 * 22 = 44.
        graphics.blit(TEX_BANNER, sx("LP_CLASS_BANNER", leftX), sy("LP_CLASS_BANNER", topY),
                dye * BANNER_STEP, 0.0F, BANNER_W, BANNER_H, 130, BANNER_H);
        ClassProgress.drawIcon(graphics, dragonClass(), sx("LP_CLASS", leftX), sy("LP_CLASS", topY),
                ew("LP_CLASS", 16));
        // The news mark is drawn only while news is unread; seen records that it was on screen.
        if (BookNews.unread(type)) {
            seen = true;
            int[] on = BookNews.onIcon(sx("LP_CLASS", leftX), sy("LP_CLASS", topY), ew("LP_CLASS", 16));
            BookNews.draw(graphics, on[0], on[1], on[2]);
        }

        // The weight-class enum name is lowercased with Locale.ROOT to build the translation key,
        // which keeps the key the same whatever the user's locale case rules are.
        FaunaWeightClass weight = SpeciesGameplayRegistry.weightOf(type.getSerializedName());
        graphics.drawString(font, BookText.of(Component.translatable("book.bookofdragons.label.weight_value",
                Component.translatable("book.bookofdragons.weight." + weight.name().toLowerCase(Locale.ROOT)))),
                leftX + ex("LP_WEIGHT", LP_WEIGHT_X), topY + ey("LP_WEIGHT", LP_WEIGHT_Y), 0x3F3F3F, false);

        BookRenderHelper.renderOverlayTexture(graphics, TEX_MAINTEXT_OVERLAY, leftX + ex("LP_DESC", LP_DESC_X),
                topY + ey("LP_DESC", LP_DESC_Y), ew("LP_DESC", LP_DESC_W), eh("LP_DESC", LP_DESC_H));
        // The description switches from the wild to the tamed text at tier 1.
        String descKey = tier >= 1
                ? "book.bookofdragons.species." + type.getSerializedName() + ".description.tamed"
                : "book.bookofdragons.species." + type.getSerializedName() + ".description.wild";
        drawText(graphics, font, "LP_DESC_TEXT", List.of(Component.translatable(descKey)),
                0x3F3F3F, leftX, topY);
    }

    /**
     * Draws one row per STAT_ORDER entry, LP_STATS_LINE_H apart; below tier 2 each row shows "???"
     * in grey instead of a grade.
     */
    private void renderStats(GuiGraphics graphics, Font font, int x, int y, int tier) {
        for (int i = 0; i < STAT_ORDER.length; i++) {
            PrimaryAttribute attr = STAT_ORDER[i];
            int ly = y + i * LP_STATS_LINE_H;
            if (tier >= 2) {
                // The same grade character sets both the text and, through gradeColor, the row
                // colour.
                char grade = DragonStatGrader.grade(type, attr);
                graphics.drawString(font, BookText.literal(attr.name() + ": " + grade), x, ly,
                        DragonStatGrader.gradeColor(grade), false);
            } else {
                graphics.drawString(font, BookText.literal(attr.name() + ": ???"), x, ly, 0x808080, false);
            }
        }
    }

    // ── Right page: habitat · diet (with click panels) ──────────────────────

    private void renderRightPage(GuiGraphics graphics, Font font, int leftX, int topY, int tier,
                                 int mouseX, int mouseY) {
        // Origin of the right page; the overlay and icon draws below offset from it instead of
        // from leftX.
        int rpX = leftX + getRpOffset();

        BookRenderHelper.renderOverlayTexture(graphics, TEX_HABITAT_OVERLAY, rpX + ex("RP_HAB_OVL", RP_HAB_OVL_X),
                topY + ey("RP_HAB_OVL", RP_HAB_OVL_Y), ew("RP_HAB_OVL", RP_HAB_OVL_W), eh("RP_HAB_OVL", RP_HAB_H));
        BookRenderHelper.renderOverlayTexture(graphics, TEX_DIET_OVERLAY, rpX + ex("RP_DIET_OVL", RP_DIET_OVL_X),
                topY + ey("RP_DIET_OVL", RP_DIET_OVL_Y), ew("RP_DIET_OVL", RP_DIET_OVL_W),
                eh("RP_DIET_OVL", RP_DIET_OVL_H));

        // From tier 1 the real habitat and food icons are drawn; below that, smudge textures take
        // their places at a fixed 62 px default size.
        if (tier >= 1) {
            BookRenderHelper.renderOverlayTexture(graphics, HabitatIcon.forDragon(type).getTexture(),
                    rpX + ex("RP_HAB_ICON", RP_HAB_ICON_X), topY + ey("RP_HAB_ICON", RP_HAB_ICON_Y),
                    ew("RP_HAB_ICON", HabitatIcon.SIZE), eh("RP_HAB_ICON", HabitatIcon.SIZE));
            FoodIcon general = FoodIcon.generalFoodForDragon(type);
            BookRenderHelper.renderOverlayTexture(graphics, general.getTexture(),
                    rpX + ex("RP_DIET_ICON", RP_DIET_ICON_X), topY + ey("RP_DIET_ICON", RP_DIET_ICON_Y),
                    ew("RP_DIET_ICON", general.getWidth()), eh("RP_DIET_ICON", general.getHeight()));
            // Favorite food, only once known and different from the general one.
            if (SpeciesFacts.knowsFavorite(type)) {
                FoodIcon favorite = FoodIcon.forDragon(type);
                // Reference comparison; the favorite icon is skipped when it is the same object as
                // the general food icon, so no duplicate icon is drawn.
                if (favorite != general) {
                    BookRenderHelper.renderOverlayTexture(graphics, favorite.getTexture(),
                            rpX + ex("RP_DIET_FAV_ICON", RP_DIET_FAV_ICON_X),
                            topY + ey("RP_DIET_FAV_ICON", RP_DIET_FAV_ICON_Y),
                            ew("RP_DIET_FAV_ICON", favorite.getWidth()),
                            eh("RP_DIET_FAV_ICON", favorite.getHeight()));
                }
            }
            // Known foods.
            drawItems(graphics, "RP_DIET_ITEMS", SpeciesFacts.knownFoods(type), leftX, topY);
        } else {
            BookRenderHelper.renderOverlayTexture(graphics, TEX_SMUDGE_HABITAT, rpX + ex("RP_HAB_ICON", RP_HAB_ICON_X),
                    topY + ey("RP_HAB_ICON", RP_HAB_ICON_Y), ew("RP_HAB_ICON", HabitatIcon.SIZE), eh("RP_HAB_ICON", HabitatIcon.SIZE));
            BookRenderHelper.renderOverlayTexture(graphics, TEX_SMUDGE_FOOD, rpX + ex("RP_DIET_ICON", RP_DIET_ICON_X),
                    topY + ey("RP_DIET_ICON", RP_DIET_ICON_Y), ew("RP_DIET_ICON", 62), eh("RP_DIET_ICON", 62));
        }

        // Highlight the clickable icon slot under the cursor.
        String hot = BookLayoutEditor.ENABLED ? null : iconSlotAt(mouseX, mouseY, leftX, topY, tier);
        if (hot != null) {
            int hx = sx(hot, leftX);
            int hy = sy(hot, topY);
            // The fill covers the slot's editor size; 0 is only the fallback width and height.
            graphics.fill(hx, hy, hx + ew(hot, 0), hy + eh(hot, 0), ICON_HOVER);
        }

        // The habitat title's y is overwritten every frame from titleY(true), so any editor value
        // for that key is replaced before drawing.
        layoutEditor.get("RP_HAB_TITLE").y = titleY(true);
        drawCentered(graphics, font, "RP_HAB_TITLE", Component.translatable("book.bookofdragons.field.title.habitat"),
                BookRenderHelper.COLOR_TITLE, leftX, topY);
        drawJournal(graphics, font, "RP_HAB_TEXT", SpeciesFacts.habitatJournal(type, tier), 0x3F3F3F, leftX, topY);

        drawCentered(graphics, font, "RP_DIET_TITLE", Component.translatable("book.bookofdragons.field.title.diet"),
                BookRenderHelper.COLOR_TITLE, leftX, topY);
        drawJournal(graphics, font, "RP_DIET_TEXT", SpeciesFacts.dietJournal(type, tier), 0x3F3F3F, leftX, topY);
    }

    /** Icon slot under the cursor (layout keys), or null. */
    private String iconSlotAt(double mouseX, double mouseY, int leftX, int topY, int tier) {
        // Checks run in this order: habitat, general diet, then favorite. The first two have no
        // tier test, so the smudged icons are clickable at tier 0 too.
        if (over("RP_HAB_ICON", mouseX, mouseY, leftX, topY)) return "RP_HAB_ICON";
        if (over("RP_DIET_ICON", mouseX, mouseY, leftX, topY)) return "RP_DIET_ICON";
        // The favorite slot counts only under the same conditions that make renderRightPage draw
        // it, so an undrawn icon cannot be hovered or clicked.
        if (tier >= 1 && SpeciesFacts.knowsFavorite(type)
                && FoodIcon.forDragon(type) != FoodIcon.generalFoodForDragon(type)
                && over("RP_DIET_FAV_ICON", mouseX, mouseY, leftX, topY)) return "RP_DIET_FAV_ICON";
        return null;
    }

    /**
     * The hit box comes entirely from the editor's position and size for the slot, with 0 as the
     * size fallback.
     */
    private boolean over(String slot, double mouseX, double mouseY, int leftX, int topY) {
        return BookRenderHelper.isMouseOver(mouseX, mouseY, sx(slot, leftX), sy(slot, topY),
                ew(slot, 0), eh(slot, 0));
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button, int leftX, int topY) {
        // Only the left button is handled; any other button returns false without touching the
        // panel.
        if (button != 0) return false;
        String icon = iconSlotAt(mouseX, mouseY, leftX, topY, SpeciesFacts.tier(type));
        // Both diet slots, general and favorite, open the same "diet" panel.
        String clicked = icon == null ? null : icon.equals("RP_HAB_ICON") ? "habitat" : "diet";
        // A click on an icon whose panel is not open opens it, or switches from the other panel,
        // at the cursor. A click on the icon whose panel is already open falls through and closes
        // it.
        if (clicked != null && !clicked.equals(panel)) {
            panel = clicked;
            panelX = (int) mouseX;
            panelY = (int) mouseY;
            return true;
        }
        boolean closed = panel != null;
        panel = null;
        // Returns true if a panel was closed or the click landed on an icon; a click on empty
        // space with no panel open returns false.
        return closed || clicked != null;
    }

    @Override
    public void left() {
        // An open panel does not carry over to the next visit.
        panel = null;
        // News shown on this spread counts as read once the spread is left.
        if (seen) {
            BookNews.read(type);
        }
        // Reset so the next visit only marks news read if the mark is drawn again.
        seen = false;
    }

    private DragonClass dragonClass() {
        // The class is derived from the species' serialized name.
        return DragonClass.ofSpecies(type.getSerializedName());
    }

    private Component className() {
        return ClassProgress.name(dragonClass());
    }

    /** Draws the species portrait, or its undiscovered variant. */
    private void renderPortrait(GuiGraphics graphics, int x, int y, int size, boolean tamed) {
        // Underscores are removed from the serialized name for the file name, so "a_b" becomes
        // "dragon_portrait_ab.png", or "dragon_portrait_ab_undiscovered.png" when not tamed.
        String speciesId = type.getSerializedName().replace("_", "");
        String suffix = tamed ? "" : "_undiscovered";
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("bookofdragons",
                "textures/gui/book/dragon_portrait_" + speciesId + suffix + ".png");
        // The 128x128 source texture is scaled into a size-by-size square.
        BookRenderHelper.renderScaledTexture(graphics, texture, x, y, size, size, 128, 128);
    }
}
