/*
 * Draws the side ribbon tabs that jump to each dragon class's first page, and registers their
 * layout slots with a shared BookLayoutEditor. Tabs whose start page lies past the current page
 * sit on the right, the rest on the left. Each side is packed into at most LEVELS levels: a tab's
 * level gives its x and width, while its box slot gives y and height. render animates the tabs,
 * records their screen rectangles and the hovered tab; renderTooltip and clicked read these, so
 * render must run first. The static ON_RIGHT map passes each tab's side to shows.
 */
package net.lannefen.bookofdragons.client.gui.book;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lannefen.bookofdragons.entity.base.dragon.DragonClass;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

public final class BookTabs {

    /**
     * start is the page a click on the tab returns, and the page compared with the current one to
     * choose the tab's side.
     */
    public record Tab(DragonClass dragonClass, int start) {}

    public static final int LEVELS = 5;

    private static final int RIBBON_W = 34;
    private static final int RIBBON_H = 20;
    private static final int RIBBON_PITCH = 22;
    private static final int SEAT = 10;

    private static final int BOX_W = 32;
    private static final int ICON = 16;
    private static final int SLIDE = 6;
    /**
     * Share of the remaining gap to its target x that a tab covers each frame while it stays on
     * one side.
     */
    private static final float SETTLE = 0.25F;
    private static final String ART = "_ART";
    private static final String ICON_SLOT = "_ICON";
    private static final String NEW_SLOT = "_NEW";
    private static final int MARK = 8;

    public static final BookLayoutEditor EDITOR = new BookLayoutEditor();
    // Which side each class's tab was last drawn on.
    private static final Map<DragonClass, Boolean> ON_RIGHT;
    static {
        for (int k = 1; k <= LEVELS; k++) {
            // Level k sits SEAT * (k - 1) px higher and 4 px further outward per step: level 3 is
            // at y -32, x 369 on the right and -17 on the left.
            int y = -12 - SEAT * (k - 1);
            EDITOR.add(level(true, k), "Right level " + k + " (across; wheel: depth)",
                    0x4033CCFF, 0x33CCFF, false, true, 361 + 4 * (k - 1), y, BOX_W, 8);
            EDITOR.add(level(false, k), "Left level " + k + " (across; wheel: depth)",
                    0x4033CCFF, 0x33CCFF, false, true, -9 - 4 * (k - 1), y, BOX_W, 8);
            // Gives each level slot a count bounded by 0 and BookDepth.LAYERS, starting at its own
            // level number.
            EDITOR.counted(level(true, k), 0, BookDepth.LAYERS, k);
            EDITOR.counted(level(false, k), 0, BookDepth.LAYERS, k);
        }
        for (int i = 0; i < ClassProgress.ORDER.size(); i++) {
            DragonClass c = ClassProgress.ORDER.get(i);
            String name = c.name().charAt(0) + c.name().substring(1).toLowerCase(Locale.ROOT);
            // Default boxes stack 30 px apart from y 26, one row per class in ClassProgress.ORDER.
            // The child offsets below are relative to the box, and render adds them to the clip
            // corner.
            int y = 26 + i * 30;
            String right = slot(c, true);
            String left = slot(c, false);
            EDITOR.add(right, name + " ribbon height (right)",
                    0x40FFAA00, 0xFFAA00, false, true, 361, y, BOX_W, RIBBON_H);
            EDITOR.add(left, name + " ribbon height (left)",
                    0x40FFAA00, 0xFFAA00, false, true, -9, y, BOX_W, RIBBON_H);
            EDITOR.addChild(right + ART, right, name + " ribbon (right)", 0x3399FF, false,
                    -8, 0, RIBBON_W, RIBBON_H);
            EDITOR.addChild(left + ART, left, name + " ribbon (left)", 0x3399FF, false,
                    6, 0, RIBBON_W, RIBBON_H);
            EDITOR.addChild(right + ICON_SLOT, right, name + " icon (right)", 0xFF33CC, true,
                    0, 2, ICON, ICON);
            EDITOR.addChild(left + ICON_SLOT, left, name + " icon (left)", 0xFF33CC, true,
                    16, 2, ICON, ICON);
            EDITOR.addChild(right + NEW_SLOT, right, name + " new mark (right)", 0xFF3300, true,
                    12, 0, MARK, MARK);
            EDITOR.addChild(left + NEW_SLOT, left, name + " new mark (left)", 0xFF3300, true,
                    12, 0, MARK, MARK);
        }
        BookLayoutStore.attach("tabs", EDITOR);
        // Starts empty; shows treats a class not yet drawn as being on the right.
        ON_RIGHT = new EnumMap<>(DragonClass.class);
    }

    private static String slot(DragonClass dragonClass, boolean right) {
        return "TAB_" + dragonClass.name() + (right ? "_R" : "_L");
    }

    private static String level(boolean right, int level) {
        return "LEVEL_" + (right ? "R" : "L") + level;
    }

