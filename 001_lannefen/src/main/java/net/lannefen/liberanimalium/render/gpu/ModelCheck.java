package net.lannefen.liberanimalium.render.gpu;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.ModelMath;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.membrane.MembraneProfiles;

import org.joml.Vector3f;

/**
 * Checks the feedback pass against the CPU: reads the GPU's vertex positions
 * back ({@link ModelFeedback#readBack}) and lays them against
 * {@link MembraneProfiles} and {@link ModelMath} computing the same frame,
 * then reports the largest gap in chat.
 */
public final class ModelCheck {
    private ModelCheck() {}

    /**
     * The largest gap, in blocks, that still counts as a pass.
     */
    public static final float TOLERANCE = 1f / 1024f;

    /** Bodies waiting to be checked, removed as soon as one is reported. */
    private static final Set<Integer> PENDING = ConcurrentHashMap.newKeySet();

    public static String request(int entityId) {
        PENDING.add(entityId);
        return "§7checking on the next frame the body is drawn";
    }

    /**
     * Runs a pending check for this body, at most once per request.
     */
    static void run(FaunaBase body, Model model, Rig rig, BonePalettes.Frame frame, boolean[] draw, boolean[] helperDraw, float partialTick) {
        // remove() succeeds only once per request, so each request reports once. The isEmpty()
        // test skips the set lookup on frames with nothing pending.
        if (PENDING.isEmpty() || !PENDING.remove(body.getId())) {
            return;
        }
        float[] heights = MembraneProfiles.heights(body, partialTick, model, rig, frame);
        // Identity root and normal matrices, so no world placement is added to what is read back.
        float[] gpu = ModelFeedback.readBack(ModelTables.of(model), new org.joml.Matrix4f(), new org.joml.Matrix3f(), frame, draw, helperDraw, heights);

        String message;
        if (gpu == null) {
            message = "§cthe check needs the feedback program: " + ModelFeedback.unavailableBecause();
        } else {
            message = compare(model, MembraneProfiles.rows(frame), draw, heights, gpu);
        }
        // With no player the message is dropped, but the request has already been used up.
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(message), false);
        }
    }

    /**
     * Walks the vertices in emission order and measures each against the
     * position the CPU gives it. Quads of undrawn bones and quads the GPU
     * collapsed to a single point are skipped.
     */
    private static String compare(Model model, org.joml.Matrix4fc[] rows, boolean[] draw, float[] heights, float[] gpu) {
        float worst = 0f;
        int worstCube = -1;
        int checked = 0;

        // Vertex cursor into the read-back data; advances over every quad, drawn or not.
        int v = 0;
        Vector3f[] quad = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        Vector3f[] corners = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        Vector3f dorsal = new Vector3f();
        for (int r = 0; r < 4; r++) {
            // Ranges 0 to 3 are walked in the same order the GPU emits them, so v lines up with
            // the read-back data.
            for (int c = model.rangeStart(r); c < model.rangeStart(r) + model.rangeCount(r); c++) {
                int quads = ModelTables.quadVertices(r) / 4;
                // A bone index past the mask counts as not drawn.
                boolean shown = model.boneOf(c) < draw.length && draw[model.boneOf(c)];
                for (int q = 0; q < quads; q++, v += 4) {
                    if (!shown || collapsed(gpu, v)) {
                        continue;
                    }
                    for (int k = 0; k < 4; k++) {
                        point(model, rows, heights, r, c, q, k, quad[k], corners, dorsal);
                    }
                    if (r == 3) {
                        // Membrane quads 0 to 5 face along the dorsal direction and 6 to 11 face
                        // against it. negate() writes into a new vector, so dorsal itself is left
                        // untouched.
                        windToward(quad, q < 6 ? dorsal : dorsal.negate(new Vector3f()));
                    }
                    for (int k = 0; k < 4; k++) {
                        // The read-back holds three floats per vertex, so vertex v + k starts at
                        // (v + k) * 3.
                        float dx = gpu[(v + k) * 3] - quad[k].x;
                        float dy = gpu[(v + k) * 3 + 1] - quad[k].y;
                        float dz = gpu[(v + k) * 3 + 2] - quad[k].z;
                        float gap = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
                        checked++;
                        if (gap > worst) {
                            worst = gap;
                            worstCube = c;
                        }
                    }
                }
            }
        }

        // The comparison is strict, so a gap equal to TOLERANCE fails.
        String verdict = worst < TOLERANCE ? "§apass" : "§cfail";
        return String.format(
                java.util.Locale.ROOT,
                "%s §7%d vertices: largest gap §f%.6f §7blocks (%.3f px)%s",
                verdict, checked, worst, worst * 16f,
                worstCube < 0 ? "" : " on cube " + worstCube + ", range " + model.range(worstCube));
    }

    /**
     * Swaps the second and fourth corners when the quad does not wind toward
     * the given normal.
     */
    private static void windToward(Vector3f[] quad, Vector3f normal) {
        // The cross product of the two diagonals gives the quad's facing. Swapping corners 1 and 3
        // reverses the winding and keeps the same four points.
        Vector3f a = quad[2].sub(quad[0], new Vector3f());
        Vector3f b = quad[3].sub(quad[1], new Vector3f());
        if (a.cross(b).dot(normal) >= 0f) {
            return;
        }
        Vector3f swap = quad[1];
        quad[1] = quad[3];
        quad[3] = swap;
    }

    private static boolean collapsed(float[] gpu, int v) {
        for (int k = 1; k < 4; k++) {
            // The test is exact float equality. A quad counts as collapsed only when all four
            // vertices are bit-for-bit the same.
            if (gpu[(v + k) * 3] != gpu[v * 3] || gpu[(v + k) * 3 + 1] != gpu[v * 3 + 1] || gpu[(v + k) * 3 + 2] != gpu[v * 3 + 2]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The CPU position of corner {@code k} of quad {@code q} of cube {@code c}
     * in range {@code r}.
     */
    private static boolean point(Model model, org.joml.Matrix4fc[] rows, float[] heights, int r, int c, int q, int k, Vector3f out, Vector3f[] corners, Vector3f dorsal) {
        // Membranes: two sides of a 3 by 2 grid of cells.
        if (r == 3) {
            // For example, q = 7 gives side 1 and cell 1, so ci = 1 and cj = 0. With k = 0 the
            // corner lands at (1/3, 1/2).
            int cells = 6;
            int side = q / cells;
            int cell = q % cells;
            int ci = cell % 3;
            int cj = cell / 3;
            int di = k == 1 || k == 2 ? 1 : 0;
            // On side 1 the row offset is flipped, so that side's corners run the opposite way.
            int dj = side == 0 ? (k >= 2 ? 1 : 0) : (k >= 2 ? 0 : 1);
            ModelMath.membraneCorners(model, c, rows, corners);
            Model.Profile profile = model.profiles()[model.profileOf(c)];
            ModelMath.dorsal(profile, rows, corners[0], corners[1], corners[3], dorsal);
            // With no heights, every membrane is placed at height 0.
            float height = heights == null ? 0f : heights[model.profileOf(c)];
            ModelMath.membranePoint(profile, corners, dorsal, height, 0f, (ci + di) / 3f, (cj + dj) / 2f, out);
            return true;
        }
        // Faces split into a 2 by 2 grid, bilinear across the face's corners.
        if (r == 2) {
            int cells = 4;
            int face = q / cells;
            int cell = q % cells;
            int ci = cell % 2;
            int cj = cell / 2;
            // For example, q = 5 gives face 1 and cell 1. With k = 2 that gives u = 1 and w = 1/2.
            float u = (ci + (k == 1 || k == 2 ? 1 : 0)) / 2f;
            float w = (cj + (k >= 2 ? 1 : 0)) / 2f;
            ModelMath.face(model, c, face, rows, corners);
            // The four weights always sum to 1, so the point stays inside the face.
            out.set(0f).fma((1f - u) * (1f - w), corners[0]).fma(u * (1f - w), corners[1]).fma(u * w, corners[2]).fma((1f - u) * w, corners[3]);
            return true;
        }
        // Ranges 0 and 1 take each quad corner straight from the model's face corners.
        ModelMath.corner(model, model.faceCorner(c, q, k), rows, out);
        return true;
    }

}
