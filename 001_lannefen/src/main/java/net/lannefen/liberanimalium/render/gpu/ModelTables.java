package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.model.Model;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * A {@link Model}'s geometry uploaded into four texture buffers.
 *
 * <ul>
 *   <li>corner  one vec4 per corner: {@code x}{@code y}{@code z} = position, {@code w} = follow;</li>
 *   <li>cube    seven ivec4 per cube: the four corner indices of each of the six
 *       faces, then the face mask, the flip code, the profile index and the bone;</li>
 *   <li>face    eighteen vec4 per cube: for each face the four u/v pairs, then the
 *       normal;</li>
 *   <li>profile two vec4: anchor and dorsal x/y/z, then crease peak, u start,
 *       u end and the flags ({@code 1} pin u0, {@code 2} pin u1, {@code 4} edge
 *       extension).</li>
 * </ul>
 */
public final class ModelTables implements AutoCloseable {

    public static final int GRID = 2;

    /** Texels per record in the cube, face and profile buffers. */
    public static final int CUBE_TEXELS    = 7;
    public static final int FACE_TEXELS    = 18;
    public static final int PROFILE_TEXELS = 2;

    /** Units the four buffers bind on, {@code CORNER_UNIT + slot}. */
    public static final int CORNER_UNIT = 4, CUBE_UNIT = 5, FACE_UNIT = 6, PROFILE_UNIT = 7;

    /** Tables built so far, keyed by model identity. */
    private static final Map<Model, ModelTables> TABLES = Collections.synchronizedMap(new IdentityHashMap<>());

    /** The tables for {@code model}, building and uploading them on first use. */
    public static ModelTables of(Model model) {
        // The constructor issues GL calls, which need the render thread's context.
        RenderSystem.assertOnRenderThread();
        // Keys are compared by identity, so two distinct Model objects get separate tables even if
        // they are equal. computeIfAbsent runs under the map's lock, so each model is built once.
        return TABLES.computeIfAbsent(model, ModelTables::new);
    }

    /** Dispose every set built. */
    public static void clear() {
        // Iterating the values of a synchronized map needs the map's own lock held by hand.
        synchronized (TABLES) {
            for (ModelTables t : TABLES.values()) t.close();
            TABLES.clear();
        }
    }

    /** How many models currently have tables uploaded. */
    public static int cached() { return TABLES.size(); }

    private final Model model;
    private final int[] buffers  = new int[4];
    private final int[] textures = new int[4];

    private ModelTables(Model model) {
        this.model = model;

        int corners = model.corners();
        // The buffer always holds at least one texel, so an empty model still gets a non-empty
        // buffer whose bytes are left unwritten. 100 corners take 100 × 16 = 1600 bytes.
        ByteBuffer corner = MemoryUtil.memAlloc(Math.max(1, corners) * 4 * 4);
        for (int i = 0; i < corners; i++)
            corner.putFloat(model.pointX(i)).putFloat(model.pointY(i))
                  .putFloat(model.pointZ(i)).putFloat(model.follow(i));

        int cubes = model.cubes();
        // Each cube takes 7 ivec4 = 112 bytes, filled by 24 corner indices plus 4 codes. Its faces
        // take 18 vec4 = 288 bytes: 6 faces × (4 u/v pairs + a normal).
        ByteBuffer cube = MemoryUtil.memAlloc(Math.max(1, cubes) * CUBE_TEXELS * 16);
        ByteBuffer face = MemoryUtil.memAlloc(Math.max(1, cubes) * FACE_TEXELS * 16);

        for (int c = 0; c < cubes; c++) {
            // The put order is the layout the shader reads: face first, then corner.
            for (int f = 0; f < 6; f++)
                for (int k = 0; k < 4; k++) cube.putInt(model.faceCorner(c, f, k));
            cube.putInt(model.faceMask(c)).putInt(model.flips(c))
                .putInt(model.profileOf(c)).putInt(model.boneOf(c));
            for (int f = 0; f < 6; f++) {
                for (int k = 0; k < 4; k++) face.putFloat(model.u(c, f, k)).putFloat(model.v(c, f, k));
                // The zero w pads the normal to a whole texel, so each face is exactly 3 texels.
                face.putFloat(model.normal(c, f, 0)).putFloat(model.normal(c, f, 1))
                    .putFloat(model.normal(c, f, 2)).putFloat(0f);
            }
        }

        Model.Profile[] profiles = model.profiles();
        ByteBuffer profile = MemoryUtil.memAlloc(Math.max(1, profiles.length) * PROFILE_TEXELS * 16);
        for (Model.Profile p : profiles) {
            profile.putFloat(p.anchor()).putFloat(p.dorsalX()).putFloat(p.dorsalY())
                   .putFloat(p.dorsalZ());
            // The flags are stored as a float in an RGBA32F texel; the values 0..7 convert
            // exactly.
            int flags = (p.pinU0() ? 1 : 0) | (p.pinU1() ? 2 : 0) | (p.edgeExtension() ? 4 : 0);
            profile.putFloat(p.creasePeak()).putFloat(p.uStart()).putFloat(p.uEnd())
                   .putFloat((float) flags);
        }

        // GL copies the data at upload, so the CPU copies are freed here whether the uploads
        // succeed or fail.
        try {
            upload(0, corner,   GL30.GL_RGBA32F);
            upload(1, cube,     GL30.GL_RGBA32I);
            upload(2, face,     GL30.GL_RGBA32F);
            upload(3, profile,  GL30.GL_RGBA32F);
        } finally {
            MemoryUtil.memFree(corner); MemoryUtil.memFree(cube); MemoryUtil.memFree(face); MemoryUtil.memFree(profile);
        }
    }

