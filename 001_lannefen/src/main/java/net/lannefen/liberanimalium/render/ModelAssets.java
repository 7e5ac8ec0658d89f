package net.lannefen.liberanimalium.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.clip.ClipReader;
import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.ModelFile;
import net.lannefen.liberanimalium.anim.core.model.RigFile;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigCube;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * Reads the two resource kinds the engine consumes: the compiled rig with its clips ({@link Compiled})
 * and the {@link Model} geometry. Each is read once per session and cached, so the same resource
 * always yields the same objects.
 */
public final class ModelAssets {
	private ModelAssets() {
	}

	/** Diagnostics through the mod logger. */
	private static final Logger LOGGER = Logs.get();

	/**
	 * Empty Optionals cache a missing or unreadable resource too, so it is not read again every
	 * frame; the maps cannot hold null values, hence Optional.
	 */
	private static final Map<ResourceLocation, Optional<Compiled>> COMPILED = new ConcurrentHashMap<>();
	private static final Map<String, Optional<Model>> MODELS = new ConcurrentHashMap<>();

	/** Drawn rig per model, by model identity. */
	private static final Map<Model, Rig> DRAWN = Collections.synchronizedMap(new IdentityHashMap<>());

	/**
	 * Drawn rig (identity) -> the {@link Model} it was baked from, or registered for via
	 * {@link #carries}.
	 */
	private static final Map<Rig, Model> MODEL_OF = Collections.synchronizedMap(new IdentityHashMap<>());

	/** The baked rig + parsed clips, for a species. */
	public record Compiled(Rig rig, ClipReader.ClipFile clips) {
	}

	/**
	 * The compiled rig for {@code style} (null when absent or unreadable). Cached; object identity
	 * stable across frames.
	 */
	public static Compiled compiled(ResourceLocation style) {
		if (style == null) {
			return null;
		}
		// The reader runs at most once per style until clear(). A failed read stays cached as
		// empty and is logged once.
		return COMPILED.computeIfAbsent(style, ModelAssets::readCompiled).orElse(null);
	}

	/**
	 * The {@code Model} for {@code geometry}, read against {@code compiled}. Cached per (path,
	 * compiled rig hash); null when absent or unreadable.
	 */
	public static Model model(ResourceLocation geometry, Rig compiled) {
		// A null argument returns null without touching the cache.
		if (geometry == null || compiled == null) {
			return null;
		}
		// Keyed by the compiled rig's structure hash, never the Rig object.
		return MODELS
			.computeIfAbsent(geometry + "@" + Long.toHexString(compiled.hash()),
				k -> readModel(geometry, compiled))
			.orElse(null);
	}

	/** True when the resource exists in the current resource packs. */
	public static boolean exists(ResourceLocation location) {
		return location != null && Minecraft.getInstance().getResourceManager().getResource(location).isPresent();
	}

	/**
	 * The drawn rig for a {@code Model}: its geometry baked onto the compiled skeleton. Cached by model
	 * identity and recorded in the {@link #modelOf} ledger.
	 */
	public static Rig drawn(Model model, Rig compiled) {
		// The lookup, bake and both puts run under DRAWN's own lock, so a model is baked once and
		// DRAWN and MODEL_OF stay paired. Once a model is cached, a later compiled argument is
		// ignored.
		synchronized (DRAWN) {
			Rig made = DRAWN.get(model);
			if (made == null) {
				made = bake(model, compiled);
				DRAWN.put(model, made);
				MODEL_OF.put(made, model);
			}
			return made;
		}
	}

	/** The source model a drawn rig was baked from or registered for; null when unknown. */
	public static Model modelOf(Rig drawn) {
		return drawn == null ? null : MODEL_OF.get(drawn);
	}

	/** Registers an externally composed rig as carrying {@code model}'s geometry. */
	public static void carries(Rig drawn, Model model) {
		if (drawn != null && model != null) {
			// This overwrites any earlier entry for the same rig, baked or registered.
			MODEL_OF.put(drawn, model);
		}
	}

	/** Drop every cache - resource reload. */
	public static void clear() {
		// After this, every lookup re-reads from the current resource packs, and objects handed
		// out earlier are no longer returned.
		COMPILED.clear();
		MODELS.clear();
		DRAWN.clear();
		MODEL_OF.clear();
	}

