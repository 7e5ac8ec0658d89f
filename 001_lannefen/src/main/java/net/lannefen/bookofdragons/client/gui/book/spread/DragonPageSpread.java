package net.lannefen.bookofdragons.client.gui.book.spread;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.client.gui.book.BookLayoutEditor;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.client.gui.book.BookTips;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonPages;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonRegistry;
import net.lannefen.bookofdragons.client.gui.book.DragonPortrait;
import net.lannefen.bookofdragons.client.gui.book.DragonStatGrader;
import net.lannefen.bookofdragons.client.gui.book.RadarGraph;
import net.lannefen.bookofdragons.client.gui.book.data.BondUnlocks;
import net.lannefen.bookofdragons.client.gui.book.data.SpeciesFacts;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonNames;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.DragonPageMessage;
import net.lannefen.bookofdragons.network.message.GiveDragonMessage;
import net.lannefen.bookofdragons.network.message.OpenDragonGUIFromBookMessage;
import net.lannefen.bookofdragons.network.message.ReleaseDragonMessage;
import net.lannefen.bookofdragons.network.message.RenameDragonMessage;
import net.lannefen.bookofdragons.network.message.SyncTamedDragonsMessage;
import net.lannefen.liberanimalium.fauna.know.SocialBookTuning;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * A spread about one tamed dragon, named by UUID: portrait, grades, compass,
 * temperament, needs, and the open, give, release and rename controls.
 */
public class DragonPageSpread extends EditableBookSpread {
    /**
     * The six stats, in the order the screen reads:
     * Constitution, Athletics, Agility, Prowess, Potential, Vigor.
     */
    private static final String[] STATS = {"CON", "ATH", "AGI", "PRW", "POT", "VIG"};

    /** Squared distance within which the dragon counts as near enough to open, give or release. */
    private static final double OPEN_RANGE_SQ = 10.0 * 10.0;

    private static final int INK = 0x3F3F3F;
    private static final int FADED = 0x8A7A62;
    /** Strip of need icons, one 9 px cell per need. */
    private static final ResourceLocation NEED_ICONS = ResourceLocation.fromNamespaceAndPath("bookofdragons",
            "textures/gui/book/needs.png");
    /**
     * Coloured word next to each need:
     * 0 soft green, 1 amber, 2 orange, 3 red.
     */
    private static final int[] STATE_COLORS = {0x2E7A3A, 0x6B5A2E, 0xA0662A, 0x99201E};
    /** Soft fill over a control when the mouse is on it. */
    private static final int HOVER = 0x30FFFFFF;
    /**
     * Size of the name tag in the page's corner that opens naming.
     */
    private static final int RENAME_ICON = 12;
    /** Backing behind the portrait. */
    private static final ResourceLocation BACKDROP = ResourceLocation.fromNamespaceAndPath("bookofdragons",
            "textures/gui/book/iconbacking.png");
    /** Drawn size of the square backdrop behind the portrait. */
    private static final int BACKDROP_SIZE = 88;
    /** The simple ruled lines used beneath the page's sections. */
    private static final ResourceLocation UNDERLINE_2 = ResourceLocation.fromNamespaceAndPath("bookofdragons",
            "textures/gui/book/underline2.png");
    private static final ResourceLocation UNDERLINE_3 = ResourceLocation.fromNamespaceAndPath("bookofdragons",
            "textures/gui/book/underline3.png");
    private static final ResourceLocation UNDERLINE_4 = ResourceLocation.fromNamespaceAndPath("bookofdragons",
            "textures/gui/book/underline4.png");
    /**
     * Round backing for the compass.
     */
    private static final ResourceLocation COMPASS_BACKING = ResourceLocation.fromNamespaceAndPath("bookofdragons",
            "textures/gui/book/compassbacking.png");
    /** Needs, in the order they are listed. */
    private static final String[] NEEDS = {"health", "hunger", "stamina", "rest"};
    /** Layout editor for the dragon page's slots. */
    private static final BookLayoutEditor EDITOR = new BookLayoutEditor();
    static {
        // The boolean is false for every LP_ slot and true for every RP_ slot. The numbers are the
        // slot's default position and size, as read back by sx, sy, ew and eh.
        EDITOR.add("LP_BACKDROP", "Portrait backdrop", 0x40CCAA00, false, 59, 47, 88, 88, 1f);
        EDITOR.add("LP_FIGURE", "Portrait", 0x4000CC00, false, 24, 36, 158, 110, 1f);
        EDITOR.add("LP_UNDERLINE2", "Portrait underline 2", 0xFF6600, false, 27, 138, 156, 7, 1f);
        EDITOR.add("LP_UNDERLINE3", "Stats underline", 0xFF6600, false, 32, 173, 146, 3, 1f);
        EDITOR.addText("LP_INFO", "Species, stage, bond", 0x8844CC, false, 26, 150, 154, 22, 1f);
        EDITOR.addText("LP_STATS", "Grades", 0x2288CC, false, 26, 176, 154, 40, 1f);
        EDITOR.add("LP_COMPASS", "Compass", 0x40CC2244, false, 152, 38, 26, 26, 1f);
        EDITOR.add("RP_TEMPER_LINE", "Temperament underline", 0xFF6600, true, 0, 26, 156, 7, 1f);
        EDITOR.add("RP_TRAITS", "Temperament", 0x2288CC, true, 4, 36, 154, 80, 0.5f);
        EDITOR.addText("RP_NEEDS_TITLE", "Needs title", 0xAA5500, true, 0, 120, 160, 10, 1f);
        EDITOR.add("RP_NEEDS_LINE", "Needs underline", 0xFF6600, true, 2, 134, 156, 7, 1f);
        EDITOR.addText("RP_NEEDS", "Needs", 0x22AA44, true, 6, 146, 150, 52, 1f);
        EDITOR.add("RP_OPEN", "Open button", 0xCC2244, true, 6, 204, 50, 16, 1f);
        EDITOR.add("RP_GIVE", "Give button", 0xCC2244, true, 59, 204, 46, 16, 1f);
        EDITOR.add("RP_RELEASE", "Release button", 0xCC2244, true, 108, 204, 46, 16, 1f);
        EDITOR.add("LP_RENAME", "Rename button", 0xCC2244, false, 168, 13, 12, 12, 1f);
        stored("dragon", EDITOR);
    }
    /**
     * How long an armed give or release button waits for its confirming click.
     */
    private static final long CONFIRM_MS = 3000;
    /** Colour of an armed button's label. */
    private static final int WARN = 0x99201E;
    /** Cardinal points behind the compass headings. */
    private static final String[] POINTS = {"north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"};
    /** Item drawn as the rename button. */
    private static final ItemStack NAME_TAG = new ItemStack(Items.NAME_TAG);
    private final UUID dragon;
    /**
     * Long.MIN_VALUE means not armed. Otherwise this holds the millisecond time of the arming
     * click, and armed() treats it as live for CONFIRM_MS after that.
     */
    private long releaseArmed = Long.MIN_VALUE;
    private long giveArmed = Long.MIN_VALUE;
    /** Which nearby player the give button is aimed at. */
    private int giveIndex;
    private String naming;

