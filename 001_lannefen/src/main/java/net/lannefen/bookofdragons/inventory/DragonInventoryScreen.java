/*
 * Draws the dragon inventory screen: a 176 by 166 background, the saddle and chest slot icons, and
 * a chest grid overlay only while the dragon has a chest. It also draws a small live model of the
 * dragon that turns toward the mouse. render stores the mouse position each frame so renderBg can
 * aim the model, then adds tooltips on top. The dragon comes from the menu and may be null, in
 * which case the model is skipped and the menu title is shown.
 */
package net.lannefen.bookofdragons.inventory;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class DragonInventoryScreen extends AbstractContainerScreen<DragonInventoryMenu> {
    private static final ResourceLocation DRAGON_INVENTORY_LOCATION =
            ResourceLocation.fromNamespaceAndPath("bookofdragons",
                    "textures/gui/dragon_inventory.png");
    private final DragonBase dragon;
    private float xMouse;
    private float yMouse;

    public DragonInventoryScreen(DragonInventoryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.dragon = menu.getDragon();
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Centers the panel. For example, a 480 wide screen gives x = (480 - 176) / 2 = 152.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        guiGraphics.blit(DRAGON_INVENTORY_LOCATION, x, y, 0, 0, this.imageWidth, this.imageHeight);
        if (this.dragon != null) {
            int entityX = x + 51;
            int entityY = y + 60;
            int entitySize = 17;
            // The mouse offset is taken from a point 50 pixels above the model's anchor, so the
            // dragon looks toward the mouse around its head height.
            renderDragonFollowsMouse(guiGraphics, entityX, entityY, entitySize,
                    entityX - xMouse, entityY - 50 - yMouse, this.dragon);
        }
        if (this.dragon != null && this.dragon.hasChest()) {
            // Copies a 90 by 54 region, five by three 18-pixel cells, from below the background in
            // the texture, placed around the storage slots.
            guiGraphics.blit(DRAGON_INVENTORY_LOCATION, x + 79, y + 17, 0, 166, 90, 54);
        }
        guiGraphics.blit(DRAGON_INVENTORY_LOCATION, x + 4, y + 36, 18, 220, 18, 18);
        guiGraphics.blit(DRAGON_INVENTORY_LOCATION, x + 4, y + 18, 0, 220, 18, 18);
    }

    // Temporarily turns the dragon toward the mouse, renders it, then restores its rotations
    private static void renderDragonFollowsMouse(GuiGraphics guiGraphics, int x, int y,
                                                 int scale,
                                                 float relativeMouseX, float relativeMouseY,
                                                 DragonBase dragon) {
        // atan keeps each angle within plus or minus pi/2 however far the mouse is. For example,
        // an offset of 40 gives atan(1) ≈ 0.785, so the body turns 15.7 and the head 31.4 degrees
        // off 180.
        float yaw = (float) Math.atan(relativeMouseX / 40.0f);
        float pitch = (float) Math.atan(relativeMouseY / 40.0f);
        // A half-turn about Z turns the model upright for the screen's downward y axis, and the
        // pitch tilt is folded in.
        Quaternionf pose = new Quaternionf().rotateZ(Mth.PI);
        Quaternionf camera = new Quaternionf().rotateX(pitch * 20.0f * Mth.DEG_TO_RAD);
        pose.mul(camera);
        // All five rotations are saved first, because rendering needs the overrides but the live
        // entity must keep its real facing afterwards.
        float bodyRot = dragon.yBodyRot;
        float yRot = dragon.getYRot();
        float xRot = dragon.getXRot();
        float headRotO = dragon.yHeadRotO;
        float headRot = dragon.yHeadRot;
        dragon.yBodyRot = 180.0f + yaw * 20.0f;
        dragon.setYRot(180.0f + yaw * 40.0f);
        dragon.setXRot(-pitch * 20.0f);
        dragon.yHeadRot = dragon.getYRot();
        dragon.yHeadRotO = dragon.getYRot();
        InventoryScreen.renderEntityInInventory(guiGraphics, x, y, scale, new Vector3f(), pose, camera, dragon);
        dragon.yBodyRot = bodyRot;
        dragon.setYRot(yRot);
        dragon.setXRot(xRot);
        dragon.yHeadRotO = headRotO;
        dragon.yHeadRot = headRot;
    }

    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Component dragonName = this.dragon != null ? this.dragon.getDisplayName()
                : this.title;
        guiGraphics.drawString(this.font, dragonName, 8, 6, 4210752, false);
        // The player inventory label sits at y = 166 - 96 + 2 = 72, just above the player slots.
        guiGraphics.drawString(this.font, this.playerInventoryTitle, 8,
                this.imageHeight - 96 + 2, 4210752, false);
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Stored here because renderBg reads these fields, not its own mouse arguments.
        this.xMouse = mouseX;
        this.yMouse = mouseY;
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