	/**
	 * The compiled rig's bones with the model's cubes attached to their owning bones. Cubes in range 3
	 * and cubes whose bone is outside the rig are left out. The compiled rig's helpers, sockets and
	 * hash are kept.
	 */
	private static Rig bake(Model model, Rig compiled) {
		java.util.List<java.util.List<RigCube>> cubes = new java.util.ArrayList<>();
		// There is one cube list per compiled bone, so every bone's index() must be below
		// compiled.size().
		for (int b = 0; b < compiled.size(); b++) cubes.add(new java.util.ArrayList<>());
		for (int c = 0; c < model.cubes(); c++) {
			if (model.range(c) == 3) continue;
			int owner = model.boneOf(c);
			// A cube whose bone index falls outside the compiled rig is dropped without a log
			// line.
			if (owner < 0 || owner >= compiled.size()) continue;
			cubes.get(owner).add(cube(model, c));
		}
		java.util.List<net.lannefen.liberanimalium.anim.core.rig.RigBone> bones = new java.util.ArrayList<>(compiled.size());
		for (var b : compiled.bones()) {
			bones.add(new net.lannefen.liberanimalium.anim.core.rig.RigBone(
				b.index(), b.name(), b.parent(), b.pivotX(), b.pivotY(), b.pivotZ(), b.restX(), b.restY(), b.restZ(),
				java.util.List.copyOf(cubes.get(b.index())), b.children(), b.helper()));
		}
		// The id and texture size come from the model. The hash is the compiled rig's, so the
		// drawn rig keys the same as its skeleton.
		return Rig.of(model.id(), model.textureWidth(), model.textureHeight(), bones,
			java.util.List.of(), compiled.helpers(), compiled.sockets(), compiled.hash());
	}

	private static net.lannefen.liberanimalium.anim.core.rig.RigCube cube(Model model, int c) {
		// authored corner order preserved; the cube's own transform stays identity. Faces whose
		// face_mask bit is off are left out.
		net.lannefen.liberanimalium.anim.core.rig.RigQuad[] quads =
			new net.lannefen.liberanimalium.anim.core.rig.RigQuad[6];
		// There are 12 floats per face whose mask bit is set. Mask 0b111111 gives 72 floats and
		// 0b000101 gives 24. Only bits 0-5 are read.
		float[] corners = new float[Integer.bitCount(model.faceMask(c)) * 12];
		int at = 0;
		for (int f = 0; f < 6; f++) {
			if ((model.faceMask(c) & (1 << f)) == 0) continue;
			float[] positions = new float[12];
			float[] uvs = new float[8];
			for (int k = 0; k < 4; k++) {
				int corner = model.faceCorner(c, f, k);
				positions[k * 3] = model.pointX(corner);
				positions[k * 3 + 1] = model.pointY(corner);
				positions[k * 3 + 2] = model.pointZ(corner);
				uvs[k * 2] = model.u(c, f, k);
				uvs[k * 2 + 1] = model.v(c, f, k);
			}
			System.arraycopy(positions, 0, corners, at, 12);
			at += 12;
			// quads keeps one slot per face index; slots of masked-off faces stay null.
			quads[f] = new net.lannefen.liberanimalium.anim.core.rig.RigQuad(
				positions, uvs, model.normal(c, f, 0), model.normal(c, f, 1), model.normal(c, f, 2));
		}
		int flags = model.flags(c);
		// Flag bits 4, 8 and 16 zero the cube's x, y and z scale. Other flag bits are not read
		// here.
		float sx = (flags & 4) != 0 ? 0f : 1f;
		float sy = (flags & 8) != 0 ? 0f : 1f;
		float sz = (flags & 16) != 0 ? 0f : 1f;
		return new net.lannefen.liberanimalium.anim.core.rig.RigCube(
			0f, 0f, 0f,
			sx, sy, sz, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
			false, null, corners, quads);
	}

	/**
	 * Returns null when the pack has no such resource. A read failure throws instead, and both
	 * readers turn either case into an empty result.
	 */
	private static byte[] bytes(ResourceLocation file) throws IOException {
		Optional<Resource> found = Minecraft.getInstance().getResourceManager().getResource(file);
		if (found.isEmpty()) {
			return null;
		}
		try (InputStream in = found.get().open()) {
			return in.readAllBytes();
		}
	}

	private static Optional<Compiled> readCompiled(ResourceLocation style) {
		try {
			byte[] bytes = bytes(style);
			if (bytes == null) {
				return Optional.empty();
			}
			RigFile.Compiled compiled = RigFile.read(bytes);
			ClipReader.ClipFile clips = compiled.clipFile();
			// Clip problems are warnings only; the rig and clips are still returned.
			for (String problem : clips.problems()) {
				LOGGER.warn("{}: {}", style, problem);
			}
			return Optional.of(new Compiled(compiled.rig(), clips));
		} catch (Exception exception) {
			LOGGER.error("Unable to read the compiled rig {}: {}", style, exception.getMessage());
			return Optional.empty();
		}
	}

	private static Optional<Model> readModel(ResourceLocation geometry, Rig compiled) {
		try {
			byte[] bytes = bytes(geometry);
			if (bytes == null) {
				return Optional.empty();
			}
			return Optional.of(ModelFile.read(bytes, compiled));
		} catch (Exception exception) {
			LOGGER.error("Unable to read the compiled model {}: {}", geometry, exception.getMessage());
			return Optional.empty();
		}
	}
}