    public DragonPageSpread(UUID dragon) {
        super(EDITOR);
        this.dragon = dragon;
    }

    private static boolean armed(long since) {
        // The sentinel test must come first. Util.getMillis() minus Long.MIN_VALUE overflows to a
        // negative number, which is below CONFIRM_MS, so without the test a never-armed button
        // would count as armed.
        return since != Long.MIN_VALUE && Util.getMillis() - since < CONFIRM_MS;
    }

    /**
     * The synced record for this dragon, from the tamed-dragons sync.
     */
    private SyncTamedDragonsMessage.TamedDragonRecord record() {
        // Linear scan of the synced list. Null until this dragon has been synced.
        for (SyncTamedDragonsMessage.TamedDragonRecord r : ClientDragonRegistry.getDragons())
            if (r.uuid().equals(dragon)) return r;
        return null;
    }

    @Override
    public void render(GuiGraphics graphics, Font font,
                       int leftX, int topY, int mouseX, int mouseY, float partialTick) {
        // Asked every frame. get may return null until an answer arrives, and everything below
        // copes with a null page.
        ClientDragonPages.ask(dragon);
        DragonPageMessage.Page page = ClientDragonPages.get(dragon);
        SyncTamedDragonsMessage.TamedDragonRecord record = record();
        // Page data wins over the synced record. With neither, the name is whatever
        // DragonNames.shown makes of null, the type is null and the bond is 0.
        Component name = DragonNames.shown(page != null ? page.name() : record != null ? record.displayName() : null);
        DragonType type = typeOf(page != null ? page.type() : record != null ? record.type() : null);
        int bond = page != null ? page.bond() : record != null ? record.affection() : 0;

        // Title, with a blinking cursor while a new name is typed.
        drawTitle(graphics, font, false,
                naming == null ? name
                        : Component.literal(naming
                        + (Util.getMillis() / 500 % 2 == 0 ? "_" : " ")),
                true, leftX, topY);
        renameIcon(graphics, leftX, topY, mouseX, mouseY);

        if (type != null) {
            BookRenderHelper.renderScaledTexture(graphics, BACKDROP,
                    sx("LP_BACKDROP", leftX), sy("LP_BACKDROP", topY),
                    ew("LP_BACKDROP", BACKDROP_SIZE), eh("LP_BACKDROP", BACKDROP_SIZE),
                    BACKDROP_SIZE, BACKDROP_SIZE);
            line(graphics, UNDERLINE_2, "LP_UNDERLINE2", leftX, topY);
            line(graphics, UNDERLINE_3, "LP_UNDERLINE3", leftX, topY);
            // Portrait from the page's genetics, when known.
            DragonPortrait.draw(graphics, dragon, type, page != null ? page.genetics() : null,
                    sx("LP_FIGURE", leftX), sy("LP_FIGURE", topY), ew("LP_FIGURE", 158), eh("LP_FIGURE", 110));
            Component species = Component.translatable(type.getEntityType().getDescriptionId());
            Component second = DragonListSpread.bondName(bond);
            // The species line is index 0 and the bond line is index 1. overInfoLine is called
            // with index 1, so this order must not change.
            renderInfo(graphics, font, List.of(species, second), leftX, topY);
        }
        renderStats(graphics, font, page, leftX, topY);
        renderCompass(graphics, font, page, leftX, topY, partialTick);

        // Radar graph of the temperament, drawn empty until it is known.
        drawTitle(graphics, font, true, Component.translatable("book.bookofdragons.dragon.temperament"), false, leftX, topY);
        line(graphics, UNDERLINE_2, "RP_TEMPER_LINE", leftX, topY);
        List<Component> labels = new ArrayList<>();
        for (String trait : SpeciesFacts.TRAITS)
            labels.add(Component.translatable("book.bookofdragons.trait." + trait));
        // The temperament is drawn only when it has exactly one value per trait. Any other length
        // is treated as unknown.
        if (page != null && page.temper().length == SpeciesFacts.TRAITS.size())
            RadarGraph.draw(graphics, font, labels, page.temper(),
                    sx("RP_TRAITS", leftX), sy("RP_TRAITS", topY), ew("RP_TRAITS", 154), eh("RP_TRAITS", 80), es("RP_TRAITS"), INK,
                    0x40000000, 0x806B4A2B, 0xFF6B4A2B);
        else if (page != null)
            RadarGraph.draw(graphics, font, labels, new float[SpeciesFacts.TRAITS.size()],
                    sx("RP_TRAITS", leftX), sy("RP_TRAITS", topY), ew("RP_TRAITS", 154), eh("RP_TRAITS", 80), es("RP_TRAITS"), INK,
                    0x40000000, 0, 0);

        drawCentered(graphics, font, "RP_NEEDS_TITLE", Component.translatable("book.bookofdragons.dragon.needs"), BookRenderHelper.COLOR_TITLE, leftX, topY);
        line(graphics, UNDERLINE_4, "RP_NEEDS_LINE", leftX, topY);
        renderNeeds(graphics, font, page, leftX, topY);

        renderOpen(graphics, font, leftX, topY, mouseX, mouseY);
        renderHandOver(graphics, font, leftX, topY, mouseX, mouseY);
        renderEditorOverlay(graphics, font, leftX, topY, mouseX, mouseY);
        // While the layout editor is on, no tooltips or bond panel are drawn, and shownBond is not
        // updated.
        if (BookLayoutEditor.ENABLED) return;

        // Tooltips; the first match wins.
        if (over("RP_GIVE", 46, mouseX, mouseY, leftX, topY)) {
            // Checked before the pinned bond panel, so hovering the give button still shows its
            // card while the bond panel is pinned.
            drawPanel(graphics, font, giveCard(), mouseX, mouseY, 170, INK);
            return;
        }
        // Pinned first: the pin must not follow the cursor off whatever it is pinned to.
        shownBond = type != null ? bond : -1;
        if (bondPinned && type != null) {
            drawBond(graphics, font, type, bond);
            return;
        }
        if (type != null && overInfoLine(font, DragonListSpread.bondName(bond), 1,
                mouseX, mouseY, leftX, topY)) {
            drawPanel(graphics, font, bondLines(bond), mouseX, mouseY, 170, INK);
            return;
        }
        if (over("LP_RENAME", RENAME_ICON, mouseX, mouseY, leftX, topY)) {
            drawPanel(graphics, font, List.of(Component.translatable("book.bookofdragons.dragon.rename"),
                    Component.translatable("book.bookofdragons.dragon.rename.tip")), mouseX, mouseY, 170, INK);
            return;
        }
        if (over("RP_RELEASE", 46, mouseX, mouseY, leftX, topY)) {
            drawPanel(graphics, font, List.of(Component.translatable("book.bookofdragons.dragon.release"),
                    Component.translatable("book.bookofdragons.dragon.release.tip")), mouseX, mouseY, 170, INK);
            return;
        }
        if (BookRenderHelper.isMouseOver(mouseX, mouseY, sx("LP_COMPASS", leftX), sy("LP_COMPASS", topY), ew("LP_COMPASS", 26), eh("LP_COMPASS", 26))) {
            drawPanel(graphics, font, compassCard(page, partialTick), mouseX, mouseY, 170, INK);
            return;
        }
        int stat = statAt(font, mouseX, mouseY, leftX, topY);
        // Trait labels are hit-tested only when the graph is really drawn with values, matching
        // the condition used above.
        int trait = page != null && page.temper().length == SpeciesFacts.TRAITS.size()
                ? RadarGraph.labelAt(font, labels, labels.size(),
                sx("RP_TRAITS", leftX), sy("RP_TRAITS", topY), ew("RP_TRAITS", 154), eh("RP_TRAITS", 80), es("RP_TRAITS"), mouseX, mouseY) : -1;
        // Need rows are hit-tested only with live data, the same condition under which renderNeeds
        // draws them.
        int need = page != null && page.live() ? needAt(font, mouseX, mouseY, leftX, topY) : -1;
        // A row whose value is unreported is not drawn, so it is not hovered either.
        if (need >= 0 && states(page)[need] == null) need = -1;
        // Without a known temperament the graph area still gets a tooltip
        // saying it is unread.
        boolean unread = page != null && page.temper().length != SpeciesFacts.TRAITS.size()
                && BookRenderHelper.isMouseOver(mouseX, mouseY, sx("RP_TRAITS", leftX), sy("RP_TRAITS", topY), ew("RP_TRAITS", 154), eh("RP_TRAITS", 80));
        // The unread tooltip takes precedence over stat, trait and need tooltips.
        if (unread)
            drawPanel(graphics, font, List.of(Component.translatable("book.bookofdragons.dragon.temperament"),
                    Component.translatable("book.bookofdragons.dragon.temperament.unread")), mouseX, mouseY, 170, INK);
        else if (stat >= 0)
            drawPanel(graphics, font, statCard(page, STATS[stat]), mouseX, mouseY, 170, INK);
        else if (trait >= 0)
            drawPanel(graphics, font, BookTips.trait(SpeciesFacts.TRAITS.get(trait)), mouseX, mouseY, 170, INK);
        else if (need >= 0)
            drawPanel(graphics, font, needCard(page, need), mouseX, mouseY, 170, INK);
    }

