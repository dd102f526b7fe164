/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.mesh.MeshPart: an immutable named
 * polygon mesh on one bone. Faces are stored unwelded: every face owns its corners, which lie
 * packed one after another, CHANNELS floats each, in this channel order:
 *   0 x, 1 y, 2 z (relative to the bone's pivot), 3 u, 4 v (0..1 texture space), 5 nx, 6 ny, 7 nz.
 * Face f owns corners faceStart(f) .. faceStart(f) + faceSize(f) - 1, wound counter-clockwise
 * seen from the front.
 */
package com.ixrebex.vextris.mesh;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class MeshPart {
    /** Floats per corner. */
    static final int CHANNELS = 8;
    /** Positions closer than this are one point when welding, testing closure or smoothing. */
    private static final float WELD = 1.0e-4f;

    private final String name;
    private final String bone;
    private final MeshLayer layer;
    private final float[] data;
    private final int[] starts;
    private final boolean smooth;
    private final int triangles;
    private final Bounds bounds;
    private volatile Boolean closed;

    /** Takes ownership of both arrays; {@code starts} has one entry per face plus the end. */
    MeshPart(String name, String bone, MeshLayer layer, float[] data, int[] starts) {
        this.name = name;
        this.bone = bone;
        this.layer = layer;
        this.data = data;
        this.starts = starts;
        boolean anySmooth = false;
        int tris = 0;
        for (int f = 0; f + 1 < starts.length; f++) {
            tris += Math.max(0, starts[f + 1] - starts[f] - 2);
            if (!anySmooth && !flat(starts[f], starts[f + 1])) anySmooth = true;
        }
        this.smooth = anySmooth;
        this.triangles = tris;
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int c = 0; c < data.length; c += CHANNELS)
            for (int k = 0; k < 3; k++) {
                b[k] = Math.min(b[k], data[c + k]);
                b[k + 3] = Math.max(b[k + 3], data[c + k]);
            }
        this.bounds = data.length == 0 ? new Bounds(0, 0, 0, 0, 0, 0)
                : new Bounds(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    public String name() {
        return name;
    }

    public String bone() {
        return bone;
    }

    MeshLayer layer() {
        return layer;
    }

    /** Channel {@code channel} (see the file comment) of packed corner {@code corner}. */
    public float value(int corner, int channel) {
        return data[corner * CHANNELS + channel];
    }

    public int faceCount() {
        return starts.length - 1;
    }

    public int faceStart(int face) {
        return starts[face];
    }

    public int faceSize(int face) {
        return starts[face + 1] - starts[face];
    }

    public int cornerCount() {
        return data.length / CHANNELS;
    }

    /** True when every edge, welding equal positions, is shared by exactly two faces. */
    public boolean closed() {
        Boolean known = closed;
        if (known == null) closed = known = computeClosed();
        return known;
    }

    /** True when some face has corner normals that differ, i.e. the part is smooth shaded. */
    public boolean smooth() {
        return smooth;
    }

    /** Triangles the faces amount to: a triangle counts 1, a quad 2, an n-gon n - 2. */
    public int triangleEquivalent() {
        return triangles;
    }

    /**
     * A copy with the corners moved to {@code positions} (x, y, z per corner). Flat faces get
     * their new facet normal; on smooth faces, corners that shared a position and a normal before
     * share the area-weighted mean of their faces' new facet normals.
     */
    public MeshPart deformed(float[] positions) {
        int corners = cornerCount();
        if (positions.length < corners * 3)
            throw new IllegalArgumentException("need " + corners * 3 + " positions, got " + positions.length);
        float[] out = data.clone();
        for (int c = 0; c < corners; c++) {
            out[c * CHANNELS] = positions[c * 3];
            out[c * CHANNELS + 1] = positions[c * 3 + 1];
            out[c * CHANNELS + 2] = positions[c * 3 + 2];
        }
        float[] facet = facetNormals(out, CHANNELS, starts);
        int faces = faceCount();
        int[] faceOf = new int[corners];
        boolean[] flatFace = new boolean[faces];
        for (int f = 0; f < faces; f++) {
            flatFace[f] = flat(starts[f], starts[f + 1]);
            for (int c = starts[f]; c < starts[f + 1]; c++) faceOf[c] = f;
        }
        // Smoothing groups from the old geometry: same old position and nearly the same old normal.
        int[] weld = weld(data, CHANNELS);
        int[] group = new int[corners];
        int next = 0;
        int[] head = new int[corners];
        Arrays.fill(head, -1);
        int[] link = new int[corners];
        for (int c = 0; c < corners; c++) {
            if (flatFace[faceOf[c]]) {
                group[c] = -1;
                continue;
            }
            int found = -1;
            for (int o = head[weld[c]]; o >= 0 && found < 0; o = link[o])
                if (dot(data, c, o) > 0.999f) found = group[o];
            group[c] = found >= 0 ? found : next++;
            link[c] = head[weld[c]];
            head[weld[c]] = c;
        }
        float[] sum = new float[next * 3];
        int[] lastFace = new int[next];
        Arrays.fill(lastFace, -1);
        for (int c = 0; c < corners; c++) {
            int g = group[c];
            if (g < 0 || lastFace[g] == faceOf[c]) continue;
            lastFace[g] = faceOf[c];
            for (int k = 0; k < 3; k++) sum[g * 3 + k] += facet[faceOf[c] * 3 + k];
        }
        for (int c = 0; c < corners; c++) {
            int f = faceOf[c];
            float x, y, z;
            if (group[c] < 0) {
                x = facet[f * 3];
                y = facet[f * 3 + 1];
                z = facet[f * 3 + 2];
            } else {
                x = sum[group[c] * 3];
                y = sum[group[c] * 3 + 1];
                z = sum[group[c] * 3 + 2];
            }
            float l = (float) Math.sqrt(x * x + y * y + z * z);
            if (l < 1e-12f) continue; // keeps the old normal
            out[c * CHANNELS + 5] = x / l;
            out[c * CHANNELS + 6] = y / l;
            out[c * CHANNELS + 7] = z / l;
        }
        return new MeshPart(name, bone, layer, out, starts);
    }

    public Bounds bounds() {
        return bounds;
    }

    /** Axis-aligned box around the part's corners, in the bone's space. */
    public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    private boolean flat(int from, int to) {
        for (int c = from + 1; c < to; c++)
            if (dot(data, from, c) < 0.9999f) return false;
        return true;
    }

    private static float dot(float[] d, int a, int b) {
        return d[a * CHANNELS + 5] * d[b * CHANNELS + 5] + d[a * CHANNELS + 6] * d[b * CHANNELS + 6]
                + d[a * CHANNELS + 7] * d[b * CHANNELS + 7];
    }

    private boolean computeClosed() {
        if (faceCount() == 0) return false;
        int[] weld = weld(data, CHANNELS);
        Map<Long, Integer> edges = new HashMap<>();
        for (int f = 0; f < faceCount(); f++) {
            int s = starts[f];
            int n = starts[f + 1] - s;
            for (int i = 0; i < n; i++) {
                int a = weld[s + i];
                int b = weld[s + (i + 1) % n];
                if (a == b) continue;
                long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
                edges.merge(key, 1, Integer::sum);
            }
        }
        for (int count : edges.values())
            if (count != 2) return false;
        return !edges.isEmpty();
    }

    /** Position group per corner (positions at {@code stride} floats per corner), ids from 0 up. */
    static int[] weld(float[] data, int stride) {
        int corners = data.length / stride;
        int[] id = new int[corners];
        Map<Key, Integer> seen = new HashMap<>();
        for (int c = 0; c < corners; c++) {
            Key k = new Key(Math.round(data[c * stride] / WELD), Math.round(data[c * stride + 1] / WELD),
                    Math.round(data[c * stride + 2] / WELD));
            Integer known = seen.putIfAbsent(k, seen.size());
            id[c] = known != null ? known : seen.size() - 1;
        }
        return id;
    }

    private record Key(int x, int y, int z) {}

    /** Newell facet normal per face, 3 floats each, with length twice the face's area. */
    static float[] facetNormals(float[] data, int stride, int[] starts) {
        int faces = starts.length - 1;
        float[] out = new float[faces * 3];
        for (int f = 0; f < faces; f++) {
            int s = starts[f];
            int n = starts[f + 1] - s;
            float x = 0, y = 0, z = 0;
            for (int i = 0; i < n; i++) {
                int a = (s + i) * stride;
                int b = (s + (i + 1) % n) * stride;
                x += (data[a + 1] - data[b + 1]) * (data[a + 2] + data[b + 2]);
                y += (data[a + 2] - data[b + 2]) * (data[a] + data[b]);
                z += (data[a] - data[b]) * (data[a + 1] + data[b + 1]);
            }
            out[f * 3] = x;
            out[f * 3 + 1] = y;
            out[f * 3 + 2] = z;
        }
        return out;
    }
}
