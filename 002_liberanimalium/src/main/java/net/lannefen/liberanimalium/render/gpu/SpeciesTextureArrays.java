package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * One texture array per species, with each distinct texture a layer of it.
 *
 * <p>
 * A texture that cannot be read, or does not scale exactly into the array, gets {@link #NONE},
 * meaning the part draws on the CPU path.
 */
public final class SpeciesTextureArrays {
	private SpeciesTextureArrays() {
	}

	private static final Logger LOGGER = LogUtils.getLogger();

	/** The layer meaning "not in the array", so the caller falls back. */
	public static final int NONE = -1;

	/** The texture unit index the arrays are bound on. */
	public static final int UNIT = 0;

	/** The layer capacity a fresh array is created with. */
	static final int FIRST_CAPACITY = 8;

	/**
	 * Filled lazily by layerFor. A species' array has GL id 0 until its first texture is accepted.
	 */
	private static final Map<String, SpeciesArray> ARRAYS = new HashMap<>();

	/**
	 * The layer of {@code texture} in {@code species}' array, adding it on first sight, or
	 * {@link #NONE} when it cannot be added. A refused texture stays refused until
	 * {@link #forget(ResourceLocation)}.
	 */
	public static int layerFor(final String species, final ResourceLocation texture) {
		final SpeciesArray array = ARRAYS.computeIfAbsent(species, SpeciesArray::new);
		final Integer known = array.layers.get(texture);
		if(known != null) return known;
		// A refused texture is not read again on every call.
		if(array.refused.contains(texture)) return NONE;
		final int layer = array.add(texture);
		if(layer == NONE) array.refused.add(texture);
		return layer;
	}

	/** Binds {@code species}' array on texture unit 0, or texture 0 when it has no array. */
	public static void bind(final String species) {
		final SpeciesArray array = ARRAYS.get(species);
		final int id = array == null ? 0 : array.id;
		// Restore the previously active unit afterwards.
		final int previous = GlStateManager._getActiveTexture();
		GlStateManager._activeTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, id);
		GlStateManager._activeTexture(previous);
	}

	/** Leaves the unit's array binding empty. */
	public static void unbind() {
		final int previous = GlStateManager._getActiveTexture();
		GlStateManager._activeTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
		GlStateManager._activeTexture(previous);
	}

	/** Removes {@code texture} from every array, freeing its layer and clearing any refusal. */
	public static void forget(final ResourceLocation texture) {
		// The freed layer keeps its pixels until another texture is uploaded over it.
		for(final SpeciesArray array : ARRAYS.values()) array.remove(texture);
	}

	/** Deletes every array. */
	public static void release() {
		for(final SpeciesArray array : ARRAYS.values()) array.delete();
		ARRAYS.clear();
	}

	/** One summary line per species array. */
	public static List<String> report() {
		final List<String> out = new ArrayList<>();
		for(final SpeciesArray a : ARRAYS.values())
			out.add(String.format(Locale.ROOT, "%s: %dx%d, %d layers of %d, %d refused",
					a.species, a.width, a.height, a.layers.size(), a.capacity, a.refused.size()));
		return out;
	}

	/**
	 * One species' array, every layer stored at a single resolution with smaller textures scaled up
	 * by nearest neighbour. A texture is only accepted when the scale is exact.
	 */
	private static final class SpeciesArray {
		final String species;
		int id;
		int width;
		int height;
		int capacity;
		final Map<ResourceLocation, Integer> layers = new HashMap<>();
		final Set<ResourceLocation> refused = new HashSet<>();
		final ArrayDeque<Integer> free = new ArrayDeque<>();
		int next;

		SpeciesArray(final String species) {
			this.species = species;
		}

		int add(final ResourceLocation texture) {
			// Reading and uploading issue GL calls, so this must run on the render thread.
			RenderSystem.assertOnRenderThread();
			final Pixels pixels = read(texture);
			if(pixels == null) return NONE;
			// The array grows to the larger size on each axis. A 16x16 texture in a 32x32 array is
			// accepted and doubled. A 64x64 one regrows the array to 64x64. A 48x48 one is
			// refused, because 48 is not a multiple of 32.
			final int w = fit(width, pixels.width);
			final int h = fit(height, pixels.height);
			// The second test checks that the current layers still scale exactly into a grown
			// array.
			if(!exact(w, h, pixels.width, pixels.height) //
					|| (width > 0 && !exact(w, h, width, height))) {
				LOGGER.warn("{} is {}x{}, which does not scale exactly into the {} array at {}x{}; " //
						+ "it draws on the CPU path", texture, pixels.width, pixels.height, species, w, h);
				return NONE;
			}
			if(id == 0 || w != width || h != height) {
				// A first or resized array starts with at least eight layers.
				if(!recreate(w, h, Math.max(capacity, FIRST_CAPACITY))) return NONE;
			}
			// Freed layers are reused before new ones are taken.
			Integer slot = free.poll();
			if(slot == null) {
				// A full array doubles, for example 8 to 16 to 32. Past the driver limit the
				// texture is refused.
				if(next >= capacity && !recreate(width, height, capacity * 2)) return NONE;
				slot = next++;
			}
			upload(slot, pixels);
			layers.put(texture, slot);
			return slot;
		}

		void remove(final ResourceLocation texture) {
			final Integer slot = layers.remove(texture);
			if(slot != null) free.add(slot);
			refused.remove(texture);
		}

		/**
		 * Reallocates at a new size or capacity. When an array already existed it is deleted and
		 * every kept layer is read again from its source and uploaded into the new one.
		 */
		boolean recreate(final int w, final int h, final int wantCapacity) {
			final int max = GL11.glGetInteger(GL30.GL_MAX_ARRAY_TEXTURE_LAYERS);
			if(wantCapacity > max) {
				LOGGER.warn("The {} texture array wants {} layers, the driver allows {}", species,
						wantCapacity, max);
				return false;
			}
			// GL does not copy layers between textures, so the old id is kept only to delete it,
			// and the layers are uploaded again from their sources.
			final int old = id;
			id = GL11.glGenTextures();
			final int previous = GlStateManager._getActiveTexture();
			GlStateManager._activeTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, id);
			// A single level, so the texture is complete without mipmaps.
			GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL12.GL_TEXTURE_BASE_LEVEL, 0);
			GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL12.GL_TEXTURE_MAX_LEVEL, 0);
			// Null data allocates storage without filling it.
			GL12.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL11.GL_RGBA8, w, h, wantCapacity, 0,
					GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
			GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
			GlStateManager._activeTexture(previous);
			// Set before re-uploading, because upload scales every layer to the array's width and
			// height.
			width = w;
			height = h;
			capacity = wantCapacity;
			if(old != 0) {
				GL11.glDeleteTextures(old);
				// Iterates over a copy, because unreadable entries are removed from layers inside
				// the loop.
				for(final Map.Entry<ResourceLocation, Integer> e : new ArrayList<>(
						layers.entrySet())) {
					final Pixels p = read(e.getKey());
					if(p == null) {
						// A texture that can no longer be read gives up its layer.
						layers.remove(e.getKey());
						free.add(e.getValue());
						continue;
					}
					upload(e.getValue(), p);
				}
			}
			return true;
		}

		void upload(final int slot, final Pixels pixels) {
			final int[] scaled = scaleNearest(pixels.abgr, pixels.width, pixels.height, width, height);
			final int previous = GlStateManager._getActiveTexture();
			GlStateManager._activeTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, id);
			// Reset the unpack state rather than inherit it.
			GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
			GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
			GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
			// RGBA8 rows are whole multiples of four bytes, so an alignment of 4 adds no padding.
			GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
			// The slot is the z offset, and one layer deep.
			GL12.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, slot, width, height, 1, GL11.GL_RGBA,
					GL11.GL_UNSIGNED_BYTE, scaled);
			GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
			GlStateManager._activeTexture(previous);
		}

		void delete() {
			if(id != 0) {
				GL11.glDeleteTextures(id);
				id = 0;
			}
			layers.clear();
			refused.clear();
			free.clear();
			next = 0;
			capacity = 0;
			width = 0;
			height = 0;
		}
	}

	private record Pixels(int[] abgr, int width, int height) {
	}

	/**
	 * Nearest-neighbour resize: output pixel x of row y reads source pixel
	 * floor(x * sw / dw) of row floor(y * sh / dh).
	 */
	static int[] scaleNearest(final int[] src, final int sw, final int sh, final int dw,
			final int dh) {
		// Equal sizes return the source array itself, not a copy.
		if(sw == dw && sh == dh) return src;
		final int[] out = new int[dw * dh];
		for(int y = 0; y < dh; y++) {
			// Long arithmetic keeps y * sh from overflowing an int. With sw = 16 and dw = 32,
			// output x = 5 reads source 2.
			final int sy = (int) ((long) y * sh / dh);
			final int rowS = sy * sw;
			final int rowD = y * dw;
			for(int x = 0; x < dw; x++)
				out[rowD + x] = src[rowS + (int) ((long) x * sw / dw)];
		}
		return out;
	}

	/** The larger of the current and the wanted size. */
	static int fit(final int have, final int want) {
		return Math.max(have, want);
	}

	/** Whether an {@code x} by {@code y} image scales into {@code w} by {@code h} by whole factors. */
	static boolean exact(final int w, final int h, final int x, final int y) {
		// The positive checks also keep a zero-sized image from dividing by zero.
		return x > 0 && y > 0 && w % x == 0 && h % y == 0;
	}

	/**
	 * Reads a texture's RGBA pixels: from the image of a registered {@code DynamicTexture}, which is
	 * not closed here, otherwise from the resource. {@code null} when unreadable or not RGBA.
	 */
	private static Pixels read(final ResourceLocation texture) {
		final AbstractTexture registered =
				Minecraft.getInstance().getTextureManager().getTexture(texture, null);
		if(registered instanceof DynamicTexture dynamic) {
			final NativeImage image = dynamic.getPixels();
			if(image == null || image.format() != NativeImage.Format.RGBA) return null;
			try {
				return new Pixels(image.getPixelsRGBA(), image.getWidth(), image.getHeight());
			} catch (final IllegalStateException closed) {
				// The image has already been closed.
				return null;
			}
		}
		final Optional<Resource> resource =
				Minecraft.getInstance().getResourceManager().getResource(texture);
		if(resource.isEmpty()) return null;
		// Both the stream and the decoded image are closed on every path.
		try (InputStream in = resource.get().open();
			 NativeImage image = NativeImage.read(in)) {
			if(image.format() != NativeImage.Format.RGBA) return null;
			return new Pixels(image.getPixelsRGBA(), image.getWidth(), image.getHeight());
		} catch (final Exception e) {
			LOGGER.warn("Could not read {} for the species texture array: {}", texture, e.toString());
			return null;
		}
	}
}