    /**
     * Where to point: the dragon itself when it is loaded, else its last known
     * position if that is in the player's dimension; null when neither is available.
     */
    private @Nullable Vec3 target(DragonPageMessage.Page page, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        DragonBase body = ClientDragonPages.loaded(dragon);
        if (body != null) return body.getPosition(partialTick);
        if (page != null && page.where().known()) {
            // Dimensions are compared as ResourceLocation strings. A last known position in
            // another dimension gives no target, so whereWord falls back to other_world.
            if (!page.where().dimension().equals(mc.player.level().dimension().location()
                    .toString())) return null;
            return new Vec3(page.where().x(), page.where().y(), page.where().z());
        }
        return null;
    }

    /**
     * Which word to give: close / near / far / very_far when a target is
     * known, else kept, other_world or lost; null without a page.
     */
    private static @Nullable String whereWord(DragonPageMessage.Page page, @Nullable Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (at != null && mc.player != null) {
            double dx = at.x - mc.player.getX(), dz = at.z - mc.player.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Horizontal distance only; height is ignored. Below 24 blocks is close, below 128
            // near, below 512 far, and anything beyond is very_far.
            return d < 24 ? "close" : d < 128 ? "near" : d < 512 ? "far" : "very_far";
        }
        if (page == null) return null;
        if (page.where().kept()) return "kept";
        return page.where().known() ? "other_world" : "lost";
    }

