/*
 * Animates the workbench's moving mesh parts in the world and draws the whole mesh for items.
 * render runs only while the state is WORKING: it works out the job and its elapsed seconds from
 * the block entity, applies the same root pose as WorkbenchModel.build and calls draw with
 * movingOnly set. draw picks the bones and poses each one by name from job and t before sending
 * its cutout parts to MeshRenderer.
 */
package com.ixrebex.vettura.client.workbench;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.workbench.WorkbenchBlock;
import com.ixrebex.vettura.workbench.WorkbenchBlockEntity;
import com.ixrebex.vextris.client.MeshRenderer;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.ixrebex.vextris.mesh.MeshBone;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Draws the workbench's moving parts while it works, animated by the running job,
 * and the whole bench as an item.
 */
public final class WorkbenchRenderer implements BlockEntityRenderer<WorkbenchBlockEntity> {

    static final ResourceLocation GEOMETRY = Vettura.id("geo/workbench.geo.json");
    static final ResourceLocation TEXTURE = Vettura.id("textures/block/workbench_mesh.png");

    public WorkbenchRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(WorkbenchBlockEntity bench, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = bench.getBlockState();
        // At rest the baked block model already holds every part, so nothing is drawn here.
        if (!state.hasProperty(WorkbenchBlock.FACING) || !state.getValue(WorkbenchBlock.WORKING)) {
            return;
        }
        Direction facing = state.getValue(WorkbenchBlock.FACING);
        int job = bench.job();
        float t = 0f;
        if (job != 0 && bench.getLevel() != null) {
            // t counts seconds since the job started, smoothed by partialTick; 30 ticks plus 0.5
            // gives 1.525.
            t = (bench.getLevel().getGameTime() - bench.start() + partialTick) / 20f;
            // Before the start, or more than 20 ticks past the job's length, the parts are posed
            // as at rest with the wheel and panel hidden.
            if (t < 0f || t * 20f > bench.ticks() + 20) {
                job = 0;
            }
        }
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        pose.translate(0.5, 0.0, 0.0);
        draw(pose, buffers, light, overlay, job, t, true);
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(WorkbenchBlockEntity bench) {
        return true;
    }

    /**
     * Draws the bench's bones into the given buffers with one texture. With
     * movingOnly set only the animated parts are drawn; work_wheel shows only
     * during job 1 and work_panel only during job 2.
     */
    static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                     int job, float t, boolean movingOnly) {
        MeshModel mesh = VextrisMeshes.byGeometry(GEOMETRY);
        if (mesh == null) {
            return;
        }
        // Every part goes into one no-cull cutout buffer that is bound directly to the mesh
        // texture.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        boolean wheel = job == 1;
        boolean panel = job == 2;
        for (MeshBone bone : mesh.roots()) {
            if (bone.neverRender()) {
                continue;
            }
            String name = bone.name();
            if (movingOnly && !WorkbenchModel.MOVING.contains(name)) {
                continue;
            }
            // work_wheel needs job 1 and work_panel needs job 2, whatever movingOnly says, so job
            // 0 hides both.
            if ((name.equals("work_wheel") && !wheel) || (name.equals("work_panel") && !panel)) {
                continue;
            }
            List<MeshPart> parts = mesh.parts(name, MeshLayer.CUTOUT);
            if (parts.isEmpty()) {
                continue;
            }
            pose.pushPose();
            pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
            switch (name) {
                case "chuck", "work_wheel" -> {
                    if (wheel) {
                        // Turns at 540 degrees a second, which is 1.5 turns, about the pivot's X
                        // axis.
                        pose.mulPose(Axis.XP.rotationDegrees(t * 540f));
                    }
                }
                case "carriage" -> {
                    if (wheel) {
                        // Eases along −x between 0 and 0.1 over a 3-second cycle: 0 at t = 0, −0.1
                        // at t = 1.5, and 0 again at t = 3.
                        pose.translate(-0.1 * (0.5 - 0.5 * Mth.cos(t * Mth.TWO_PI / 3f)), 0.0, 0.0);
                    }
                }
                // At rest the offset is 0.035, the same as in the baked model; in job 2 it closes
                // linearly to 0 over half a second, so t = 0.25 gives 0.0175.
                case "jaw" -> pose.translate(0.0, 0.0, 0.035 * (panel ? 1f - Mth.clamp(t / 0.5f, 0f, 1f) : 1f));
                case "hammer" -> {
                    if (panel && t > 0.5f) {
                        float p = ((t - 0.5f) % 0.7f) / 0.7f;
                        // The swing rises on a quarter sine for the first 70% of the 0.7 s cycle,
                        // then drops linearly, and squaring sharpens it: p = 0.35 gives about
                        // −19°, and p = 0.85 gives −9.5°.
                        float up = p < 0.7f ? Mth.sin(p / 0.7f * Mth.HALF_PI) : 1f - (p - 0.7f) / 0.3f;
                        pose.mulPose(Axis.ZP.rotationDegrees(-38f * up * up));
                    }
                }
                default -> {
                }
            }
            MeshRenderer.renderParts(parts, MeshRenderer.PartFilter.ALL, MeshRenderer.Topology.QUADS,
                    pose, out, light, overlay, 1f, 1f, 1f, 1f, null);
            pose.popPose();
        }
    }

    /**
     * The bench as an item: all parts at rest, at half scale.
     */
    public static final class Item extends BlockEntityWithoutLevelRenderer {

        public Item() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            pose.pushPose();
            // The world pose's 0.5 shift along x is left out, so the mesh origin sits at the
            // item's centre.
            pose.translate(0.5, 0.22, 0.5);
            pose.scale(0.5f, 0.5f, 0.5f);
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            // Job 0 leaves every part at rest and hides work_wheel and work_panel.
            WorkbenchRenderer.draw(pose, buffers, light, overlay, 0, 0f, false);
            pose.popPose();
            // In the GUI the batch is flushed right away.
            if (context == ItemDisplayContext.GUI && buffers instanceof MultiBufferSource.BufferSource source) {
                source.endBatch();
            }
        }
    }

    /** The render box comes from the block entity. */
    @Override
    public AABB getRenderBoundingBox(WorkbenchBlockEntity bench) {
        return bench.renderBox();
    }
}
