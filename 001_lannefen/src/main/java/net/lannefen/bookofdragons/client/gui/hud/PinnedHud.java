/*
 * Holds the client's list of pinned places, replaced as a whole by update or emptied by clear, and
 * draws it as a stack of rows over the HUD after the hotbar once clientInit has registered the
 * callback. box sizes the panel from the row count and asks the pinned place in the client config
 * for its corner, and draw lays the rows out downward from that corner. Both are public so the
 * arranger can draw the same panel, and render stays quiet while the arranger is open so the panel
 * is not drawn twice. Each row resolves a target position, which drives both its compass and its
 * distance line.
 */
package net.lannefen.bookofdragons.client.gui.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.client.gui.book.BookCompass;
import net.lannefen.bookofdragons.client.gui.book.BookRenderHelper;
import net.lannefen.bookofdragons.client.gui.book.BookText;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonPages;
import net.lannefen.bookofdragons.client.gui.book.spread.DragonListSpread;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonNames;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.message.PinnedPlacesMessage;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The pinned dragons on the HUD: one row each, with a compass, a head and a name.
 *
 * <p>The layout is shared with the arranger, so it can draw the real panel from the same numbers instead of inventing one.
 */
public final class PinnedHud {

    private PinnedHud() {}

    /**
     * Row size used by both box and draw; the rows are stacked with GAP pixels between them.
     */
    public static final int ROW_W = 112;
    public static final int ROW_H = 30;
    private static final int GAP = 2;
    private static final int HEAD = 16;
    // Paint splat behind the head, tinted with the dragon's colour
    private static final int SPLAT = 22;
    private static final int SPLAT_LEFT = 2;
    private static final ResourceLocation SPLAT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/paint_splat.png");

    private static final int INK = 0x3F3F3F;
    private static final int FADED = 0x8A7A62;

    /**
     * Always replaced, never changed in place, so a list handed out by places() stays as it was.
     */
    private static List<PinnedPlacesMessage.Place> places = List.of();

    public static void clientInit() {
        ClientEvents.HUD_AFTER_HOTBAR.register(PinnedHud::render);
    }

    public static void update(List<PinnedPlacesMessage.Place> incoming) {
        // List.copyOf makes an unmodifiable snapshot and throws on a null list or null elements.
        places = List.copyOf(incoming);
    }

    public static void clear() {
        places = List.of();
    }

    public static List<PinnedPlacesMessage.Place> places() {
        return places;
    }

    private static void render(GuiGraphics graphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn with no player, with the GUI hidden, with no pins, or while the
        // arranger draws its own copy.
        if (mc.player == null || mc.options.hideGui || places.isEmpty() || mc.screen instanceof HudPlacesScreen) {
            return;
        }
        int[] box = box(graphics.guiWidth(), graphics.guiHeight(), places.size());
        draw(graphics, mc.font, box[0], box[1], places, partialTick);
    }

    /** Where the panel goes, from the client config, and its size. */
    public static int[] box(int screenW, int screenH, int rows) {
        int w = ROW_W;
        // For 3 rows: 3 × 32 − 2 = 94; with 0 rows the max keeps one row's height of 30 instead of
        // −2.
        int h = Math.max(ROW_H, rows * (ROW_H + GAP) - GAP);
        int[] at = ModClientConfig.INSTANCE.pinnedHud.place(screenW, screenH, w, h);
        return new int[] {at[0], at[1], w, h};
    }

    public static void draw(GuiGraphics graphics, Font font, int x, int y, List<PinnedPlacesMessage.Place> rows, float partialTick) {
        for (int i = 0; i < rows.size(); i++) {
            // Row i starts i × 32 pixels below the panel's top.
            row(graphics, font, rows.get(i), x, y + i * (ROW_H + GAP), partialTick);
        }
    }