    private void renderCompass(GuiGraphics graphics, Font font, DragonPageMessage.Page page,
                               int leftX, int topY, float partialTick) {
        int x = sx("LP_COMPASS", leftX), y = sy("LP_COMPASS", topY),
                size = ew("LP_COMPASS", 26);
        BookRenderHelper.renderOverlayTexture(graphics, COMPASS_BACKING, x, y, 26, 26);
        Vec3 at = target(page, partialTick);
        Minecraft mc = Minecraft.getInstance();
        if (at != null && mc.player != null) {
            Vec3 me = mc.player.getPosition(partialTick);
            // Yaw as Minecraft measures it: 0 is south (+Z), 90 is west (-X).
            float toward = (float) (Mth.atan2(-(at.x - me.x), at.z - me.z) * Mth.RAD_TO_DEG);
            // Relative to where the player looks, wrapped to [-180, 180). A result of 0 means
            // straight ahead, so the needle points up; 90 means the dragon is to the player's
            // right.
            float turn = Mth.wrapDegrees(toward - mc.player.getViewYRot(partialTick));
            needle(graphics, x + size / 2, y + size / 2, size / 2 - 3, turn);
        }
        String word = whereWord(page, at);
        if (word == null) return;
        Component line = BookText.of(Component.translatable("book.bookofdragons.dragon.where." + word));
        graphics.drawString(font, line,
                x + (size - font.width(line)) / 2, y + size + 1, FADED, false);
    }

    /**
     * Drawn needle, pointing up and rotated by turn degrees, in two-pixel cells:
     * a tapering dark head, then a lighter tail.
     */
    private static void needle(GuiGraphics graphics, int cx, int cy, int r, float turn) {
        // The angle is negated and each cell centre is rotated back into the needle's own upright
        // frame. needleAt then only has to describe an unrotated needle.
        double a = Math.toRadians(-turn), cos = Math.cos(a), sin = Math.sin(a);
        for (int gy = -r; gy <= r; gy += 2)
            for (int gx = -r; gx <= r; gx += 2) {
                // Sample the middle of each two-pixel cell, not its corner, so the shape stays
                // symmetric about the centre.
                double px = gx + 1, py = gy + 1;
                double lx = px * cos - py * sin, ly = px * sin + py * cos;
                int colour = needleAt(lx, ly, r);
                if (colour != 0)
                    graphics.fill(cx + gx, cy + gy, cx + gx + 2, cy + gy + 2, colour);
            }
    }

    /**
     * Colour of the needle at local (x, y), pointing up, or 0 outside it. The
     * head widens from a point at the top; below it a thin dark shaft runs to
     * the centre, and a lighter tail continues beneath.
     */
    private static int needleAt(double x, double y, int r) {
        double head = r * 0.45; // head is 45% of the radius
        if (y <= -r + head && y >= -r) {
            // Widening from a point at the top.
            double half = ((y + r) / head) * 3.0;
            return Math.abs(x) <= half ? 0xFF3F3F3F : 0;
        }
        if (Math.abs(x) > 1) return 0; // shaft column
        if (y < 0 && y > -r) return 0xFF3F3F3F; // dark shaft above the centre
        if (y >= 0 && y <= r - 2) return 0xFF8A7A62; // lighter tail below the centre
        return 0;
    }

    private List<Component> compassCard(DragonPageMessage.Page page, float partialTick) {
        List<Component> card = new ArrayList<>();
        card.add(Component.translatable("book.bookofdragons.dragon.where"));
        Vec3 at = target(page, partialTick);
        Minecraft mc = Minecraft.getInstance();
        if (at != null && mc.player != null) {
            // World heading: 0 is north (-Z), 90 is east (+X).
            double bearing = Math.toDegrees(Math.atan2(at.x - mc.player.getX(), -(at.z - mc.player.getZ())));
            // Round to the nearest of eight 45-degree sectors and wrap into 0..7. For example, 180
            // becomes 4 (south), and -45 becomes -1, which wraps to 7 (north_west). The order of
            // POINTS must follow this clockwise order from north.
            int point = Math.floorMod(Math.round(bearing / 45.0), 8);
            card.add(Component.translatable("book.bookofdragons.dragon.where.toward",
                    Component.translatable("book.bookofdragons.dragon.where.dir." + POINTS[point])));
        }
        String word = whereWord(page, at);
        if (word != null) card.add(Component.translatable("book.bookofdragons.dragon.where." + word));
        return card;
    }

    private void renderInfo(GuiGraphics graphics, Font font, List<Component> lines, int leftX, int topY) {
        int cx = sx("LP_INFO", leftX) + ew("LP_INFO", 154) / 2;
        int y = sy("LP_INFO", topY), pitch = BookText.line(font) + 1;
        for (int i = 0; i < lines.size(); i++) {
            Component line = BookText.of(lines.get(i));
            graphics.drawString(font, line, cx - font.width(line) / 2, y + i * pitch, INK, false);
        }
    }

    /**
     * Title and explanation of the bond value and its level.
     */
    private static List<Component> bondLines(int bond) {
        return new ArrayList<>(List.of(Component.translatable("book.bookofdragons.dragon.bond"),
                Component.translatable("book.bookofdragons.dragon.bond.tip", bond, SocialBookTuning.bondLevel(bond))));
    }

