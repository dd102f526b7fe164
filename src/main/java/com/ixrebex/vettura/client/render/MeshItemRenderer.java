/*
 * Draws a geo.json mesh as an item, first placing it with a fixed centre, Z roll and scale. For
 * each root bone and layer it either hands the baked parts to MeshRenderer unchanged or, when the
 * bone has too many triangles, draws a reduced triangle list built by grid vertex clustering.
 * simplified() flattens the faces, binary-searches the grid resolution and calls cluster() for
 * each candidate; emit() writes the chosen triangles as quads. Reduced lists are cached per
 * renderer instance and dropped when the mesh instance changes.
 */
package com.ixrebex.vettura.client.render;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vextris.client.MeshRenderer;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.ixrebex.vextris.mesh.MeshBone;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 把一个 geo.json 网格画成物品(静态,不可形变)。模型先绕居中点缩放、绕 Z 轴滚转后放进方块中心。
 *
 * <p><b>网格简化:</b>每个根骨骼在一个层里的三角形数超过预算两倍时,先简化到预算以内再画
 * (物品 1200,第一人称手上 6000):按自适应格子把相近顶点聚类,丢掉退化三角形。
 * 简化结果按骨骼、层和视角缓存。
 */
public final class MeshItemRenderer extends BlockEntityWithoutLevelRenderer {
    private final ResourceLocation geometry;
    private final ResourceLocation texture;
    private final float centreX;
    private final float centreY;
    private final float centreZ;
    private final float roll;
    private final float scale;

    /** 物品的三角形预算。第一人称手上的上限是这个数的 5 倍。 */
    private static final int ITEM_TRIANGLES = 1200;
    /** 第一人称手上的三角形预算。 */
    private static final int HAND_TRIANGLES = 6000;

    /**
     * @param model   模型名,对应 geo/&lt;model&gt;.geo.json
     * @param texture 纹理名,对应 textures/item/&lt;texture&gt;.png
     * @param cx,cy,cz 要居中的模型中心
     * @param roll    围绕 Z 轴的滚转角(度)
     * @param scale   围绕居中点的缩放
     */
    public MeshItemRenderer(String model, String texture, float cx, float cy, float cz, float roll, float scale) {
        this(Vettura.id("geo/" + model + ".geo.json"), Vettura.id("textures/item/" + texture + ".png"), cx, cy, cz, roll, scale);
    }

    public MeshItemRenderer(ResourceLocation geometry, ResourceLocation texture, float cx, float cy, float cz, float roll, float scale) {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        this.geometry = geometry;
        this.texture = texture;
        this.centreX = cx;
        this.centreY = cy;
        this.centreZ = cz;
        this.roll = roll;
        this.scale = scale;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        MeshModel mesh = VextrisMeshes.byGeometry(geometry);
        if (mesh == null) return;

        pose.pushPose();
        // PoseStack operations apply to vertices in reverse, so a vertex is first shifted by minus
        // the centre, then scaled, then rolled, and the centre point ends up at (0.5, 0.5, 0.5).
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.ZP.rotationDegrees(roll));
        pose.scale(scale, scale, scale);
        pose.translate(-centreX, -centreY, -centreZ);

