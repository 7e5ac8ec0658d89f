package net.lannefen.bookofdragons.client.gui.book;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.PinDragonMessage;
import net.lannefen.bookofdragons.network.message.PinnedPlacesMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/**
 * Client view of the pinned dragons, kept in {@link DragonDiscoveryData}. Changing a pin is
 * sent to the server right away.
 */
public final class ClientPins {

  /** Pixel size of the icon. */
  public static final int SIZE = 8;

  private static final ResourceLocation PIN = ResourceLocation.fromNamespaceAndPath(
      "bookofdragons", "textures/gui/book/pin.png");

  /** Icon alpha when not pinned. */
  private static final float UNPINNED = 0.3F;

  /** Icon alpha when hovered but not pinned. */
  private static final float HOVERED = 0.75F;

  private ClientPins() {
  }

  /** Whether the dragon is pinned. */
  public static boolean pinned(UUID dragon) {
    // False when there is no player or no stored record.
    DragonDiscoveryData data = record();
    return data != null && data.isPinned(dragon);
  }

  /** Flips the pin on the client and tells the server. */
  public static void toggle(UUID dragon) {
    DragonDiscoveryData data = record();
    if (data == null) {
      return;
    }
    boolean pin = !data.isPinned(dragon);
    // When setPinned returns false, nothing is sent and no sound plays.
    if (!data.setPinned(dragon, pin)) {
      return;
    }
    ControlNetwork.sendToServer(new PinDragonMessage(dragon, pin));
    Minecraft.getInstance().getSoundManager()
        .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
  }

  /** Replaces the local set with what the server says it is - one-directional resync. */
  public static void sync(List<PinnedPlacesMessage.Place> places) {
    DragonDiscoveryData data = record();
    if (data == null) {
      return;
    }
    // Clears every local pin, then applies the server's set. Nothing is sent back.
    for (UUID id : data.pinned()) {
      data.setPinned(id, false);
    }
    for (PinnedPlacesMessage.Place place : places) {
      data.setPinned(place.dragon(), true);
    }
  }

  /** Draws the pin icon, faded unless pinned. */
  public static void draw(GuiGraphics graphics, int x, int y, boolean pinned, boolean hovered) {
    // Blending is needed for the faded alpha to show.
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    // Alpha is 1 when pinned, 0.75 when hovered, 0.3 otherwise.
    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, pinned ? 1.0F : hovered ? HOVERED : UNPINNED);
    graphics.blit(PIN, x, y, 0, 0, SIZE, SIZE, SIZE, SIZE);
    // Restores opaque white so later draws are not tinted.
    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    RenderSystem.disableBlend();
  }

  private static DragonDiscoveryData record() {
    Minecraft mc = Minecraft.getInstance();
    // Null without a player or without stored discovery data.
    return mc.player == null ? null : DiscoveryStore.get(mc.player).orElse(null);
  }
}
