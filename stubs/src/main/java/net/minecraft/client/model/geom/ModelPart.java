/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.ModelPart: a posable part (pivot, rotation, scale,
   visibility) with cuboids and named children. render walks the tree through a PoseStack and emits one quad per box
   face (position, box-unwrapped uv, light, overlay, normal) into the VertexConsumer. */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void loadPose(PartPose pose) {
        setPos(pose.x, pose.y, pose.z);
        setRotation(pose.xRot, pose.yRot, pose.zRot);
        xScale = yScale = zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    /** Moves to the pivot (pixels, 1/16 block), rotates Z-Y-X and scales. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay) {
        render(pose, out, light, overlay, 0xFFFFFFFF);
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.emit(pose.last(), out, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /** A box in pixels, grown by its deformation, with the texture offset and texture size it was baked with. */
    public static final class Cube {
        private static final int[][] FACES = {
                {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        private static final float[][] NORMALS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;

        /**
         * No mirror flag is taken, unlike Minecraft's Cube, so a box is never flipped.
         */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, float texWidth, float texHeight) {
            minX = x - growX;
            minY = y - growY;
            minZ = z - growZ;
            maxX = x + width + growX;
            maxY = y + height + growY;
            maxZ = z + depth + growZ;
            u0 = texU / texWidth;
            v0 = texV / texHeight;
            u1 = (texU + 2 * (depth + width)) / texWidth;
            v1 = (texV + depth + height) / texHeight;
        }

        void emit(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            float[][] corners = new float[8][];
            for (int i = 0; i < 8; i++) {
                corners[i] = new float[] {(i & 4) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY,
                        (i & 1) == 0 ? minZ : maxZ};
            }
            // Every face maps to the whole box-unwrapped rectangle rather than its own region as
            // in Minecraft's Cube; for the head (8x8x8 at offset 0,0 with a 64x64 texture), each
            // face spans u 0 to 0.5 and v 0 to 0.25.
            float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            Vector3f n = new Vector3f();
            for (int f = 0; f < 6; f++) {
                pose.transformNormal(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2], n);
                for (int k = 0; k < 4; k++) {
                    float[] c = corners[FACES[f][k]];
                    out.addVertex(pose.pose(), c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F);
                    out.setColor(color);
                    out.setUv(uv[k][0], uv[k][1]);
                    out.setOverlay(overlay);
                    out.setLight(light);
                    out.setNormal(n.x(), n.y(), n.z());
                }
            }
        }
    }
}
