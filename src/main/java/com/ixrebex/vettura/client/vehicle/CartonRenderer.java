/*
 * Renders a carton entity as a textured box built vertex by vertex from the entity's size on every
 * frame. render rotates the pose stack by an orientation blended between the previous and current
 * shown rotation. It then lowers the origin by half the height so the box straddles the rotation
 * point, and hands half-widths and the full height to draw. draw chooses which texture quadrant
 * goes on each of the six faces from which horizontal axis is longer. face emits the four corners
 * of one face with its texture rectangle and normal.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.vehicle.CartonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The carton entity. The box is drawn procedurally from the entity's size
 * rather than from a model.
 */
public final class CartonRenderer extends EntityRenderer<CartonEntity> {

    /**
     * Also returned by getTextureLocation. draw splits it into quadrants: top-left for the top,
     * bottom-right for the bottom, top-right for the side artwork and bottom-left for the end
     * artwork.
     */
    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/cardboard_box.png");

    public CartonRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.25f;
    }

    @Override
    public void render(CartonEntity carton, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Vector3f size = carton.size();
        pose.pushPose();
        // Interpolate between the previous and current shown orientation.
        pose.mulPose(new Quaternionf(carton.shownO).slerp(carton.shown, partialTick));
        // Shift down by half the height before drawing.
        pose.translate(0F, -size.y / 2F, 0F);

        // The no-cull render type draws each face from both sides, so the winding that FRONT sets
        // does not decide which faces show.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose last = pose.last();
        // x and z go in as half-extents because draw spans -hx..hx and -hz..hz, while y goes in
        // whole because the box rises from 0 to h; a 0.6 by 0.4 by 1.0 size gives hx 0.3, h 0.4,
        // hz 0.5.
        draw(out, last, size.x / 2F, size.y, size.z / 2F, light);

        pose.popPose();
        super.render(carton, entityYaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(CartonEntity carton) {
        return TEXTURE;
    }

    // y runs from the origin to the top of the box, centred on x and z.
    static void draw(VertexConsumer out, PoseStack.Pose pose,
                     float hx, float h, float hz, int light) {
        Matrix4f m = pose.pose();
        Matrix3f n = pose.normal();

        // The side artwork goes on the faces along the longer axis, the end
        // artwork on the shorter ones.
        boolean zIsLong = hz >= hx;
        // Each array is u0, v0, u1, v1, as face reads it. When hx equals hz, z counts as long.
        // With hx 0.3 and hz 0.5, the ±x faces, which span z, get the side quadrant and the ±z
        // faces get the end quadrant.
        float[] uSides = {0.5F, 0.0F, 1F, 0.5F};
        float[] uEnds  = {0.0F, 0.5F, 0.5F, 1F};
        float[] uLong  = zIsLong ? uSides : uEnds;  // faces on -x and +x
        float[] uWide  = zIsLong ? uEnds  : uSides; // faces on -z and +z

        // top, turned so the texture follows the long axis
        if (zIsLong) {
            // This corner order maps u along x and v along z; the else branch maps u along z and v
            // along x, so v always follows the long axis.
            face(out, m, n, light, new float[]{0, 0, 0.5F, 0.5F}, 0, 1, 0,
                    -hx, h, -hz,   hx, h, -hz,   hx, h,  hz,   -hx, h,  hz);
        } else {
            face(out, m, n, light, new float[]{0, 0, 0.5F, 0.5F}, 0, 1, 0,
                    -hx, h, -hz,  -hx, h,  hz,   hx, h,  hz,    hx, h, -hz);
        }
        // bottom, seen from below
        face(out, m, n, light, new float[]{0.5F, 0.5F, 1, 1}, 0, -1, 0,
                -hx, 0,  hz,   hx, 0,  hz,   hx, 0, -hz,   -hx, 0, -hz);
        // faces on +x and -x
        face(out, m, n, light, uLong, 1, 0, 0,
                 hx, h,  hz,   hx, h, -hz,   hx, 0, -hz,    hx, 0,  hz);
        face(out, m, n, light, uLong, -1, 0, 0,
                -hx, h, -hz,  -hx, h,  hz,   -hx, 0,  hz,  -hx, 0, -hz);
        // faces on +z and -z
        face(out, m, n, light, uWide, 0, 0, 1,
                -hx, h,  hz,   hx, h,  hz,   hx, 0,  hz,  -hx, 0,  hz);
        face(out, m, n, light, uWide, 0, 0, -1,
                 hx, h, -hz,  -hx, h, -hz,  -hx, 0, -hz,   hx, 0, -hz);
    }

    // corners in u/v order (top-left, top-right, bottom-right, bottom-left),
    // each followed by its xyz.
    private static final int[] FRONT = {0, 3, 2, 1}; // reversed winding

    private static void face(VertexConsumer out, Matrix4f m, Matrix3f n, int light,
                             float[] uv, float nx, float ny, float nz, float... c) {
        // Texture corners come in the same TL, TR, BR, BL order as the corners in c, so walking
        // FRONT pairs corner k's position c[k*3..k*3+2] with at[k].
        float[][] at = {{uv[0], uv[1]}, {uv[2], uv[1]}, {uv[2], uv[3]}, {uv[0], uv[3]}};
        for (int k : FRONT) {
            // Every vertex is full white with no overlay, so only light changes the texture; the
            // normal matrix and face normal go to VertexNormals.put along with the vertex.
            VertexNormals.put(out
                    .addVertex(m, c[k * 3], c[k * 3 + 1], c[k * 3 + 2])
                    .setColor(255, 255, 255, 255)
                    .setUv(at[k][0], at[k][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light), n, nx, ny, nz);
        }
    }
}
