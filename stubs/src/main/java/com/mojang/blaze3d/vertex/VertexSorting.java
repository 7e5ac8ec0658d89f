// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexSorting: only what this project calls.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;
import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0f, 0f, 0f);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(v -> -v.z());

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(new Vector3f(x, y, z));
    }

    static VertexSorting byDistance(Vector3f origin) {
        return byDistance(v -> origin.distanceSquared(v));
    }

    static VertexSorting byDistance(DistanceFunction function) {
        return centroids -> {
            Integer[] idx = new Integer[centroids.length];
            float[] keys = new float[centroids.length];
            for (int i = 0; i < centroids.length; i++) {
                idx[i] = i;
                keys[i] = function.apply(centroids[i]);
            }
            // Farthest first, so nearer quads are drawn over farther ones.
            Arrays.sort(idx, Comparator.comparingDouble((Integer i) -> keys[i]).reversed());
            int[] out = new int[idx.length];
            for (int i = 0; i < idx.length; i++) out[i] = idx[i];
            return out;
        };
    }

    interface DistanceFunction {
        float apply(Vector3f v);
    }
}