    /**
     * Whether the bond panel was clicked and stays where it was pinned.
     */
    private boolean bondPinned;
    /**
     * Whether the panel shows the whole ladder.
     */
    private boolean bondOpen;
    private int bondX, bondY;
    /**
     * The expand button from the last drawn frame, or null when hidden.
     */
    private int[] bondToggle;
    /**
     * Bond shown for this frame, or -1, for the click handler.
     */
    private int shownBond;

    private void drawBond(GuiGraphics graphics, Font font, DragonType type, int bond) {
        List<Component> lines = bondLines(bond);
        if (bondOpen) {
            // Levels are 100 bond apart, so each unlock is coloured like the
            // bond value at which its level begins.
            float per = 100f;
            for (BondUnlocks.Unlock unlock : BondUnlocks.of(type)) {
                // Level 1 takes the colour of bond 0, and level 3 the colour of bond 200.
                int colour = DragonListSpread.bondColor((int) ((unlock.level() - 1) * per));
                lines.add(Component.translatable("book.bookofdragons.bond.level", unlock.level(), unlock.text())
                        .withStyle(s -> s.withColor(colour)));
            }
        }
        int[] panel = drawPanel(graphics, font, lines, bondX, bondY, 220, INK);
        // Cleared before the null check so a panel that was not drawn leaves no stale hit box from
        // an earlier frame.
        bondToggle = null;
        if (panel == null) return;
        String glyph = bondOpen ? "-" : "+";
        int gx = panel[0] + panel[2] - BookRenderHelper.PANEL_PAD - font.width(glyph), gy = panel[1] + BookRenderHelper.PANEL_PAD;
        graphics.pose().pushPose();
        // Draw above the panel.
        graphics.pose().translate(0, 0, 401);
        graphics.drawString(font, glyph, gx, gy, INK, false);
        graphics.pose().popPose();
        // Pad the hit box around the small glyph.
        bondToggle = new int[] {gx - 3, gy - 3, font.width(glyph) + 6, 9 + 4};
    }

    private boolean clickBond(double mouseX, double mouseY, int leftX, int topY) {
        // A pinned panel owns the click: its button opens the ladder, anything
        // else puts the panel away.
        if (bondPinned) {
            if (bondToggle != null && BookRenderHelper.isMouseOver(mouseX, mouseY,
                    bondToggle[0], bondToggle[1], bondToggle[2], bondToggle[3])) {
                bondOpen = !bondOpen;
                click();
                return true;
            }
        } else if (shownBond >= 0 && overInfoLine(Minecraft.getInstance().font,
                DragonListSpread.bondName(shownBond), 1, (int) mouseX, (int) mouseY, leftX, topY)) {
            bondPinned = true;
            bondX = (int) mouseX;
            bondY = (int) mouseY;
            click();
            return true;
        }
        // When a panel was pinned, any other left click only puts it away and is consumed. With
        // nothing pinned this returns false, so the click passes on.
        boolean was = bondPinned;
        unpinBond();
        return was;
    }

    private void unpinBond() {
        bondPinned = false;
        bondOpen = false;
        bondToggle = null;
    }

    @Override
    public void left() {
        // Leaving the page puts the bond panel away, so it is not pinned on return.
        unpinBond();
        super.left();
    }

    /**
     * Whether the cursor is over the index-th info line, measured by the width of the given text.
     */
    private boolean overInfoLine(Font font, Component text, int index,
                                 int mouseX, int mouseY, int leftX, int topY) {
        int cx = sx("LP_INFO", leftX) + ew("LP_INFO", 154) / 2, pitch = BookText.line(font) + 1;
        int width = font.width(BookText.of(text));
        return BookRenderHelper.isMouseOver(mouseX, mouseY, cx - width / 2,
                sy("LP_INFO", topY) + index * pitch, width, pitch);
    }

    private int needPitch(Font font) {
        // A row is at least a text line plus 4 px, or the slot height shared among the four needs.
        // With the default 52 px that share is 13.
        return Math.max(BookText.line(font) + 4, eh("RP_NEEDS", 52) / NEEDS.length);
    }

    /**
     * Which need row the cursor is over, or -1; hit box in the
     * same geometry as renderNeeds.
     */
    private int needAt(Font font, int mouseX, int mouseY, int leftX, int topY) {
        int x = sx("RP_NEEDS", leftX), y = sy("RP_NEEDS", topY), pitch = needPitch(font);
        for (int i = 0; i < NEEDS.length; i++)
            if (BookRenderHelper.isMouseOver(mouseX, mouseY, x, y + i * pitch - 2, ew("RP_NEEDS", 150), pitch))
                return i;
        return -1;
    }

    /**
     * Tooltip for a need row: its name, its value as numbers, and for health
     * the injury details.
     */
    private static List<Component> needCard(DragonPageMessage.Page page, int need) {
        Component name = Component.translatable("book.bookofdragons.dragon." + NEEDS[need]);
        Component value = switch (need) {
            case 0 -> Component.translatable("book.bookofdragons.need.of",
                    Math.round(page.health()), Math.round(page.maxHealth()));
            case 1 -> Component.translatable("book.bookofdragons.need.of", Math.round(page.food()), 100);
            // Stamina is a 0..1 share, and food is shown out of 100. Rest is shown as 1 minus
            // sleepDebt, so a debt of 0.3 reads 70%.
            case 2 -> Component.translatable("book.bookofdragons.need.percent", Math.round(page.stamina() * 100));
            default -> Component.translatable("book.bookofdragons.need.percent",
                    Math.round((1 - page.sleepDebt()) * 100));
        };
        List<Component> card = new ArrayList<>(List.of(name, value));
        // Injury details belong to the health row.
        if (need == 0) card.addAll(injuryLines(page.injury()));
        return card;
    }

