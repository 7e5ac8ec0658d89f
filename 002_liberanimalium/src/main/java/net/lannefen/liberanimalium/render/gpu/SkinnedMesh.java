package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.render.ModelMesh;

/**
 * One model's faces expanded into a single static quad buffer, cached per model until
 * {@link #clear()}. Every vertex of a quad carries the index of the bone that owns the quad, so the
 * whole body draws in one call over a set of bone matrices.
 */
public final class SkinnedMesh implements AutoCloseable {
	/**
	 * Weak keys, so a model that is no longer referenced drops out of the cache. The map is
	 * synchronized because of() may race on it.
	 */
	private static final Map<Skeleton, SkinnedMesh> MESHES =
			Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Every cached mesh under a weak reference to its model. A collected model's reference is
	 * queued, and the next of() or worn() closes that mesh's buffer.
	 */
	private static final ReferenceQueue<Skeleton> DROPPED = new ReferenceQueue<>();
	private static final Map<Reference<Skeleton>, SkinnedMesh> BUFFERS = new ConcurrentHashMap<>();

	private final VertexBuffer buffer;
	private final int quads;
	private final int bones;

	private SkinnedMesh(final VertexBuffer buffer, final int quads, final int bones) {
		this.buffer = buffer;
		this.quads = quads;
		this.bones = bones;
	}

	/**
	 * The model expanded and uploaded, or {@code null} when it has no faces. Two callers racing may
	 * both build; the one that loses closes its own buffer and takes the cached one.
	 */
	public static SkinnedMesh of(final Skeleton model) {
		closeDropped();
		// A model with no faces is never cached, so each call for it runs build again and returns
		// null.
		SkinnedMesh mesh = MESHES.get(model);
		if(mesh == null) {
			mesh = build(model);
			if(mesh == null) return null;
			// putIfAbsent on the synchronized map is atomic, so exactly one mesh per model is
			// kept.
			final SkinnedMesh raced = MESHES.putIfAbsent(model, mesh);
			if(raced != null) {
				mesh.close();
				mesh = raced;
			} else {
				BUFFERS.put(new WeakReference<>(model, DROPPED), mesh);
			}
		}
		return mesh;
	}

	/** Closes the buffers of collected models; a species' shared mesh stays open until clear(). */
	private static void closeDropped() {
		for(Reference<? extends Skeleton> ref; (ref = DROPPED.poll()) != null;) {
			final SkinnedMesh mesh = BUFFERS.get(ref);
			if(mesh != null && CANONICAL.values().stream().noneMatch(c -> c.mesh == mesh)) {
				BUFFERS.remove(ref);
				mesh.close();
			}
		}
	}

	public VertexBuffer buffer() { return this.buffer; }

	public int quads() { return this.quads; }

	/** The number of bones in the layout this mesh was built for. */
	public int bones() { return this.bones; }

	@Override
	public void close() {
		this.buffer.close();
	}

	/** Drops and closes every cached mesh. */
	public static void clear() {
		// The shared meshes and fit answers point at meshes closed here, so they are dropped under
		// the same lock.
		synchronized(MESHES) {
			// Every cached mesh, its model collected or not, is in BUFFERS.
			for(final SkinnedMesh mesh : BUFFERS.values()) mesh.close();
			BUFFERS.clear();
			MESHES.clear();
			CANONICAL.clear();
			FITS.clear();
		}
		WORN.clear();
	}

	/**
	 * A species' shared mesh, or {@code null} when this layout cannot use it.
	 *
	 * <p>
	 * The first mesh seen for a species becomes its shared one. A later layout shares it when its
	 * bone names match and its mesh has the same quad and bone counts; the answer is cached per
	 * layout. On {@code null} the caller draws its own mesh.
	 */
	public static SkinnedMesh canonical(final String species, final SkinnedMesh mesh,
			final BoneMatrices layout) {
		Canonical c = CANONICAL.get(species);
		if(c == null) {
			// The first caller's layout is recorded as fitting, so it never gets compared.
			c = new Canonical(mesh, names(layout));
			CANONICAL.put(species, c);
			FITS.put(layout, Boolean.TRUE);
			return mesh;
		}
		// Identity check: the shared mesh always fits its own species.
		if(mesh == c.mesh) return mesh;
		// Answers are keyed on the layout instance and held weakly, so each layout is compared
		// once.
		Boolean fits = FITS.get(layout);
		if(fits == null) {
			// Name lists compare in order, so the same bones listed in a different order do not
			// fit.
			fits = c.names.equals(names(layout)) && mesh.quads() == c.mesh.quads() //
					&& mesh.bones() == c.mesh.bones();
			FITS.put(layout, fits);
		}
		return fits ? c.mesh : null;
	}

	private static List<String> names(final BoneMatrices layout) {
		final List<String> out = new ArrayList<>(layout.size());
		for(int i = 0; i < layout.size(); i++) out.add(layout.bone(i).getName());
		return out;
	}

	private record Canonical(SkinnedMesh mesh, List<String> names) {}

