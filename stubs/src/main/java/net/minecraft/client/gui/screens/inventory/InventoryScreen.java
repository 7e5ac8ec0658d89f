// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: only the entity-preview helper is used.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen {
    private InventoryScreen() {}

    /** Headless: the entity is not drawn. */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