    /**
     * What the dragon is suffering, beyond the single word for how healthy it is;
     * empty when it is not hurt.
     */
    private static List<Component> injuryLines(DragonPageMessage.Injury injury) {
        List<Component> lines = new ArrayList<>();
        if (!injury.hurt()) return lines;
        if (injury.down())
            lines.add(Component.translatable("book.bookofdragons.injury.down"));
        if (injury.weaker() > 0)
            lines.add(Component.translatable("book.bookofdragons.injury.weaker", percent(injury.weaker())));
        if (!injury.broken().isEmpty()) {
            MutableComponent broken = Component.empty();
            for (String key : injury.broken()) {
                // A separator goes before every name except the first, so the list reads "a, b,
                // c".
                if (!broken.getSiblings().isEmpty()) broken.append(", ");
                broken.append(Component.translatable(key));
            }
            lines.add(Component.translatable("book.bookofdragons.injury.broken", broken));
        }
        if (injury.mendTicks() > 0) {
            // 24000 ticks make one day, rounded up. For example, 24001 ticks shows 2 days, and
            // anything from 1 to 24000 shows the single-day text.
            int days = (int) Math.ceil(injury.mendTicks() / 24000.0);
            lines.add(days <= 1
                    ? Component.translatable("book.bookofdragons.injury.mends_day")
                    : Component.translatable("book.bookofdragons.injury.mends_days", days));
        }
        return lines;
    }

    private static int percent(float share) {
        return Math.round(share * 100);
    }

    /**
     * The stat's tooltip, plus how much an injury currently weakens the dragon.
     */
    private static List<Component> statCard(DragonPageMessage.Page page, String stat) {
        List<Component> card = new ArrayList<>(BookTips.stat(stat));
        if (page != null && page.injury().weaker() > 0)
            card.add(Component.translatable("book.bookofdragons.injury.stat", percent(page.injury().weaker())));
        return card;
    }

    /**
     * Which of STATS the cursor is over, or -1; hit box over a label as it is
     * over a score, same geometry renderStats uses.
     */
    private int statAt(Font font, int mouseX, int mouseY, int leftX, int topY) {
        int x = sx("LP_STATS", leftX), y = sy("LP_STATS", topY),
                half = ew("LP_STATS", 154) / 2, pitch = BookText.line(font) + 2, width = 40;
        for (int i = 0; i < STATS.length; i++)
            if (BookRenderHelper.isMouseOver(mouseX, mouseY, x + (i / 3) * half, y + (i % 3) * pitch - 1, width, pitch))
                return i;
        return -1;
    }

    /**
     * Draws an underline texture in the given slot.
     */
    private void line(GuiGraphics graphics, ResourceLocation texture, String slot, int leftX, int topY) {
        BookRenderHelper.renderOverlayTexture(graphics, texture, sx(slot, leftX), sy(slot, topY), ew(slot, 0), eh(slot, 0));
    }

    private void renderStats(GuiGraphics graphics, Font font, DragonPageMessage.Page page, int leftX, int topY) {
        int x = sx("LP_STATS", leftX), y = sy("LP_STATS", topY);
        int half = ew("LP_STATS", 154) / 2, pitch = BookText.line(font) + 2;
        boolean known = page != null && page.stats().length == STATS.length;
        for (int i = 0; i < STATS.length; i++) {
            // Scores are rounded before grading. With missing or wrong-length stats, every grade
            // shows '?' in the faded colour.
            char grade = known ? DragonStatGrader.gradeFromScore(Math.round(page.stats()[i])) : '?';
            int color = known ? DragonStatGrader.gradeColor(grade) : FADED;
            int cx = x + (i / 3) * half, cy = y + (i % 3) * pitch;
            graphics.drawString(font, BookText.literal(STATS[i]), cx, cy, INK, false);
            graphics.drawString(font, BookText.literal(String.valueOf(grade)), cx + 30, cy, color, false);
        }
    }

    /**
     * One need as a word and a severity level from 0 to 3, which picks its colour.
     */
    private record State(
            String word,
            int level) {
    }

    private void renderNeeds(GuiGraphics graphics, Font font, DragonPageMessage.Page page, int leftX, int topY) {
        if (page == null) return;
        if (!page.live()) {
            // Without live data, say once that the dragon is away rather than
            // drawing empty rows.
            drawText(graphics, font, "RP_NEEDS",
                    List.of(Component.translatable("book.bookofdragons.dragon.away")), FADED, leftX, topY);
            return;
        }
        // Must stay in the same order as NEEDS, because the index also picks the label key, the
        // icon cell and the tooltip in needCard.
        State[] states = states(page);
        int x = sx("RP_NEEDS", leftX), y = sy("RP_NEEDS", topY), pitch = needPitch(font);
        int labelW = 0;
        for (String key : NEEDS)
            labelW = Math.max(labelW, font.width(BookText.of(Component.translatable("book.bookofdragons.dragon." + key))));
        int textX = x + 9 + 4;
        for (int i = 0; i < NEEDS.length; i++) {
            // A null state means the value was reported as negative. The whole row is skipped,
            // leaving a gap at its position.
            if (states[i] == null) continue;
            int ry = y + i * pitch;
            RenderSystem.enableBlend();
            // Cell i of a strip 9 * 4 = 36 px wide. Adding a need without widening the texture
            // would sample past its edge.
            graphics.blit(NEED_ICONS, x, ry - 1, i * 9, 0, 9, 9, 9 * NEEDS.length, 9);
            RenderSystem.disableBlend();
            graphics.drawString(font, BookText.of(Component.translatable("book.bookofdragons.dragon." + NEEDS[i])), textX, ry, INK, false);
            Component word = BookText.of(Component.translatable("book.bookofdragons.need." + states[i].word()));
            int wordX = textX + labelW + 8;
            // Levels run 0..3, matching the four entries of STATE_COLORS.
            graphics.drawString(font, word, wordX, ry, STATE_COLORS[states[i].level()], false);
            // Show how much the injury weakens the dragon beside its health word.
            if (i == 0 && page.injury().weaker() > 0)
                graphics.drawString(font,
                        BookText.of(Component.translatable("book.bookofdragons.injury.short",
                                percent(page.injury().weaker()))),
                        wordX + font.width(word) + 4, ry, STATE_COLORS[states[i].level()], false);
        }
    }

