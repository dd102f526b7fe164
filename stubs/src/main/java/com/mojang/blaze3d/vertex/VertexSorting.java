/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexSorting: orders primitive centroids far to near
   from a point, with real distance math. */
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);

    static VertexSorting byDistance(float x, float y, float z) {
        Vector3f from = new Vector3f(x, y, z);
        return centroids -> {
            float[] d = new float[centroids.length];
            for (int i = 0; i < d.length; i++) d[i] = from.distanceSquared(centroids[i]);
            return IntStream.range(0, d.length).boxed()
                    .sorted(Comparator.comparingDouble((Integer i) -> d[i]).reversed())
                    .mapToInt(Integer::intValue).toArray();
        };
    }

    int[] sort(Vector3f[] centroids);
}