    private void upload(int slot, ByteBuffer data, int format) {
        // After the puts the position sits at the end. glBufferData sends position..limit, so
        // without this rewind nothing would upload.
        data.position(0).limit(data.capacity());
        buffers[slot] = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffers[slot]);
        GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, data, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);

        textures[slot] = GL11.glGenTextures();
        int previous = GlStateManager._getActiveTexture();
        // This uses units 4 to 7, matching CORNER_UNIT..PROFILE_UNIT. The unit is bound only to
        // attach the buffer; bind() binds it again at draw time.
        GlStateManager._activeTexture(GL13.GL_TEXTURE4 + slot);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, textures[slot]);
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, format, buffers[slot]);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
        // Restoring through GlStateManager keeps its cached active unit in step with GL.
        GlStateManager._activeTexture(previous);
    }

    /** Bind all four buffers on their reserved units. */
    public void bind() {
        int previous = GlStateManager._getActiveTexture();
        for (int slot = 0; slot < 4; slot++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE4 + slot);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, textures[slot]);
        }
        GlStateManager._activeTexture(previous);
    }

    /** Unbind the four buffers from their units. */
    public static void release() {
        int previous = GlStateManager._getActiveTexture();
        for (int slot = 0; slot < 4; slot++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE4 + slot);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
        }
        GlStateManager._activeTexture(previous);
    }

    public Model model() { return model; }

    // ---- the emission contract ---------------------------------------------

    /** Vertices per entry of the given range on the triangle path. */
    public static int triangleVertices(int range) {
        // 36 = 6 faces × 2 triangles × 3 vertices. Range 2 is four times that and range 3 twice;
        // any other range, including 0 and 1, counts 36.
        return range == 3 ? 72 : (range == 2 ? 144 : 36);
    }

    /** Stream vertices per entry of the given range on the quad path. */
    public static int quadVertices(int range) {
        // Each face takes four vertices: 24 per entry, 96 for range 2, 48 for range 3.
        return range == 3 ? 48 : (range == 2 ? 96 : 24);
    }

    /** How many stream vertices one draw of this model consumes. */
    public int quadVertexCount() {
        int n = 0;
        // Only ranges 0..3 count. For example, 10 entries in range 0 and 2 in range 2 give 10 × 24
        // + 2 × 96 = 432.
        for (int r = 0; r < 4; r++) n += model.rangeCount(r) * quadVertices(r);
        return n;
    }

    @Override
    public void close() {
        for (int slot = 0; slot < 4; slot++) {
            // Zeroing the names makes a second close a no-op.
            if (textures[slot] != 0) GL11.glDeleteTextures(textures[slot]);
            if (buffers[slot]  != 0) GL15.glDeleteBuffers(buffers[slot]);
            textures[slot] = 0;
            buffers[slot]  = 0;
        }
    }
}