    /**
     * Level slots are always listed. A tab slot is listed only for a class in
     * ClassProgress.present(), and only on the side last drawn. A child slot is listed only while
     * a slot of the same box is selected.
     */
    public static boolean shows(String slot) {
        if (slot.startsWith("LEVEL_")) return true;
        DragonClass owner = null;
        for (DragonClass c : ClassProgress.present()) {
            if (slot.startsWith("TAB_" + c.name() + "_")) owner = c;
        }
        if (owner == null) return false;
        String box = box(slot);
        if (box.endsWith("_R") != ON_RIGHT.getOrDefault(owner, true)) return false;
        if (box.equals(slot)) return true;
        String selected = EDITOR.selected();
        return selected != null && box(selected).equals(box);
    }

    private static String box(String slot) {
        // Strips one child suffix to get the owning box name: TAB_X_R_ICON gives TAB_X_R, and a
        // box name comes back unchanged.
        if (slot.endsWith(ART)) return slot.substring(0, slot.length() - ART.length());
        if (slot.endsWith(ICON_SLOT)) return slot.substring(0, slot.length() - ICON_SLOT.length());
        if (slot.endsWith(NEW_SLOT)) return slot.substring(0, slot.length() - NEW_SLOT.length());
        return slot;
    }

    private static ResourceLocation ribbon(DragonClass dragonClass) {
        // Cycles through three ribbon sheets by position in ClassProgress.ORDER: indexes 0 and 3
        // use sheet 1, index 4 uses sheet 2.
        return ResourceLocation.fromNamespaceAndPath("bookofdragons",
                "textures/gui/book/pagemarker" + (ClassProgress.ORDER.indexOf(dragonClass) % 3 + 1) + "_dyes.png");
    }
    /**
     * Per class: the eased hover extension (0 to 1), the last drawn x relative to leftX, the last
     * drawn side, and the screen rectangle that clicked tests.
     */
    private final Map<DragonClass, Float> out = new EnumMap<>(DragonClass.class);
    private final Map<DragonClass, Float> shownX = new EnumMap<>(DragonClass.class);
    private final Map<DragonClass, Boolean> shownRight = new EnumMap<>(DragonClass.class);
    private final Map<DragonClass, int[]> boxes = new EnumMap<>(DragonClass.class);
    private Tab hovered;

    /**
     * A tab is on the right only while the current page is before its start; on its start page it
     * has already moved left.
     */
    private static boolean right(Tab tab, int current) {
        return current < tab.start();
    }

    private static Map<DragonClass, Integer> levels(List<Tab> tabs, int current) {
        List<Tab> ahead = new ArrayList<>();
        List<Tab> passed = new ArrayList<>();
        for (Tab tab : tabs) {
            List<Tab> target = right(tab, current) ? ahead : passed;
            target.add(tab);
        }
        // Both sides are ordered nearest page first, so level 1 goes to the group nearest the
        // current page.
        ahead.sort(Comparator.comparingInt(Tab::start));
        passed.sort(Comparator.comparingInt(Tab::start).reversed());
        Map<DragonClass, Integer> levels = new EnumMap<>(DragonClass.class);
        place(ahead, true, levels);
        place(passed, false, levels);
        return levels;
    }

    /**
     * Each tab starts as its own group; neighbouring groups merge until at most LEVELS remain, so
     * seven tabs on a side take two merges.
     */
    private static void place(List<Tab> side, boolean right, Map<DragonClass, Integer> levels) {
        List<List<Tab>> groups = new ArrayList<>();
        for (Tab tab : side) groups.add(new ArrayList<>(List.of(tab)));
        while (groups.size() > LEVELS) {
            int best = 0;
            int fewest = Integer.MAX_VALUE;
            for (int i = 0; i + 1 < groups.size(); i++) {
                List<Tab> near = groups.get(i);
                // The tab between a pair is the nearer group's last tab on the right, and the
                // farther group's first tab on the left. The pair whose between-tab has the fewest
                // species pages merges; since ties use <=, the farther tied pair wins.
                Tab between = right ? near.get(near.size() - 1) : groups.get(i + 1).get(0);
                int pages = ClassProgress.species(between.dragonClass()).size();
                if (pages <= fewest) {
                    fewest = pages;
                    best = i;
                }
            }
            groups.get(best).addAll(groups.remove(best + 1));
        }
        for (int i = 0; i < groups.size(); i++) {
            for (Tab tab : groups.get(i)) levels.put(tab.dragonClass(), i + 1);
        }
    }

