/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexConsumer: the vertex sink interface, with default
   methods that transform through a pose and split packed light/overlay/colour values. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(nx, ny, nz);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }

    /** Emits the quad's four vertices (8 ints each: xyz, colour, uv, light, normal), tinted and transformed. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int light, int overlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        Vector3f normal = pose.transformNormal(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                quad.getDirection().getStepZ(), new Vector3f());
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            float x = Float.intBitsToFloat(data[o]);
            float y = Float.intBitsToFloat(data[o + 1]);
            float z = Float.intBitsToFloat(data[o + 2]);
            float r = red, g = green, b = blue, a = alpha;
            if (readExistingColor) {
                int c = data[o + 3];
                r *= (c & 0xFF) / 255.0F;
                g *= (c >> 8 & 0xFF) / 255.0F;
                b *= (c >> 16 & 0xFF) / 255.0F;
                a *= (c >>> 24) / 255.0F;
            }
            Vector4f p = pose.pose().transform(new Vector4f(x, y, z, 1.0F));
            addVertex(p.x(), p.y(), p.z());
            setColor(r, g, b, a);
            setUv(Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]));
            setOverlay(overlay);
            setLight(light);
            setNormal(normal.x(), normal.y(), normal.z());
        }
    }
}
