/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.mesh.CreaseSmoothing: crease-angle
 * normal smoothing. A corner's normal is the area-weighted mean of the facet normals of every face
 * meeting at its position whose facet turns less than the angle from the corner's own face.
 */
package com.ixrebex.vextris.mesh;

public final class CreaseSmoothing {
    private final float cosine;

    private CreaseSmoothing(float cosine) {
        this.cosine = cosine;
    }

    /** Smooths across edges whose faces meet at less than {@code angleDeg} degrees. */
    public static CreaseSmoothing of(float angleDeg) {
        return new CreaseSmoothing((float) Math.cos(Math.toRadians(Math.max(0f, Math.min(180f, angleDeg)))));
    }

    /**
     * Smoothed unit normals (3 per corner) for packed corners: positions at {@code stride}
     * floats per corner, faces from {@code starts}.
     */
    float[] normals(float[] data, int stride, int[] starts) {
        int faces = starts.length - 1;
        int corners = data.length / stride;
        float[] facet = MeshPart.facetNormals(data, stride, starts);
        int[] weld = MeshPart.weld(data, stride);
        int[] faceOf = new int[corners];
        for (int f = 0; f < faces; f++)
            for (int c = starts[f]; c < starts[f + 1]; c++) faceOf[c] = f;
        // Corners grouped by welded position: head/next linked lists.
        int[] head = new int[corners];
        int[] next = new int[corners];
        java.util.Arrays.fill(head, -1);
        for (int c = 0; c < corners; c++) {
            next[c] = head[weld[c]];
            head[weld[c]] = c;
        }
        float[] out = new float[corners * 3];
        for (int c = 0; c < corners; c++) {
            int f = faceOf[c];
            float fx = facet[f * 3], fy = facet[f * 3 + 1], fz = facet[f * 3 + 2];
            float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            float sx = 0, sy = 0, sz = 0;
            for (int o = head[weld[c]]; o >= 0; o = next[o]) {
                int g = faceOf[o];
                float gx = facet[g * 3], gy = facet[g * 3 + 1], gz = facet[g * 3 + 2];
                float gl = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
                if (g != f && (fl < 1e-12f || gl < 1e-12f || (fx * gx + fy * gy + fz * gz) / (fl * gl) < cosine))
                    continue;
                sx += gx;
                sy += gy;
                sz += gz;
            }
            float l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (l < 1e-12f) {
                sx = fx;
                sy = fy;
                sz = fz;
                l = fl;
            }
            if (l >= 1e-12f) {
                out[c * 3] = sx / l;
                out[c * 3 + 1] = sy / l;
                out[c * 3 + 2] = sz / l;
            } else {
                out[c * 3 + 1] = 1f;
            }
        }
        return out;
    }
}
