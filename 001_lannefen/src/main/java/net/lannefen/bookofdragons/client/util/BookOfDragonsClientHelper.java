/*
 * Switches the client to a new BookOfDragonsScreen for the given dragon UUID, replacing whatever
 * screen Minecraft currently shows.
 */
package net.lannefen.bookofdragons.client.util;

import java.util.UUID;

import net.lannefen.bookofdragons.client.gui.book.BookOfDragonsScreen;
import net.minecraft.client.Minecraft;

public class BookOfDragonsClientHelper {

    /** Открывает книгу для указанного дракона. */
    public static void openBookScreen(UUID dragonUUID) {
        Minecraft.getInstance().setScreen(new BookOfDragonsScreen(dragonUUID));
    }
}
