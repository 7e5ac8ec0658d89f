package net.lannefen.liberanimalium.render;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.render.gpu.IrisQuad;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Flattened quad data for one skeleton: positions, normals, UVs, owning bone row and flip flags per
 * quad, plus derived face normals, tangents and mid-texture coordinates. Posed output is produced per
 * frame by {@link #transform} or {@link #transformBone}. Cached per skeleton ({@link #of}) and per
 * garment/wearer pair ({@link #worn}).
 */
public final class ModelMesh {
	/**
	 * For example, a mesh of 10 quads needs an output array of 150 floats.
	 */
	public static final int OUT_PER_QUAD = 15; // normal(3) + 4 * position(3)

	// base meshes, weakly keyed by skeleton
	private static final Map<Skeleton, ModelMesh> MESHES =
		Collections.synchronizedMap(new WeakHashMap<>());

	/** The number of cached base meshes ({@link #of}); worn meshes are not counted. */
	public static int cachedModels() {
		return MESHES.size();
	}

	public static ModelMesh of(Skeleton model) {
		// Two threads may both build the first mesh; putIfAbsent keeps one and the other is
		// discarded.
		ModelMesh mesh = MESHES.get(model);
		if (mesh == null) {
			mesh = new ModelMesh(model);
			ModelMesh raced = MESHES.putIfAbsent(model, mesh);
			if (raced != null) {
				mesh = raced; // a racing first build: one bundle wins
			}
		}
		return mesh;
	}

	// worn garment meshes: weakly keyed by the garment skeleton, then by the wearer's bone names
	private static final Map<Skeleton, Map<java.util.List<String>, ModelMesh>> WORN =
		Collections.synchronizedMap(new WeakHashMap<>());

	/** The garment mesh bound to the wearer's bone rows, cached per garment and wearer bone-name list. */
	public static ModelMesh worn(Skeleton worn, BoneMatrices wearer) {
		// Wearers with equal bone-name lists share one mesh. The rows depend only on those names,
		// in that order.
		java.util.Map<java.util.List<String>, ModelMesh> byWearer =
			WORN.computeIfAbsent(worn, m -> Collections.synchronizedMap(new java.util.HashMap<>()));
		return byWearer.computeIfAbsent(wearer.names(), w -> new ModelMesh(worn, wearer));
	}

	/** Drops every cached mesh - resource reload. */
	public static void clear() {
		MESHES.clear();
		WORN.clear();
	}

	private final int quads;
	private final float[] pos;   // quads * 12: p0x,p0y,p0z, p1x,...
	private final float[] nrm;   // quads * 3: normal0x,y,z
	private final float[] uv;    // quads * 8: corner0 u,v, corner1 u,v, ...
	private final int[] bone;    // quads: palette row of the owning bone

	/** Per quad the flip flags of its cube ({@link CubeMesh}). */
	private final byte[] flip;
	/** Layout bone → first quad index of its run. */
	private final int[] boneFirstQuad;
	private final int[] boneQuadCount;
	// derived per-quad attributes, computed once from the rest data
	private final float[] faceNormal;   // quads * 3
	private final float[] tangent;      // quads * 4
	private final float[] midTex;       // quads * 2

	private ModelMesh(Skeleton model) {
		this(model, null);
	}

	// With a wearer, each bone's quads point at the wearer's row of the same bone name; bones the
	// wearer lacks get row -1 and their quads are left out.
	private ModelMesh(Skeleton model, @Nullable BoneMatrices wearer) {
		BoneMatrices layout = BoneMatrices.of(model);
		// Maps each layout bone index to the palette row its quads read. The base mesh uses the
		// identity mapping, and -1 marks a bone that is left out.
		int[] row = new int[layout.size()];
		java.util.Map<String, Integer> wearerRows = new java.util.HashMap<>();
		if (wearer != null) {
			for (int i = 0; i < wearer.size(); i++) {
				// When the wearer repeats a bone name, the last index wins.
				wearerRows.put(wearer.bone(i).getName(), i);
			}
		}
		for (int i = 0; i < layout.size(); i++) {
			row[i] = wearer == null
				? i
				: wearerRows.getOrDefault(layout.bone(i).getName(), -1);
		}
		// The first pass only counts quads, so every array below is sized exactly before the
		// second pass fills it.
		int total = 0;
		for (int i = 0; i < layout.size(); i++) {
			if (row[i] < 0) continue;
			for (var cube : layout.bone(i).getCubes()) {
				total += CubeMesh.of(cube).quads();
			}
		}
		this.quads = total;
		this.pos = new float[total * 12];
		this.nrm = new float[total * 3];
		this.uv = new float[total * 8];
		this.bone = new int[total];
		this.flip = new byte[total];
		this.boneFirstQuad = new int[layout.size()];
		this.boneQuadCount = new int[layout.size()];
		int q = 0;
		for (int i = 0; i < layout.size(); i++) {
			Bone b = layout.bone(i);
			// Set even for skipped bones, so every run start is defined. A skipped bone gets count
			// 0 and the same start as the next bone.
			boneFirstQuad[i] = q;
			if (row[i] < 0) {
				boneQuadCount[i] = 0;
				continue;
			}
			for (var cube : b.getCubes()) {
				CubeMesh mesh = CubeMesh.of(cube);
				int n = mesh.quads();
				// CubeMesh arrays use the same per-quad strides: 12 positions, 3 normals and 8
				// UVs.
				System.arraycopy(mesh.positions(), 0, pos, q * 12, n * 12);
				System.arraycopy(mesh.normals(), 0, nrm, q * 3, n * 3);
				System.arraycopy(mesh.uv(), 0, uv, q * 8, n * 8);
				byte flags = mesh.flipFlags();
				for (int k = 0; k < n; k++) {
					bone[q + k] = row[i];
					flip[q + k] = flags;
				}
				q += n;
			}
			boneQuadCount[i] = q - boneFirstQuad[i];
		}
		// derived attributes per quad: face normal, tangent and mid-texture coordinate
		this.faceNormal = new float[total * 3];
		this.tangent = new float[total * 4];
		this.midTex = new float[total * 2];
		// This must run after every quad is filled. The tangent reads the face normal computed
		// just above it.
		for (int k = 0; k < total; k++) {
			IrisQuad.faceNormal(pos, k, faceNormal, k * 3);
			IrisQuad.tangent(pos, uv, k, faceNormal[k * 3], faceNormal[k * 3 + 1], faceNormal[k * 3 + 2],
				tangent, k * 4);
			IrisQuad.midTexCoord(uv, k, midTex, k * 2);
		}
	}

	/** First quad of a layout bone's run. */
	public int firstQuadOf(int boneIndex) {
		// boneIndex is a layout index, not a palette row.
		return boneFirstQuad[boneIndex];
	}

	/** Quad count of a layout bone's run ({@link #firstQuadOf}). */
	public int quadCountOf(int boneIndex) {
		return boneQuadCount[boneIndex];
	}

	/**
	 * Transforms one bone's run into {@code out} from index 0, {@link #OUT_PER_QUAD} floats per quad:
	 * the normal (transformed by {@code normal}, flipped per flip flags) then four positions
	 * (transformed by {@code pose}). Uses a shared scratch vector. Returns the quad count.
	 */
	public int transformBone(int boneIndex, Matrix4f pose, Matrix3f normal, float[] out) {
		// out must hold at least n * OUT_PER_QUAD floats; each call overwrites from index 0.
		final int first = boneFirstQuad[boneIndex];
		final int n = boneQuadCount[boneIndex];
		// Every mesh writes into the same static vector, so transformBone calls must not run on
		// two threads at once.
		Vector3f v = SCRATCH;
		for (int k = 0, o = 0; k < n; k++, o += OUT_PER_QUAD) {
			int q = first + k;
			v.set(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2]);
			normal.transform(v);
			final float nx = v.x, ny = v.y, nz = v.z;
			final int f = flip[q];
			// a flagged axis never yields a negative normal component
			out[o] = (nx < 0f && (f & 1) != 0) ? -nx : nx;
			out[o + 1] = (ny < 0f && (f & 2) != 0) ? -ny : ny;
			out[o + 2] = (nz < 0f && (f & 4) != 0) ? -nz : nz;
			for (int i = 0; i < 4; i++) {
				// Corner i of quad q starts at (q * 4 + i) * 3; quad 2, corner 1 starts at 27.
				int p = (q * 4 + i) * 3;
				pose.transformPosition(pos[p], pos[p + 1], pos[p + 2], v);
				// The normal sits at o; corner i follows at o + 3 + i * 3.
				int d = o + 3 + i * 3;
				out[d] = v.x;
				out[d + 1] = v.y;
				out[d + 2] = v.z;
			}
		}
		return n;
	}

	private static final Vector3f SCRATCH = new Vector3f();

	public int quads() {
		return quads;
	}

	/** Rest vertex positions (quads*12). */
	public float[] positions() {
		// The live array is returned, so writes through it change this mesh.
		return pos;
	}

	/** Rest normals (quads*3). */
	public float[] normals() {
		return nrm;
	}

	public float[] uv() {
		return uv;
	}

	/** Palette row per quad. */
	public int[] bones() {
		return bone;
	}

	/** Per-quad flip flags: bits 0/1/2 turn a negative transformed x/y/z normal component positive. */
	public byte[] flips() {
		return flip;
	}

	/** Per-quad face normal (quads*3). */
	public float[] faceNormals() {
		return faceNormal;
	}

	/** Per-quad tangent (quads*4). */
	public float[] tangents() {
		return tangent;
	}

	/** Per-quad mid-texture coordinate (quads*2). */
	public float[] midTexCoords() {
		return midTex;
	}

	/**
	 * Transforms every quad into {@code out} ({@link #OUT_PER_QUAD} floats per quad) using each quad's
	 * bone pose from {@code palette}: positions by the pose, normals by its normal matrix, flipped per
	 * flip flags.
	 */
	public void transform(Matrix4f[] palette, float[] out) {
		// Fresh scratch objects per call, so this path does not share SCRATCH with transformBone.
		Vector3f v = new Vector3f();
		Matrix3f normal = new Matrix3f();
		int lastBone = -1;
		for (int q = 0, o = 0; q < quads; q++, o += OUT_PER_QUAD) {
			int b = bone[q];
			// palette needs an entry for every row in bone[]. For a worn mesh those are the
			// wearer's rows.
			Matrix4f pose = palette[b];
			if (b != lastBone) { // the normal matrix once per run of the same bone, not per quad
				pose.normal(normal);
				lastBone = b;
			}
			v.set(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2]);
			normal.transform(v);
			final float nx = v.x, ny = v.y, nz = v.z;
			final int f = flip[q];
			out[o] = (nx < 0f && (f & 1) != 0) ? -nx : nx;
			out[o + 1] = (ny < 0f && (f & 2) != 0) ? -ny : ny;
			out[o + 2] = (nz < 0f && (f & 4) != 0) ? -nz : nz;
			for (int i = 0; i < 4; i++) {
				int p = (q * 4 + i) * 3;
				pose.transformPosition(pos[p], pos[p + 1], pos[p + 2], v);
				int d = o + 3 + i * 3;
				out[d] = v.x;
				out[d + 1] = v.y;
				out[d + 2] = v.z;
			}
		}
	}
}
