package net.lannefen.bookofdragons.client.gui.book;

import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.entity.base.dragon.DragonClass;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.BookReadMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Marcas de "nuevo" en el bestiario: una esfera sobre los iconos de especie
 * sin leer, que se consume al abrir la ficha.
 */
public final class BookNews {

    private static final ResourceLocation SPHERE = ResourceLocation.fromNamespaceAndPath(
            "bookofdragons", "textures/gui/book/notif_sphere.png");

    /**
     * Texture size. draw always samples the full 8×8 image and scales it to the requested size.
     */
    private static final int SPHERE_SIZE = 8;
    /** Lado de la marca sobre el icono. */
    private static final int MARK = 8;

    private BookNews() {}

    /** Si la especie aún no tiene ficha leída (y las marcas están activas). */
    public static boolean unread(DragonType type) {
        // False when marks are disabled or there is no player or discovery data.
        if (!ModClientConfig.isBookNewMarks()) return false;
        DragonDiscoveryData k = data();
        return k != null && k.unread(type);
    }

    /** Si alguna especie de la clase está sin leer (para la pestaña). */
    public static boolean unread(DragonClass dc) {
        for (DragonType type : ClassProgress.species(dc)) {
            if (unread(type)) return true;
        }
        return false;
    }

    /** Posición y tamaño de la marca, centrada en la esquina superior derecha del icono. */
    public static int[] onIcon(int iconX, int iconY, int iconSize) {
        // Example: a 16-pixel icon at (100, 50) gives an 8-pixel mark at (112, 46), centered on
        // the icon's top-right corner.
        return new int[]{ iconX + iconSize - MARK / 2, iconY - MARK / 2, MARK };
    }

    /** Marca la ficha como leída (en memoria y en servidor). */
    public static void read(DragonType type) {
        DragonDiscoveryData k = data();
        // Species already read send nothing. The mark is cleared locally before the server is
        // told.
        if (k == null || !k.unread(type)) return;
        k.markRead(type);
        ControlNetwork.sendToServer(new BookReadMessage(type));
    }

    /** Pinta la esfera escalada en un cuadrado {@code size} desde (x, y). */
    public static void draw(GuiGraphics graphics, int x, int y, int size) {
        graphics.blit(SPHERE, x, y, size, size, 0.0F, 0.0F, SPHERE_SIZE, SPHERE_SIZE, SPHERE_SIZE, SPHERE_SIZE);
    }

    private static DragonDiscoveryData data() {
        Minecraft mc = Minecraft.getInstance();
        // Null without a player or without stored discovery data.
        if (mc.player == null) return null;
        return DiscoveryStore.get(mc.player).orElse(null);
    }
}
