package net.lannefen.bookofdragons.client.gui.book;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * Draws parts of the book over what was already drawn, so they appear in front of it. Every pixel of
 * textures/gui/book/book.png is assigned a layer by book_depth.png (layer number × 32 per pixel). This
 * class builds, once, a front copy of the book per depth (layers 1 through that depth, the rest
 * transparent) and draws the requested copy on top.
 */
public final class BookDepth {

    /**
     * Highest depth with its own front copy; deeper requests in drawOver use this copy.
     */
    public static final int LAYERS = 7;

  private static final int W = 384, H = 256;                           // the book atlas
  private static final Logger LOGGER = Logs.get("BookDepth");
  private static final ResourceLocation BOOK =
    ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/book.png");
  private static final ResourceLocation DEPTH =
    ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/book_depth.png");
  /**
   * Filled by build() with keys 1 through LAYERS, or left empty when building fails.
   */
  private static final Map<Integer, ResourceLocation> FRONT = new HashMap<>();   // layer -> front copy
  /**
   * Set before building starts, so a missing or broken image is not tried again each frame. Only
   * reset() allows another attempt.
   */
  private static boolean built;

  /** Releases the built textures so the next draw builds them again. */
  public static void reset() {
    Minecraft mc = Minecraft.getInstance();
    // Releases each book_front_N texture so the next build() can register that name again.
    for (ResourceLocation tex : FRONT.values()) mc.getTextureManager().release(tex);
    FRONT.clear();
    built = false;
  }

  /**
   * Paint the front copy of the book holding layers 1 through {@code layers} (capped at LAYERS).
   * Nothing is drawn for a depth of 0 or less.
   */
  public static void drawOver(GuiGraphics graphics, int layers, int leftX, int topY) {
    if (layers <= 0) return;
    if (!built) build();

    // Layers above LAYERS use the full copy. If building failed, FRONT is empty, tex is null and
    // nothing is drawn.
    ResourceLocation tex = FRONT.get(Math.min(layers, LAYERS));
    if (tex != null) graphics.blit(tex, leftX, topY, 0, 0, W, H, W, H);
  }

  /**
   * Paint one page's half of the book, the left or the right one, as it lies flat: the parchment
   * a page's spread is drawn on.
   */
  public static void drawSheet(GuiGraphics graphics, boolean right, int leftX, int topY) {
    int u = right ? W / 2 : 0;
    graphics.blit(BOOK, leftX + u, topY, u, 0, W / 2, H, W, H);
  }

  private static void build() {
    // Set first so that a failure on the way still counts as built.
    built = true;
    // try-with-resources skips closing a null resource, so the null check below still runs. The
    // front images are handed to their DynamicTexture and are not closed here.
    try (NativeImage book = read(BOOK); NativeImage depth = read(DEPTH)) {
      // Both images are read at the same (x, y), so their sizes must match.
      if (book == null || depth == null || book.getWidth() != depth.getWidth()
          || book.getHeight() != depth.getHeight()) {
        LOGGER.warn("[BookDepth] book_depth.png missing or not the size of book.png; ribbons lie over the book");
        return;
      }

      Minecraft mc = Minecraft.getInstance();
      for (int d = 1; d <= LAYERS; d++) {
        NativeImage front = new NativeImage(book.getWidth(), book.getHeight(), true);
        for (int y = 0; y < book.getHeight(); y++)
          for (int x = 0; x < book.getWidth(); x++) {
            int layer = layer(depth.getPixelRGBA(x, y));
            // Pixels of layer 0 and of layers deeper than d become fully transparent.
            front.setPixelRGBA(x, y, layer >= 1 && layer <= d ? book.getPixelRGBA(x, y) : 0);
          }
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("bookofdragons", "book_front_" + d);
        mc.getTextureManager().register(tex, new DynamicTexture(front));
        FRONT.put(d, tex);
      }
    } catch (Exception e) {
      LOGGER.warn("[BookDepth] cannot build the book's layers: {}", e.toString());
    }
  }

  /** Layer = low colour byte / 32; mostly transparent pixels are layer 0. */
  private static int layer(int abgr) {
    // Alpha below 128 means the pixel is off every layer.
    if (abgr >>> 24 < 128) return 0;
    // The low byte is read as the layer value ×32. For example, 96 gives layer 3 and 224 gives
    // layer 7. 255 gives 8, which no copy includes.
    return Math.round((abgr & 0xFF) / 32f);
  }

  private static NativeImage read(ResourceLocation location) throws Exception {
    Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
    // A missing resource yields null, and build() checks for it.
    if (resource.isEmpty()) return null;
    try (InputStream in = resource.get().open()) {
      return NativeImage.read(NativeImage.Format.RGBA, in);
    }
  }

    private BookDepth() { }
}
