package net.lannefen.liberanimalium.render.membrane;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.compat.Verts;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tessellates one {@link MembranePanel} into a small bilinear grid and emits it as quads:
 * {@link #GU}×{@link #GV} cells carry the crease while the UV runs bilinearly so the texture
 * stays seamless. One mesher is reused sequentially across panels; {@link #draw} (full panel)
 * and {@link #drawOver} (lifted face) are the draw entry points.
 */
public final class MembraneMesher {

    // Tessellation density of the panel: GU cells along u, GV cells along v. The UV interpolates
    // bilinearly across the grid.
    private static final int GU = 3;
    /**
     * 4×3 grid vertices make 6 cells, so each draw emits 24 vertices.
     */
    private static final int GV = 2;

    // Curved crease is disabled; these values are currently unused.
    private static final boolean CURVED_CREASE = false;
    private static final float CREASE_BOW = 0.18F;

    // Grid positions and the bilinear UV at each grid vertex (i,j).
    private final Vector3f[][] gp  = new Vector3f[GU + 1][GV + 1];
    /**
     * This instance state is overwritten by every draw, so one mesher must not be used by two
     * draws at once.
     */
    private final float[][][]  guv = new float[GU + 1][GV + 1][2];

    // Per-draw scratch vectors, allocated once and reused for every panel.
    private final Vector3f dorsalScratch = new Vector3f();
    /**
     * computeDorsal returns dorsalScratch itself. The dorsal stays valid only until the next
     * computeDorsal call.
     */
    private final Vector3f dorsalTmp     = new Vector3f();
    /**
     * normal() exposes this vector. The next draw, drawOver or pointOver overwrites it, so copy it
     * if it is needed later.
     */
    private final Vector3f nrmScratch    = new Vector3f();

    public MembraneMesher() {
        for (int i = 0; i <= GU; i++)
            for (int j = 0; j <= GV; j++) gp[i][j] = new Vector3f();
    }

    /**
     * Emits the full panel as one bent surface of quads, using the top or bottom UVs and winding
     * depending on which side of the dorsal the panel centroid lies. The {@code pinU0}/{@code pinU1}
     * flags from {@link MembraneSeams#of} pin the crease to zero at the u=0/u=1 edges.
     */
    public void draw(MembranePanel panel, Map<String, Matrix4f> mats,
                     Vector3f p1, Vector3f p2, Vector3f p3, Vector3f p4,
                     float creaseH, boolean pinU0, boolean pinU1,
                     VertexConsumer consumer, int light, int overlay) {
        // Tail panels push P1 away from P2 and P4 away from P3, widening the panel outward along
        // u. Other panels get the input vectors back unchanged.
        Vector3f p1Loc   = tailEdge(panel, p1, p2);
        Vector3f p4Loc   = tailEdge(panel, p4, p3);
        Vector3f dorsal  = computeDorsal(panel, mats, p1Loc, p2, p4Loc);

        // Pick the visible side: the sign of the dorsal's dot product with the panel centroid.
        float cx = (p1Loc.x() + p2.x() + p3.x() + p4Loc.x()) * 0.25F;
        float cy = (p1Loc.y() + p2.y() + p3.y() + p4Loc.y()) * 0.25F;
        float cz = (p1Loc.z() + p2.z() + p3.z() + p4Loc.z()) * 0.25F;
        // The test is whether the render-space origin lies on the dorsal side of the plane through
        // the centroid. If it does, the top face and winding are used.
        boolean top = dorsal.x() * cx + dorsal.y() * cy + dorsal.z() * cz < 0.0F;

        grid(panel, p1Loc, p2, p3, p4Loc, dorsal, creaseH, pinU0, pinU1, 0.0F,
              top ? panel.uvTop() : panel.uvBottom());
        // The bottom face uses the reversed winding, so its normal is the negated dorsal.
        emitGrid(top, top ? nrmScratch.set(dorsal) : nrmScratch.set(dorsal).negate(),
                 consumer, light, overlay);
    }

    /**
     * Emits the panel offset along the dorsal by {@code side * lift}, using the top UVs;
     * {@code side} selects the face (positive along the dorsal, negative against it) and also
     * scales the emitted normal.
     */
    public void drawOver(MembranePanel panel, Map<String, Matrix4f> mats,
                         Vector3f p1, Vector3f p2, Vector3f p3, Vector3f p4,
                         float creaseH, boolean pinU0, boolean pinU1,
                         float side, float lift,
                         VertexConsumer consumer, int light, int overlay) {
        Vector3f p1Loc  = tailEdge(panel, p1, p2);
        Vector3f p4Loc  = tailEdge(panel, p4, p3);
        Vector3f dorsal = computeDorsal(panel, mats, p1Loc, p2, p4Loc);
        // Both lifted faces take uvTop. side only shifts the offset and picks the winding.
        grid(panel, p1Loc, p2, p3, p4Loc, dorsal, creaseH, pinU0, pinU1, side * lift, panel.uvTop());
        // The normal is dorsal × side, so it has unit length only when |side| = 1.
        emitGrid(side > 0.0F, nrmScratch.set(dorsal).mul(side), consumer, light, overlay);
    }

    /**
     * The position of one point (u,v) on the surface drawn by {@link #drawOver}.
     * {@link #normal} afterwards holds that face's normal.
     */
    public Vector3f pointOver(MembranePanel panel, Map<String, Matrix4f> mats,
                              Vector3f p1, Vector3f p2, Vector3f p3, Vector3f p4,
                              float creaseH, boolean pinU0, boolean pinU1,
                              float side, float lift, float u, float v, Vector3f out) {
        Vector3f p1Loc  = tailEdge(panel, p1, p2);
        Vector3f p4Loc  = tailEdge(panel, p4, p3);
        Vector3f dorsal = computeDorsal(panel, mats, p1Loc, p2, p4Loc);
        vertexAt(panel, p1Loc, p2, p3, p4Loc, dorsal, creaseH, pinU0, pinU1, side * lift, u, v, out);
        // Leaves the face normal in nrmScratch for a following normal() call.
        nrmScratch.set(dorsal).mul(side);
        return out;
    }

    public Vector3f normal() { return nrmScratch; }

    // ── Tail-panel edge extension ─────────────────────────────────
    // Distance a tail panel's corner is pushed outward, away from its neighbour corner.
    private static final float BODY_QUARTER = 0.09375F;

    // Returns {@code corner} extended BODY_QUARTER away from {@code neighbour} when the panel
    // is a tail panel ({@code corner[0]} starts with "tail"); otherwise {@code corner} as-is.
    private static Vector3f tailEdge(MembranePanel panel, Vector3f corner, Vector3f neighbour) {
        // Locale.ROOT makes "Tail" and "TAIL" match in any default locale.
        if (!panel.corner()[0].toLowerCase(Locale.ROOT).startsWith("tail")) return corner;
        Vector3f dir = new Vector3f(corner).sub(neighbour);
        // Coincident corners give no direction to push along, so the corner is left in place.
        if (dir.lengthSquared() <= 1e-9F) return corner;
        // Builds a new vector, so the caller's corner is never modified.
        return dir.normalize().mul(BODY_QUARTER).add(corner);
    }

    // ── Shared grid builder ──────────────────────────────────────────────────

    /**
     * Fills {@link #gp} and {@link #guv} for the panel: each grid vertex gets the bilinear
     * blend of the four corner UVs, and its position from {@link #vertexAt}, offset along
     * {@code dorsal} by {@code lift} minus the crease.
     */
    private void grid(MembranePanel panel,
                      Vector3f p1, Vector3f p2, Vector3f p3, Vector3f p4,
                      Vector3f dorsal, float creaseH, boolean pinU0, boolean pinU1,
                      float lift, float[][] uv) {
        for (int i = 0; i <= GU; i++) {
            for (int j = 0; j <= GV; j++) {
                // u takes the values 0, 1/3, 2/3, 1 and v takes 0, 0.5, 1.
                float u = i / (float) GU, v = j / (float) GV;
                float w00 = (1-u)*(1-v), w10 = u*(1-v), w11 = u*v, w01 = (1-u)*v;
                vertexAt(panel, p1, p2, p3, p4, dorsal, creaseH, pinU0, pinU1, lift, u, v, gp[i][j]);
                // UV corner k is weighted like position corner P(k+1) in vertexAt, so each UV
                // stays attached to its own bone corner.
                guv[i][j][0] = uv[0][0]*w00 + uv[1][0]*w10 + uv[2][0]*w11 + uv[3][0]*w01;
                guv[i][j][1] = uv[0][1]*w00 + uv[1][1]*w10 + uv[2][1]*w11 + uv[3][1]*w01;
            }
        }
    }

    /** The bilinear quad position at (u,v) offset along the dorsal by the lift minus the crease —
     *  the one vertex formula shared by the grid builder and {@link #pointOver}. */
    private static Vector3f vertexAt(MembranePanel panel, Vector3f p1, Vector3f p2,
                                     Vector3f p3, Vector3f p4, Vector3f dorsal,
                                     float creaseH, boolean pinU0, boolean pinU1,
                                     float lift, float u, float v, Vector3f out) {
        float w00 = (1-u)*(1-v), w10 = u*(1-v), w11 = u*v, w01 = (1-u)*v;
        float px = p1.x()*w00 + p2.x()*w10 + p3.x()*w11 + p4.x()*w01;
        float py = p1.y()*w00 + p2.y()*w10 + p3.y()*w11 + p4.y()*w01;
        float pz = p1.z()*w00 + p2.z()*w10 + p3.z()*w11 + p4.z()*w01;
        float uSpan = panel.uStart() + (panel.uEnd() - panel.uStart()) * u;
        // The seam pin weight multiplies the taper, so a pinned u edge gets zero crease.
        float taper = (panel.creasePeak() == 1 ? uSpan : 1.0F - uSpan)
                * MembraneSeams.pinned(pinU0, pinU1, u);
        // A tent in v that is 0 on both v edges and 1 at v = 0.5. With GV = 2, the middle grid row
        // sits exactly on the peak.
        float prof = (1.0F - Math.abs(2.0F * v - 1.0F)) * taper;
        // Example: creaseH 0.1, v = 0.5 and taper 0.6 give d = lift − 0.06, so the crease pulls
        // the surface against the dorsal.
        float d = lift - creaseH * prof;
        return out.set(px + dorsal.x()*d, py + dorsal.y()*d, pz + dorsal.z()*d);
    }

    /** Emits every grid cell from {@link #gp}/{@link #guv} as quads wound to face {@code nrm}. */
    private void emitGrid(boolean top, Vector3f nrm, VertexConsumer consumer, int light, int overlay) {
        for (int i = 0; i < GU; i++) {
            for (int j = 0; j < GV; j++) {
                // The bottom face uses the reverse vertex order of the top face.
                if (top) {
                    emit(consumer, gp[i][j],     nrm, guv[i][j],     light, overlay);
                    emit(consumer, gp[i+1][j],   nrm, guv[i+1][j],   light, overlay);
                    emit(consumer, gp[i+1][j+1], nrm, guv[i+1][j+1], light, overlay);
                    emit(consumer, gp[i][j+1],   nrm, guv[i][j+1],   light, overlay);
                } else {
                    // Same four vertices in reverse order, so the bottom quad faces the opposite
                    // way.
                    emit(consumer, gp[i][j+1],   nrm, guv[i][j+1],   light, overlay);
                    emit(consumer, gp[i+1][j+1], nrm, guv[i+1][j+1], light, overlay);
                    emit(consumer, gp[i+1][j],   nrm, guv[i+1][j],   light, overlay);
                    emit(consumer, gp[i][j],     nrm, guv[i][j],     light, overlay);
                }
            }
        }
    }

    // ── Geometry helpers ─────────────────────────────────────────────────────

    private Vector3f computeDorsal(MembranePanel panel, Map<String, Matrix4f> mats,
                                   Vector3f p1, Vector3f p2, Vector3f p4) {
        // Preferred: the panel's local dorsal carried through the anchor bone's matrix.
        Matrix4f am = mats.get(panel.dorsalAnchor());
        // Both the anchor matrix and a localDorsal are required. The loader always sets
        // dorsalAnchor.
        if (am != null && panel.localDorsal() != null) {
            float[] ld = panel.localDorsal();
            am.transformDirection(dorsalScratch.set(ld[0], ld[1], ld[2]));
            // transformDirection ignores translation, so only the bone's rotation and scale act on
            // the dorsal.
            if (dorsalScratch.lengthSquared() > 1e-9F) return dorsalScratch.normalize();
        }
        // Fallback: cross product of the panel's edges, then world up.
        dorsalScratch.set(p2).sub(p1).cross(dorsalTmp.set(p4).sub(p1));
        if (dorsalScratch.lengthSquared() > 1e-9F) return dorsalScratch.normalize();
        // A degenerate panel with collinear or coincident corners falls back to +Y.
        return dorsalScratch.set(0.0F, 1.0F, 0.0F);
    }

    private static void emit(VertexConsumer consumer, Vector3f p, Vector3f normal,
                             float[] uv, int light, int overlay) {
        // White, fully opaque vertex colour, so only the texture colours the membrane.
        Verts.entity(consumer, p.x(), p.y(), p.z(), 1.0F, 1.0F, 1.0F, 1.0F,
                uv[0], uv[1], overlay, light, normal.x(), normal.y(), normal.z());
    }
}