	private static final Map<String, Canonical> CANONICAL = new HashMap<>();
	private static final Map<BoneMatrices, Boolean> FITS =
			Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Expansions of worn models, per worn model and per wearer's bone-name list.
	 *
	 * <p>
	 * Kept apart from {@link #MESHES} because the same worn model expands differently on wearers
	 * with different bones. Keying on the name list lets every wearer with the same hierarchy share
	 * one mesh.
	 */
	private static final Map<Skeleton, Map<List<String>, SkinnedMesh>> WORN =
			Collections.synchronizedMap(new WeakHashMap<>());

	public static SkinnedMesh worn(final Skeleton worn, final BoneMatrices wearer) {
		closeDropped();
		final Map<List<String>, SkinnedMesh> byWearer =
				WORN.computeIfAbsent(worn, m -> Collections.synchronizedMap(new HashMap<>()));
		final List<String> key = wearer.names();
		SkinnedMesh mesh = byWearer.get(key);
		if(mesh == null) {
			// The bone count comes from the wearer, because the quads' bone indices address the
			// wearer's matrices.
			mesh = build(ModelMesh.worn(worn, wearer), wearer.size());
			if(mesh == null) return null;
			final SkinnedMesh raced = byWearer.putIfAbsent(key, mesh);
			if(raced != null) {
				mesh.close();
				mesh = raced;
			} else {
				BUFFERS.put(new WeakReference<>(worn, DROPPED), mesh);
			}
		}
		return mesh;
	}

	/** Models currently expanded and cached. */
	public static int cachedModels() {
		return MESHES.size();
	}

	private static SkinnedMesh build(final Skeleton model) {
		return build(ModelMesh.of(model), BoneMatrices.of(model).size());
	}

	private static SkinnedMesh build(final ModelMesh gathered, final int bones) {
		final int quads = gathered.quads();
		if(quads == 0) return null;
		final Meshes.Vertices vertices =
				new Meshes.Vertices(SkinnedFormat.FORMAT, quads * 4);
		write(vertices, gathered);
		// STATIC: uploaded once, then only drawn.
		final VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
		// The buffer must be bound while uploading. Unbinding leaves no buffer bound for later
		// code.
		buffer.bind();
		Meshes.upload(buffer, VertexFormat.Mode.QUADS, vertices);
		VertexBuffer.unbind();
		return new SkinnedMesh(buffer, quads, bones);
	}

	/**
	 * Writes four vertices per quad: position, uv, the quad's normal, bone index and flip flags,
	 * face normal, tangent and mid texture coordinates.
	 */
	static void write(final Meshes.Vertices vertices, final ModelMesh mesh) {
		final float[] pos = mesh.positions();
		final float[] nrm = mesh.normals();
		final float[] uv = mesh.uv();
		final int[] bone = mesh.bones();
		final byte[] flip = mesh.flips();
		final float[] face = mesh.faceNormals();
		final float[] tan = mesh.tangents();
		final float[] mid = mesh.midTexCoords();
		for(int q = 0; q < mesh.quads(); q++) {
			// Narrowed to a short, so bone indices above 32767 would wrap.
			final short boneIndex = (short) bone[q];
			// Only the low three bits are kept, e.g. 0x0D becomes 5.
			final short flags = (short) (flip[q] & 7);
			// One normal per quad, shared by all four vertices.
			final float nx = nrm[q * 3];
			final float ny = nrm[q * 3 + 1];
			final float nz = nrm[q * 3 + 2];
			for(int i = 0; i < 4; i++) {
				// Per-vertex strides are 3 floats for position and 2 for uv. For q = 2 and i = 1,
				// p = 27 and t = 18.
				final int p = (q * 4 + i) * 3;
				final int t = (q * 4 + i) * 2;
				// The write order must match the element order of SkinnedFormat.FORMAT, one
				// nextElement per element.
				vertices.putFloat(0, pos[p]);
				vertices.putFloat(4, pos[p + 1]);
				vertices.putFloat(8, pos[p + 2]);
				vertices.nextElement(); // slot 0: position
				vertices.putFloat(0, uv[t]);
				vertices.putFloat(4, uv[t + 1]);
				vertices.nextElement(); // slot 1: uv
				vertices.putFloat(0, nx);
				vertices.putFloat(4, ny);
				vertices.putFloat(8, nz);
				vertices.nextElement(); // slot 2: the quad's normal
				vertices.putShort(0, boneIndex);
				vertices.putShort(2, flags);
				vertices.nextElement(); // slot 3: bone index and flip flags
				// Face normal, tangent and mid coordinates are per quad, with strides of 3, 4 and
				// 2.
				vertices.putFloat(0, face[q * 3]);
				vertices.putFloat(4, face[q * 3 + 1]);
				vertices.putFloat(8, face[q * 3 + 2]);
				vertices.nextElement(); // slot 4: the face normal
				vertices.putFloat(0, tan[q * 4]);
				vertices.putFloat(4, tan[q * 4 + 1]);
				vertices.putFloat(8, tan[q * 4 + 2]);
				vertices.putFloat(12, tan[q * 4 + 3]); // slot 5: tangent, four components
				vertices.nextElement();
				vertices.putFloat(0, mid[q * 2]);
				vertices.putFloat(4, mid[q * 2 + 1]);
				vertices.nextElement(); // slot 6: mid texture coordinates
				vertices.nextVertex();
			}
		}
	}
}