    private static void row(GuiGraphics graphics, Font font, PinnedPlacesMessage.Place place, int x, int y, float partialTick) {
        BookRenderHelper.renderStrip(graphics, x, y, ROW_W, ROW_H, 1);

        // The compass points at the dragon when its position is known.
        Vec3 at = target(place, partialTick);
        // The compass is a 26-pixel square inset 2 pixels, and its target may be null.
        BookCompass.draw(graphics, x + 2, y + 2, ROW_H - 4, at, partialTick, INK, FADED);

        // This works out to x + 30, just to the right of the compass.
        int iconX = x + ROW_H - 4 + 4;
        int cy = y + ROW_H / 2;
        // A negative colour means the dragon has none to show.
        if (place.rgb() >= 0) {
            int rgb = place.rgb();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Each channel is split out and scaled to 0–1; for 0x102030 that gives red 16/255,
            // green 32/255 and blue 48/255.
            RenderSystem.setShaderColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
            graphics.blit(SPLAT_TEXTURE, iconX - 3 - SPLAT_LEFT, cy - SPLAT / 2, 0, 0, SPLAT, SPLAT, SPLAT, SPLAT);
            // Resets the shader colour so later draws are not tinted with the splat colour.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }

        DragonType type = type(place.species());
        if (type != null) {
            // The whole 64×64 head texture is drawn scaled down to 16×16.
            graphics.blit(DragonListSpread.head(type), iconX, cy - HEAD / 2, HEAD, HEAD, 0, 0, 64, 64, 64, 64);
        }

        int textX = iconX + HEAD + 4;
        // With x = 0 this gives textX 50 and textW 112 − 4 − 50 = 58.
        int textW = x + ROW_W - 4 - textX;
        // The species' entity name is used only when the name is empty and the species parsed;
        // otherwise DragonNames.shown gets the stored name, even if it is empty.
        Component name = place.name().isEmpty() && type != null
                ? Component.translatable(type.getEntityType().getDescriptionId())
                : DragonNames.shown(place.name());
        // Name and distance are cut to fit the row.
        graphics.drawString(font, fit(font, name.getString(), textW), textX, cy - 9, INK, false);
        graphics.drawString(font, fit(font, distance(at, place).getString(), textW), textX, cy + 1, FADED, false);
    }

    /** Where the dragon is, when anything can say so. */
    @Nullable
    private static Vec3 target(PinnedPlacesMessage.Place place, float partialTick) {
        // A loaded dragon entity wins and gives an interpolated position.
        DragonBase body = ClientDragonPages.loaded(place.dragon());
        if (body != null) {
            return body.getPosition(partialTick);
        }
        Minecraft mc = Minecraft.getInstance();
        // Reported coordinates count only when they are known and in the player's current
        // dimension, compared as resource-location strings.
        if (place.known() && mc.player != null && place.dimension().equals(mc.player.level().dimension().location().toString())) {
            return new Vec3(place.x(), place.y(), place.z());
        }
        return null;
    }

    private static Component distance(@Nullable Vec3 at, PinnedPlacesMessage.Place place) {
        Minecraft mc = Minecraft.getInstance();
        if (at != null && mc.player != null) {
            double dx = at.x - mc.player.getX();
            double dz = at.z - mc.player.getZ();
            // Only the horizontal distance is measured, ignoring height; dx 30 and dz 40 give 50.
            return Component.translatable("book.bookofdragons.pinned.distance", (int) Math.round(Math.sqrt(dx * dx + dz * dz)));
        }
        // When no target is found, kept is checked before known.
        return Component.translatable(place.kept() ? "book.bookofdragons.dragon.where.kept"
                : place.known() ? "book.bookofdragons.dragon.where.other_world" : "book.bookofdragons.dragon.where.lost");
    }

    private static Component fit(Font font, String text, int width) {
        Component out = BookText.literal(text);
        // Drops one character per pass and adds a dot, so "Stormfly" becomes "Stormfl.", then
        // "Storm.", and so on; it stops at one character even if that is still too wide, and text
        // that fits is returned with no dot.
        while (font.width(out) > width && text.length() > 1) {
            text = text.substring(0, text.length() - 1);
            out = BookText.literal(text + ".");
        }
        return out;
    }

    @Nullable
    private static DragonType type(String species) {
        try {
            // Needs an exact constant name; any other string gives null, which means no head and
            // no species name.
            return DragonType.valueOf(species);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Sample rows, for placing the panel before there is anything to pin. */
    public static List<PinnedPlacesMessage.Place> samples() {
        List<PinnedPlacesMessage.Place> out = new ArrayList<>();
        DragonType[] shown = {DragonType.NIGHTFURY, DragonType.DEADLY_NADDER, DragonType.GRONCKLE};
        for (int i = 0; i < shown.length; i++) {
            // Each sample gets its own UUID and an empty name; only the second has a colour, and
            // known is false, so its coordinates are never used for the compass.
            out.add(new PinnedPlacesMessage.Place(new UUID(0, i), shown[i].name(), "", i == 1 ? 0xB02E26 : -1,
                    false, false, 0, 0, 0, ""));
        }
        return out;
    }
}