    /** The need rows' states in NEEDS order; a null one was reported as negative and is not drawn. */
    private static State[] states(DragonPageMessage.Page page) {
        return new State[] {health(page), fed(page), stamina(page), rest(page)};
    }

    private static State health(DragonPageMessage.Page page) {
        // Injury states take precedence over the health share.
        if (page.injury().down()) return new State("collapsed", 3);
        if (page.injury().hurt()) return new State("injured", 2);
        // A max health of 0 or less gives share 0, which reads as near_death.
        float share = page.maxHealth() > 0 ? page.health() / page.maxHealth() : 0;
        if (share >= 0.75F) return new State("hale", 0);
        if (share >= 0.5F) return new State("scratched", 1);
        if (share >= 0.25F) return new State("wounded", 2);
        return new State("near_death", 3);
    }

    private static State fed(DragonPageMessage.Page page) {
        float food = page.food();
        // A negative food value means none was reported. Full and fed both use level 0, so they
        // share the green colour.
        if (food < 0) return null;
        if (food >= 85) return new State("full", 0);
        if (food >= 60) return new State("fed", 0);
        if (food >= 40) return new State("peckish", 1);
        if (food >= 30) return new State("hungry", 2);
        return new State("starving", 3);
    }

    private static State stamina(DragonPageMessage.Page page) {
        float share = page.stamina();
        if (share < 0) return null;
        if (share >= 0.75F) return new State("fresh", 0);
        if (share >= 0.45F) return new State("steady", 1);
        if (share >= 0.2F) return new State("winded", 2);
        return new State("spent", 3);
    }

    private static State rest(DragonPageMessage.Page page) {
        if (page.sleepDebt() < 0) return null;
        float rested = 1 - page.sleepDebt();
        if (rested >= 0.75F) return new State("rested", 0);
        if (rested >= 0.5F) return new State("drowsy", 1);
        if (rested >= 0.25F) return new State("weary", 2);
        return new State("exhausted", 3);
    }