        // First-person contexts use the larger hand budget and a separate cache entry.
        boolean hand = ctx.firstPerson();
        draw(mesh, MeshLayer.CUTOUT, pose,
                buffers.getBuffer(RenderType.entityCutoutNoCull(texture)), light, overlay, hand);
        // 半透明层单独用 entityTranslucent 绘制。
        if (mesh.hasTranslucent()) {
            draw(mesh, MeshLayer.TRANSLUCENT, pose,
                    buffers.getBuffer(RenderType.entityTranslucent(texture)), light, overlay, hand);
        }
        pose.popPose();
        // GUI 中立即提交这一批。
        if (ctx == ItemDisplayContext.GUI && buffers instanceof MultiBufferSource.BufferSource src) {
            src.endBatch();
        }
    }

    private void draw(MeshModel mesh, MeshLayer layer, PoseStack pose, VertexConsumer out, int light, int overlay,
                      boolean hand) {
        // 网格实例换了就作废缓存
        if (mesh != simplifiedFor) { simplified.clear(); simplifiedFor = mesh; }
        for (MeshBone bone : mesh.roots()) {
            if (bone.neverRender()) continue; // 标记为永不渲染的骨骼
            List<MeshPart> parts = mesh.parts(bone.name(), layer);
            if (parts.isEmpty()) continue;
            pose.pushPose();
            pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
            // The key joins bone name, layer and a hand suffix, so one bone has up to four
            // entries: cutout or translucent, item or hand.
            float[] quads = simplified.computeIfAbsent(
                    bone.name() + "|" + layer + (hand ? "|hand" : ""),
                    k -> simplify(parts, hand ? HAND_TRIANGLES : ITEM_TRIANGLES));
            // An empty array means the bone was within twice its budget or could not be reduced.
            if (quads.length == 0) {
                // 未简化 — 按原样交给 MeshRenderer
                MeshRenderer.renderParts(parts, MeshRenderer.PartFilter.ALL, MeshRenderer.Topology.QUADS,
                        pose, out, light, overlay, 1f, 1f, 1f, 1f, null);
            } else {
                emit(quads, pose, out, light, overlay);
            }
            pose.popPose();
        }
    }

    /** 每 bone 的简化缓存: key → 三角形顶点(每顶点 x,y,z,u,v,nx,ny,nz)。空数组=按原样渲染。 */
    private final Map<String, float[]> simplified = new HashMap<>();
    private MeshModel simplifiedFor;
    /**
     * Shared empty result that marks a bone to be rendered as it is.
     */
    private static final float[] AS_THEY_ARE = new float[0];

    private static float[] simplify(List<MeshPart> parts, int budget) {
        long t0 = System.nanoTime();
        float[] done = simplified(parts, budget);
        // done.length / 24 is the triangle count: 3 vertices of 8 floats each.
        if (done != null) {
            Vettura.LOGGER.info("Item mesh {}: drawn as {} triangles ({} as baked, {} ms)",
                    parts.get(0).bone(), done.length / 24,
                    parts.stream().mapToInt(MeshPart::triangleEquivalent).sum(),
                    (System.nanoTime() - t0) / 1_000_000);
        }
        return done == null ? AS_THEY_ARE : done;
    }

    private static float[] simplified(List<MeshPart> parts, int budget) {
        // 统计三角形数(四边形算 2)和拆成三角形后的顶点数
        int total = 0, verts = 0;
        for (MeshPart p : parts) {
            total += p.triangleEquivalent();
            // Quads become two triangles of 6 vertices; any other face size is counted as one
            // triangle.
            for (int f = 0; f < p.faceCount(); f++) verts += p.faceSize(f) == 4 ? 6 : 3;
        }
        // Example: with the item budget of 1200, 2400 triangles render as they are and 2401 are
        // reduced.
        if (total <= budget * 2) return null; // 不超过预算两倍就按原样渲染

        // verts 拉平成 [pos3, uv2, nrm3]
        float[] v = new float[verts * 8];
        float minX = Float.MAX_VALUE, minY = minX, minZ = minX;
        float maxX = -Float.MAX_VALUE, maxY = maxX, maxZ = maxX;
        int at = 0;
        for (MeshPart p : parts) {
            for (int f = 0; f < p.faceCount(); f++) {
                int s = p.faceStart(f);
                // Splits a quad along its 0–2 diagonal, keeping the corner order and so the
                // winding.
                int[] order = p.faceSize(f) == 4 ? new int[]{0, 1, 2, 2, 3, 0} : new int[]{0, 1, 2};
                for (int i : order) {
                    for (int k = 0; k < 8; k++) v[at++] = p.value(s + i, k);
                    float x = v[at - 8], y = v[at - 7], z = v[at - 6];
                    minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                }
            }
        }
        float extent = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        // Also rejects a NaN extent, since the comparison is then false; a mesh with no size is
        // drawn as it is.
        if (!(extent > 0)) return null;

        // 二分搜索每轴格子数(4..512),取三角形数不超预算的最细划分
        float[] best = null;
        // More cells per axis keep more triangles, so the search settles on the largest count
        // whose output fits, in about 9 passes; if even 4 cells give too many, best stays null and
        // the bone is drawn as it is.
        for (int lo = 4, hi = 512; lo <= hi; ) {
            int mid = (lo + hi) >>> 1;
            float[] out = cluster(v, extent / mid, minX, minY, minZ);
            if (out.length / 24 <= budget) { best = out; lo = mid + 1; }
            else hi = mid - 1;
        }
        return best;
    }

    private static final class Cluster {
        final int cell; // 所在空间格子
        final int u, v; // UV 桶(floor(uv * 256))
        final float nx, ny, nz; // 建簇时第一个顶点的法线
        float su, sv, snx, sny, snz; // UV 与法线的累加和
        int count;
        /**
         * Set only for clusters used by a kept triangle, numbering them in first-use order; it
         * serves only the duplicate key.
         */
        int index = -1;
        Cluster(int cell, int u, int v, float nx, float ny, float nz) {
            this.cell = cell; this.u = u; this.v = v; this.nx = nx; this.ny = ny; this.nz = nz;
        }
    }

    /**
     * 按空间格子聚合顶点;格内再按 UV 桶和法线方向分簇。
     * 位置取格子质心,UV 和法线取簇平均;丢弃退化三角形,重复的三角形只留一个。
     */
    private static float[] cluster(float[] v, float cellSize, float minX, float minY, float minZ) {
        int n = v.length / 8;
        Map<Long, Integer> grid = new HashMap<>();
        List<float[]> accum = new ArrayList<>();  // [sx,sy,sz,count] 每格
        List<List<Cluster>> cellClusters = new ArrayList<>(); // 格 → 簇
        Cluster[] belongs = new Cluster[n];
        for (int i = 0; i < n; i++) {
            int at = i * 8;
            // Coordinates minus the minimum are never negative and the cell index is at most 512,
            // which fits in 20 bits, so the three shifted fields never overlap and the XOR acts as
            // an OR.
            long key = ((long) (int) ((v[at] - minX) / cellSize) << 40)
                    ^ ((long) (int) ((v[at + 1] - minY) / cellSize) << 20)
                    ^ (int) ((v[at + 2] - minZ) / cellSize);
            int ci = grid.computeIfAbsent(key, k -> { accum.add(new float[4]); cellClusters.add(new ArrayList<>(2)); return accum.size() - 1; });
            // Every vertex in the cell adds to the position sum, whichever cluster it joins, so
            // all clusters in a cell share one output position.
            float[] s = accum.get(ci); s[0] += v[at]; s[1] += v[at + 1]; s[2] += v[at + 2]; s[3]++;
            // Example: u = 0.503 falls in bucket 128; vertices on either side of a UV seam land in
            // different clusters and keep their own coordinates.
            int ku = (int) Math.floor(v[at + 3] * 256), kv = (int) Math.floor(v[at + 4] * 256);
            // 同格内 UV 桶相同且法线点积大于 0.5 的顶点并入同一簇
            float nx = v[at + 5], ny = v[at + 6], nz = v[at + 7];
            Cluster hit = null;
            // The test is against the cluster's first normal, so for unit normals the angle must
            // be under 60 degrees.
            for (Cluster c : cellClusters.get(ci))
                if (c.u == ku && c.v == kv && (c.nx * nx + c.ny * ny + c.nz * nz) > 0.5f) { hit = c; break; }
            if (hit == null) cellClusters.get(ci).add(hit = new Cluster(ci, ku, kv, nx, ny, nz));
            hit.count++; hit.su += v[at + 3]; hit.sv += v[at + 4];
            hit.snx += nx; hit.sny += ny; hit.snz += nz;
            belongs[i] = hit;
        }
        // 三个顶点落在三个不同格子里的三角形才保留;同一组簇(同绕向)只留一次
        Set<String> seen = new HashSet<>();
        List<Cluster[]> tris = new ArrayList<>();
        int remap = 0;
        for (int t = 0; t + 2 < n; t += 3) {
            Cluster a = belongs[t], b = belongs[t + 1], c = belongs[t + 2];
            // Compares cells rather than clusters, so a triangle with two corners in one cell is
            // dropped even when their UVs differ.
            if (a.cell == b.cell || b.cell == c.cell || c.cell == a.cell) continue;
            for (Cluster k : new Cluster[]{a, b, c}) if (k.index < 0) k.index = remap++;
            // 把最小索引轮转到最前作为键,保持绕向
            int i = a.index, j = b.index, k2 = c.index;
            // Example: 5,2,9 and 9,5,2 both become 2,9,5, while the reversed 5,9,2 becomes 2,5,9
            // and is kept as a separate face.
            String key2 = (i < j && i < k2) ? i + "," + j + "," + k2 : j < k2 ? j + "," + k2 + "," + i : k2 + "," + i + "," + j;
            if (seen.add(key2)) tris.add(new Cluster[]{a, b, c});
        }
        float[] out = new float[tris.size() * 3 * 8];
        int o = 0;
        for (Cluster[] tri : tris)
            for (Cluster k : tri) {
                float[] s = accum.get(k.cell);
                out[o] = s[0] / s[3]; out[o + 1] = s[1] / s[3]; out[o + 2] = s[2] / s[3];
                float nl = (float) Math.sqrt(k.snx * k.snx + k.sny * k.sny + k.snz * k.snz);
                out[o + 3] = k.su / k.count; out[o + 4] = k.sv / k.count;
                if (nl > 1e-6f) {
                    out[o + 5] = k.snx / nl; out[o + 6] = k.sny / nl; out[o + 7] = k.snz / nl;
                } else {
                    // 法线和相互抵消时退回建簇时的法线
                    out[o + 5] = k.nx; out[o + 6] = k.ny; out[o + 7] = k.nz;
                }
                o += 8;
            }
        return out;
    }

    /** 把三角形按 pose 变换后写出;每个三角形写成末点重复的四边形,镜像变换时翻转绕向。 */
    private static void emit(float[] v, PoseStack pose, VertexConsumer out, int light, int overlay) {
        Matrix4f m = pose.last().pose();
        Matrix3f nm = pose.last().normal();
        boolean mirrored = m.determinant3x3() < 0;
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (int t = 0; t < v.length; t += 24) {
            for (int vi = 0; vi < 4; vi++) {
                // Each triangle becomes the quad 0,1,2,2, whose last edge has zero length.
                int i = Math.min(vi, 2); // 四边形 0122
                // A negative 3x3 determinant means the pose mirrors the mesh; drawing 0,2,1,1 then
                // restores the facing winding.
                if (mirrored && i > 0) i = 3 - i; // 翻转:1<->2,0 不动
                int a = t + i * 8;
                m.transformPosition(v[a], v[a + 1], v[a + 2], p);
                nm.transform(v[a + 5], v[a + 6], v[a + 7], n);
                float nl = n.length();
                // Renormalised because the normal matrix can carry scale; a zero-length normal is
                // left as it is.
                if (nl > 1e-12f) n.div(nl);
                out.addVertex(p.x, p.y, p.z, 0xFFFFFFFF, v[a + 3], v[a + 4], overlay, light, n.x, n.y, n.z);
            }
        }
    }

}