    public void render(GuiGraphics graphics, List<Tab> tabs, int current,
            int leftX, int topY, int mouseX, int mouseY) {
        // Cleared on each call, so tabs missing from this frame leave nothing for renderTooltip or
        // clicked.
        hovered = null;
        boxes.clear();
        Map<DragonClass, Integer> levels = levels(tabs, current);

        for (Tab tab : tabs) {
            DragonClass c = tab.dragonClass();
            boolean right = right(tab, current);
            ON_RIGHT.put(c, right);
            String level = level(right, levels.get(c));
            String box = slot(c, right);

            int targetX = EDITOR.getX(level);
            // Moves the box slot to its level's x, so the editor shows the box where the tab
            // stands.
            EDITOR.get(box).x = targetX;
            Float shown = shownX.get(c);
            boolean sameSide = shownRight.get(c) != null && shownRight.get(c) == right;
            // While the side is unchanged, x moves a quarter of the way to the target each frame:
            // from 100 toward 120 it goes 105, then 108.75. A side change or a first draw jumps
            // straight to the target.
            float x = shown != null && sameSide ? shown + (targetX - shown) * SETTLE : targetX;
            shownX.put(c, x);
            shownRight.put(c, right);

            int[] clip = {leftX + Math.round(x), topY + EDITOR.getY(box),
                    EDITOR.getW(level), EDITOR.getH(box)};
            boxes.put(c, clip);
            // On page 0 the rectangle is stored, but nothing is drawn and no hover is tracked.
            if (current == 0) continue;

            boolean over = !BookLayoutEditor.ENABLED
                    && BookRenderHelper.isMouseOver(mouseX, mouseY, clip[0], clip[1], clip[2], clip[3]);
            if (over) hovered = tab;
            float ext = out.getOrDefault(c, 0.0F);
            // Hover is off while the layout editor is enabled. The extension moves 35% toward 1 or
            // 0; the first hovered frame gives 0.35, so the tab slides round(2.1) = 2 px outward.
            ext += ((over ? 1.0F : 0.0F) - ext) * 0.35F;
            out.put(c, ext);
            int shift = Math.round(SLIDE * ext) * (right ? 1 : -1);

            BookLayoutEditor.Slot art = EDITOR.get(box + ART);
            int artX = clip[0] + art.x + shift;
            int artY = clip[1] + art.y;
            // The dye row comes from completion, each row RIBBON_PITCH px down a 130 px tall
            // sheet, so row 2 starts at v 44.
            int v = ClassProgress.dye(ClassProgress.completion(c)) * RIBBON_PITCH;
            int sheetH = 130;
            // The scissor cuts the sliding art, icon and mark at the clip rectangle, hiding
            // whatever shifts past it.
            graphics.enableScissor(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
            if (right) {
                // Starting at u 34 with a width of -34 samples the strip backwards, mirroring the
                // ribbon for the right side.
                graphics.blit(ribbon(c), artX, artY, RIBBON_W, RIBBON_H,
                        RIBBON_W, v, -RIBBON_W, RIBBON_H, RIBBON_W, sheetH);
            } else {
                graphics.blit(ribbon(c), artX, artY, RIBBON_W, RIBBON_H,
                        0, v, RIBBON_W, RIBBON_H, RIBBON_W, sheetH);
            }
            BookLayoutEditor.Slot icon = EDITOR.get(box + ICON_SLOT);
            ClassProgress.drawIcon(graphics, c, clip[0] + icon.x + shift, clip[1] + icon.y,
                    Math.min(icon.w, icon.h));
            // Drawn after the icon, inside the same scissor; its first argument is the level
            // slot's scale, rounded.
            BookDepth.drawOver(graphics, Math.round(EDITOR.getScale(level)), leftX, topY);
            if (BookNews.unread(c)) {
                BookLayoutEditor.Slot mark = EDITOR.get(box + NEW_SLOT);
                BookNews.draw(graphics, clip[0] + mark.x + shift, clip[1] + mark.y,
                        Math.min(mark.w, mark.h));
            }
            graphics.disableScissor();
        }
    }

    /**
     * Uses the tab found by the last render. The class name is the title line, then the completion
     * percent, wrapped at 160 px.
     */
    public void renderTooltip(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        if (hovered == null) return;
        float done = ClassProgress.completion(hovered.dragonClass());
        BookRenderHelper.drawPanel(graphics, font,
                List.of(ClassProgress.name(hovered.dragonClass()), Component.translatable(
                        "book.bookofdragons.tab.complete", ClassProgress.percent(done))),
                mouseX, mouseY, 160, BookRenderHelper.COLOR_TEXT_DARK);
    }

    public int clicked(List<Tab> tabs, int current, int leftX, int topY,
                       double mouseX, double mouseY) {
        if (current == 0) return -1;
        for (Tab tab : tabs) {
            int[] box = boxes.get(tab.dragonClass());
            // Uses the rectangles from the last render, so a click before any render hits nothing.
            // The first tab in list order wins where boxes overlap; -1 means no tab was hit, or
            // the current page is 0.
            if (box != null && BookRenderHelper.isMouseOver(mouseX, mouseY,
                    box[0], box[1], box[2], box[3])) {
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                return tab.start();
            }
        }
        return -1;
    }
}
