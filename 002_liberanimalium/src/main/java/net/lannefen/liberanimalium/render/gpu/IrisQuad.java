package net.lannefen.liberanimalium.render.gpu;

/**
 * Per-quad shading attributes for {@link IrisEntityFormat}: the face normal, tangent and mid
 * texture coordinate, worked out from a quad's bind-pose corners and UVs.
 */
public final class IrisQuad {

    /** Not instantiable. */
    private IrisQuad() {}

    /**
     * The unit normal of a quad, from its bind-pose corners.
     *
     * @param pos bind-pose corner positions, three floats per corner
     * @param out receives {@code out[at..at+2]}
     */
    public static void faceNormal(float[] pos, int quad, float[] out, int at) {
        // Twelve floats per quad: four corners of xyz. The normal's sign follows the corner
        // winding.
        int p = quad * 12;
        // Cross product of the quad's two diagonals.
        float ax = pos[p + 6] - pos[p];
        float ay = pos[p + 7] - pos[p + 1];
        float az = pos[p + 8] - pos[p + 2];
        float bx = pos[p + 9] - pos[p + 3];
        float by = pos[p + 10] - pos[p + 4];
        float bz = pos[p + 11] - pos[p + 5];
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate quad leaves a zero vector rather than dividing by zero.
        if (length > 0) {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        out[at] = nx;
        out[at + 1] = ny;
        out[at + 2] = nz;
    }

    /**
     * The unit tangent a quad's UV map lays out, from the same bind-pose corners, made
     * orthogonal to the face normal.
     *
     * @param uv bind-pose UVs, two floats per corner
     * @param nx the face normal from {@link #faceNormal}
     * @param out receives {@code out[at..at+3]}: the xyz tangent and the ±1 bitangent sign
     */
    public static void tangent(float[] pos, float[] uv, int quad,
            float nx, float ny, float nz, float[] out, int at) {
        // c0 is a corner index. Positions are read at corner*3 and UVs at corner*2.
        int c0 = quad * 4;
        // Take the edges from the UV triangle with the larger area, so they are as far from
        // collinear in UV space as the quad allows.
        float area1 = uvArea(uv, c0, c0 + 1, c0 + 2);
        float area2 = uvArea(uv, c0, c0 + 2, c0 + 3);
        boolean first = Math.abs(area1) >= Math.abs(area2);
        int i1 = first ? c0 + 1 : c0 + 2;
        int i2 = first ? c0 + 2 : c0 + 3;
        float area = first ? area1 : area2;

        float e1x = pos[i1 * 3] - pos[c0 * 3];
        float e1y = pos[i1 * 3 + 1] - pos[c0 * 3 + 1];
        float e1z = pos[i1 * 3 + 2] - pos[c0 * 3 + 2];
        float e2x = pos[i2 * 3] - pos[c0 * 3];
        float e2y = pos[i2 * 3 + 1] - pos[c0 * 3 + 1];
        float e2z = pos[i2 * 3 + 2] - pos[c0 * 3 + 2];
        float tx, ty, tz, w = 1f;
        if (area != 0) {
            float du1 = uv[i1 * 2] - uv[c0 * 2];
            float dv1 = uv[i1 * 2 + 1] - uv[c0 * 2 + 1];
            float du2 = uv[i2 * 2] - uv[c0 * 2];
            float dv2 = uv[i2 * 2 + 1] - uv[c0 * 2 + 1];

            // area is twice the signed UV triangle area, the determinant of the UV edge matrix.
            // Dividing by it solves for the position change per unit of u.
            float inv = 1f / area;
            tx = (dv2 * e1x - dv1 * e2x) * inv;
            ty = (dv2 * e1y - dv1 * e2y) * inv;
            tz = (dv2 * e1z - dv1 * e2z) * inv;

            // Handedness: -1 where the UV bitangent points against tangent x normal, i.e. the
            // UV map is mirrored.
            float bx = (du1 * e2x - du2 * e1x) * inv;
            float by = (du1 * e2y - du2 * e1y) * inv;
            float bz = (du1 * e2z - du2 * e1z) * inv;
            float cx = ty * nz - tz * ny;
            float cy = tz * nx - tx * nz;
            float cz = tx * ny - ty * nx;
            // w is +1 for an unmirrored UV map and -1 for a mirrored one. A shader multiplies
            // cross(tangent, normal) by w to get the bitangent.
            w = cx * bx + cy * by + cz * bz < 0 ? -1f : 1f;
        } else {
            // Degenerate UVs: fall back to the first positional edge.
            tx = e1x;
            ty = e1y;
            tz = e1z;
        }

        // Gram-Schmidt against the face normal, then normalise.
        float along = tx * nx + ty * ny + tz * nz;
        tx -= nx * along;
        ty -= ny * along;
        tz -= nz * along;
        float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        // If the tangent was parallel to the normal it ends up zero, and it is written as the zero
        // vector.
        if (length > 0) {
            tx /= length;
            ty /= length;
            tz /= length;
        }

        out[at] = tx;
        out[at + 1] = ty;
        out[at + 2] = tz;
        out[at + 3] = w;
    }

    /**
     * The texture coordinate at a quad's middle: the average of its four corner UVs.
     *
     * @param out receives {@code out[at..at+1]}
     */
    public static void midTexCoord(float[] uv, int quad, float[] out, int at) {
        // Eight floats per quad: four corners of uv.
        int t = quad * 8;
        out[at] = (uv[t] + uv[t + 2] + uv[t + 4] + uv[t + 6]) * 0.25f;
        out[at + 1] = (uv[t + 1] + uv[t + 3] + uv[t + 5] + uv[t + 7]) * 0.25f;
    }

    /** Twice the signed area of a UV triangle: zero means its UVs are collinear. */
    private static float uvArea(float[] uv, int a, int b, int c) {
        float du1 = uv[b * 2] - uv[a * 2];
        float dv1 = uv[b * 2 + 1] - uv[a * 2 + 1];
        float du2 = uv[c * 2] - uv[a * 2];
        float dv2 = uv[c * 2 + 1] - uv[a * 2 + 1];
        return du1 * dv2 - du2 * dv1;
    }
}