    @Nullable
    private static DragonType typeOf(@Nullable String name) {
        if (name == null) return null;
        try {
            // valueOf needs the exact constant name. An unknown name gives null, and the page then
            // draws without backdrop, portrait or species line.
            return DragonType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private boolean near() {
        DragonBase body = ClientDragonPages.loaded(dragon);
        Minecraft mc = Minecraft.getInstance();
        // Only a loaded dragon within range counts as near.
        return body != null && mc.player != null && body.distanceToSqr(mc.player) <= OPEN_RANGE_SQ;
    }

    /**
     * The open button. Always drawn; only lights when there is a body to open.
     */
    private void renderOpen(GuiGraphics graphics, Font font, int leftX, int topY, int mouseX, int mouseY) {
        int x = sx("RP_OPEN", leftX), y = sy("RP_OPEN", topY),
                w = ew("RP_OPEN", 50), h = eh("RP_OPEN", 16);
        drawBacking(graphics, x, y, w, h);
        Component label = BookText.of(Component.translatable("book.bookofdragons.dragon.open"));
        boolean near = near();
        graphics.drawString(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2,
                near ? INK : FADED, false);
        // The hover fill appears only when the button can act and the editor is off.
        if (near && !BookLayoutEditor.ENABLED && BookRenderHelper.isMouseOver(mouseX, mouseY, x, y, w, h))
            graphics.fill(x, y, x + w, y + h, HOVER);
    }

    private boolean over(String slot, int width, double mouseX, double mouseY, int leftX, int topY) {
        return BookRenderHelper.isMouseOver(mouseX, mouseY, sx(slot, leftX), sy(slot, topY), ew(slot, width),
                eh(slot, 16));
    }

    /**
     * Other non-spectator players within 16 blocks, nearest first.
     */
    private static List<Player> receivers() {
        Minecraft mc = Minecraft.getInstance();
        List<Player> near = new ArrayList<>();
        if (mc.level == null || mc.player == null) return near;
        double range = GiveDragonMessage.GIVE_RANGE;
        for (Player other : mc.level.players())
            if (other != mc.player && !other.isSpectator()
                    && other.distanceToSqr(mc.player) <= range * range)
                near.add(other);
        // Nearest first, recomputed every call. If players move, the same giveIndex can name
        // someone else, which is why the card always shows the current receiver.
        near.sort(Comparator.comparingDouble(p -> p.distanceToSqr(mc.player)));
        return near;
    }

    private Player receiver() {
        List<Player> near = receivers();
        if (near.isEmpty()) return null;
        // floorMod keeps the index inside the list even after giveIndex grows past its range or
        // the list shrinks.
        return near.get(Math.floorMod(giveIndex, near.size()));
    }

    private List<Component> giveCard() {
        Player to = receiver();
        if (!near())
            return List.of(Component.translatable("book.bookofdragons.dragon.give"),
                    Component.translatable("book.bookofdragons.dragon.too_far"));
        if (to == null)
            return List.of(Component.translatable("book.bookofdragons.dragon.give"),
                    Component.translatable("book.bookofdragons.dragon.give_nobody"));
        return List.of(Component.translatable("book.bookofdragons.dragon.give_to", to.getDisplayName()),
                Component.translatable("book.bookofdragons.dragon.give.tip"));
    }

    private void renderHandOver(GuiGraphics graphics, Font font, int leftX, int topY, int mouseX, int mouseY) {
        boolean near = near();
        button(graphics, font, "RP_GIVE", near && receiver() != null, armed(giveArmed), "book.bookofdragons.dragon.give",
                leftX, topY, mouseX, mouseY);
        button(graphics, font, "RP_RELEASE", near, armed(releaseArmed), "book.bookofdragons.dragon.release", leftX, topY, mouseX, mouseY);
    }

    private void button(GuiGraphics graphics, Font font, String slot, boolean live,
                        boolean armed, String key, int leftX, int topY, int mouseX, int mouseY) {
        int x = sx(slot, leftX), y = sy(slot, topY), w = ew(slot, 46), h = eh(slot, 16);
        drawBacking(graphics, x, y, w, h);
        Component label = BookText.of(Component.translatable(armed ? "book.bookofdragons.dragon.sure" : key));
        graphics.drawString(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2,
                !live ? FADED : armed ? WARN : INK, false);
        if (live && !BookLayoutEditor.ENABLED && BookRenderHelper.isMouseOver(mouseX, mouseY, x, y, w, h))
            graphics.fill(x, y, x + w, y + h, HOVER);
    }

    /**
     * Name tag in the top corner opens naming, and is filled while the title is a field you are typing into.
     */
    private void renameIcon(GuiGraphics graphics, int leftX, int topY, int mouseX, int mouseY) {
        int x = sx("LP_RENAME", leftX), y = sy("LP_RENAME", topY), size = ew("LP_RENAME", RENAME_ICON);
        // && binds tighter than ||, so the tag stays filled while naming even with the layout
        // editor on. Otherwise it fills only on hover.
        if (naming != null || !BookLayoutEditor.ENABLED && BookRenderHelper.isMouseOver(mouseX, mouseY, x, y, size, size))
            graphics.fill(x, y, x + size, y + size, HOVER);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        // Name tag art is 16 px; scale it into the corner.
        graphics.pose().scale(size / 16f, size / 16f, 1);
        graphics.renderItem(NAME_TAG, 0, 0);
        graphics.pose().popPose();
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button, int leftX, int topY) {
        // Bond readout asks first; a panel open owns every click while up.
        if (button == 0 && clickBond(mouseX, mouseY, leftX, topY)) return true;
        // The first click on the tag starts naming and a second one sends the name. Enter in
        // keyPressed sends it too.
        if (button == 0 && over("LP_RENAME", RENAME_ICON, mouseX, mouseY, leftX, topY)) {
            if (naming == null) {
                // Start typing a new name.
                naming = "";
            } else nameIt();
            click();
            return true;
        }
        // Rename works at any distance, but give, release and open need the dragon loaded and
        // near.
        if (!near()) return false;
        // Give handles its own buttons: right click cycles the receiver and left click arms or
        // confirms.
        if (over("RP_GIVE", 46, mouseX, mouseY, leftX, topY)) return clickGive(button);
        if (over("RP_RELEASE", 46, mouseX, mouseY, leftX, topY)) return clickRelease(button);
        if (button != 0) return false;
        if (!BookRenderHelper.isMouseOver(mouseX, mouseY, sx("RP_OPEN", leftX), sy("RP_OPEN", topY), ew("RP_OPEN", 50), eh("RP_OPEN", 16)))
            return false;
        ControlNetwork.sendToServer(new OpenDragonGUIFromBookMessage(dragon));
        click();
        return true;
    }

    /**
     * Left click arms, then confirms; right click moves to the next nearby player
     * and disarms, so the dragon is never sent to somebody the card did not name.
     */
    private boolean clickGive(int button) {
        Player to = receiver();
        // With nobody to give to, the click is not consumed.
        if (to == null) return false;
        if (button == 1) {
            // Moving to another receiver also clears the armed state, so a confirm always goes to
            // the player the card shows.
            giveIndex++;
            giveArmed = Long.MIN_VALUE;
            click();
            return true;
        }
        if (button != 0) return false;
        if (armed(giveArmed)) {
            ControlNetwork.sendToServer(new GiveDragonMessage(dragon, to.getUUID()));
            giveArmed = Long.MIN_VALUE;
        } else {
            giveArmed = Util.getMillis();
            // Arming one button disarms the other, so only one confirmation is ever pending.
            releaseArmed = Long.MIN_VALUE;
        }
        click();
        return true;
    }

    private boolean clickRelease(int button) {
        if (button != 0) return false;
        if (armed(releaseArmed)) {
            ControlNetwork.sendToServer(new ReleaseDragonMessage(dragon));
            releaseArmed = Long.MIN_VALUE;
        } else {
            releaseArmed = Util.getMillis();
            // Same exclusion as in clickGive.
            giveArmed = Long.MIN_VALUE;
        }
        click();
        return true;
    }

    private void nameIt() {
        ControlNetwork.sendToServer(new RenameDragonMessage(dragon, naming));
        naming = null;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers, int leftX, int topY) {
        if (naming == null) return super.keyPressed(keyCode, scanCode, modifiers, leftX, topY);
        // GLFW key codes: 257 and 335 are Enter and keypad Enter, 256 is Escape, and 259 is
        // Backspace. Escape drops the typed name without sending it.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) nameIt();
        else if (keyCode == GLFW.GLFW_KEY_ESCAPE) naming = null;
        else if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !naming.isEmpty()) naming = naming.substring(0, naming.length() - 1);
        // Every key is consumed while naming, so no other binding acts on the typed text.
        return true;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (naming == null) return false;
        // Control characters and '§', Minecraft's formatting-code sign, are refused. Names are
        // capped at 24 characters.
        if (!Character.isISOControl(character) && character != '§' && naming.length() < RenameDragonMessage.MAX_LENGTH)
            naming = naming + character;
        // Typed characters are consumed while naming, even ones that are refused.
        return true;
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
    }
}
