/*
 * Builds rear-view reflections and screen-camera pictures for the vehicle the local player rides,
 * drawing them from a mesh copy of nearby terrain that is kept apart from the level renderer. Pane
 * geometry is fitted once per vehicle type by shapes() and posed each frame by capture(). At the
 * after-sky stage, pick() chooses panes, view() and cameraView() set up mirrored or
 * vehicle-mounted cameras, schedule() meshes out-of-date sections within a time budget, and
 * render() draws each view into its slot's target. The resulting frames list is read at the
 * after-block-entities stage by drawGlass(), while camera textures are handed out through
 * camera(). Block, chunk and level events bump section versions or drop sections, and a runtime
 * failure turns the whole feature off for the session.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.rain.RainRenderer;
import com.ixrebex.vettura.client.render.MovingGlass;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.mixin.client.LevelRendererInvoker;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehicleScreens;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vextris.mesh.MeshBone;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Renders the world into the ridden truck's mirror panes and screen cameras. Each view is fitted
 * to its pane, drawn into an offscreen texture from a private copy of the nearby chunk sections,
 * and laid back over the glass in the entity pass.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class VehicleMirrors {
    // Mirror panes reflected at once
    static final int MAX_MIRRORS = 3;
    // Screen cameras rendered at once
    static final int MAX_CAMERAS = 2;
    // One texture per slot, the mirrors first, then the cameras
    static final int SLOTS = MAX_MIRRORS + MAX_CAMERAS;
    /**
     * Least depth a pane corner may have in front of the mirrored eye; view() drops a pane with
     * any corner closer than this, because the projection onto the near plane divides by that
     * depth.
     */
    static final float LIFT = 0.001F;
    // Panes whose plane lies closer to the camera than this are skipped
    static final float MIN_DEPTH = 0.05F;
    // Panes farther from the camera than this are skipped
    static final float RANGE = 8.0F;
    // Added to the near plane beyond the deepest pane corner
    static final float NEAR_PAD = 0.02F;

    /**
     * Meshing time allowed per frame in normal running, 3 ms; both schedule() and step() stop once
     * this much has passed since the frame's build began.
     */
    static final long BUILD_NANOS = 3_000_000L;
    /**
     * Larger per-frame budget of 8 ms, used while boostUntil lies ahead, so the sections around a
     * newly active view fill in quickly.
     */
    static final long BOOST_NANOS = 8_000_000L;
    /**
     * How long the larger budget lasts after a pause, 1.5 seconds counted from the first active
     * frame.
     */
    static final long BOOST_FOR = 1_500_000_000L;
    // Sections are freed after this long without use
    static final long IDLE_NANOS = 60_000_000_000L;
    /**
     * One second; a capture, a camera request or the last active pass older than this counts as
     * stale.
     */
    static final long STALE_NANOS = 1_000_000_000L;

    // Texture heights a target snaps to
    static final int[] HEIGHTS = {64, 96, 128, 192, 256, 384, 512, 768, 1024};
    /**
     * Widest a target may be in pixels, whatever the aspect ratio asks for.
     */
    static final int MAX_WIDTH = 2048;
    // Projection enlargement for convex side mirrors
    static final float CONVEX = 1.3F;

    // Tint the reflection is drawn with
    static final int TINT_R = 232;
    static final int TINT_G = 238;
    static final int TINT_B = 246;
    // Darkening at the pane's rim
    static final float EDGE_DARK = 0.22F;
    // Width of the darkened rim, in texture space
    static final float EDGE_WIDTH = 0.14F;
    // Brightness of the sheen near the top of the pane
    static final float SHEEN = 0.07F;

    // Panes this far off the centre line count as side mirrors
    static final float SIDE = 0.25F;
    // Outward aim of side mirrors
    static final float TOE_OUT = (float) Math.toRadians(12.0);
    // Most a pane is turned away from its modelled facing
    static final float MAX_AIM = (float) Math.toRadians(40.0);

    // Corners of a unit quad
    private static final int[][] QUAD = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    /** One mirror pane fitted from the vehicle model. */
    public record Shape(
        String part,
        String bone,
        float pivotX,
        float pivotY,
        float pivotZ,
        Vector3f centre,
        Vector3f normal,
        float[] tris
    ) {}

    /**
     * Fitted panes per vehicle type, keyed by object identity. shapes() fills it lazily and
     * nothing here clears it, so each type is fitted once per session.
     */
    private static final Map<VehicleType, List<Shape>> SHAPES = new IdentityHashMap<>();

    // The vehicle and pane poses captured at its last render
    private static @Nullable PickupTruckEntity truck;
    /**
     * Lines up by index with capturedLocals: locals[i] is the pose of shapes[i] relative to the
     * vehicle, and a null entry means that pane was not posed in the last render.
     */
    private static List<Shape> capturedShapes = List.of();
    /**
     * Null until the first capture and again after a level unload; pick() and glassCentres() then
     * see no panes.
     */
    private static Matrix4f @Nullable [] capturedLocals;
    /**
     * Time of the last capture. Mirrors stop once it is more than STALE_NANOS old, so a vehicle
     * that has not been drawn for a second shows no reflections.
     */
    private static long capturedAt;
    /**
     * Time of the last pass that had something to draw, zero before the first. It drives the idle
     * release of sections and the boost after a pause.
     */
    private static long lastActive;
    /**
     * Rebuilt at the after-sky stage and read at the after-block-entities stage of the same frame;
     * also emptied when a pass fails or the level unloads.
     */
    private static final List<Frame> frames = new ArrayList<>();
    /**
     * True only inside render(), so every public query below reports false outside a reflection
     * pass.
     */
    private static boolean rendering;
    private static boolean cabin;
    /**
     * Holds the result of RainRenderer.drawInPass only while the vanilla rain call may run, then
     * goes back to false.
     */
    private static boolean ownRain;
    /**
     * Set by a failing pass and never cleared here, so mirrors and cameras stay off until restart.
     */
    private static boolean failed;
    /**
     * When non-null, the next pass saves every drawn slot's target into the screenshots folder
     * under this prefix and then sets the field back to null.
     */
    @Nullable
    static volatile String dumpAs;

    // One render target per slot, sized to the view's size on screen
    private static final TextureTarget[] targets = new TextureTarget[SLOTS];
    /**
     * Row count last chosen for each slot; target() compares against it to keep a size steady.
     */
    private static final int[] targetHeights = new int[SLOTS];
    /**
     * Whether the slot's texture id has been registered with the texture manager yet.
     */
    private static final boolean[] registered = new boolean[SLOTS];
    /**
     * Fixed texture ids, one per slot. Mirror slots come first, so camera i uses slot MAX_MIRRORS
     * + i.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[SLOTS];

    static {
        // Mirror slots 0 to 2 are named by their own index.
        for (int i = 0; i < MAX_MIRRORS; i++) {
            TEXTURES[i] = ResourceLocation.fromNamespaceAndPath("vettura", "dynamic/mirror_" + i);
        }
        // Camera names count from zero within their own range, so slot 3 is camera_0 and slot 4 is
        // camera_1.
        for (int i = 0; i < MAX_CAMERAS; i++) {
            TEXTURES[MAX_MIRRORS + i] = ResourceLocation.fromNamespaceAndPath("vettura", "dynamic/camera_" + i);
        }
    }

    /** The shape each slot drew last. */
    private static final int[] slotShape = new int[SLOTS];
    /** The shader pack state each slot was drawn with. */
    private static final boolean[] slotAlbedo = new boolean[SLOTS];
    static {
        // -1 matches no shape index, so each mirror slot is drawn the first time it is used.
        java.util.Arrays.fill(slotShape, -1);
    }

    /** One pane's texture and where it lands in the world. */
    private record Frame(ResourceLocation texture, float[] corners, float[] u, float[] v, Vector3f normal, Vec3 centre, boolean albedo) {}

    /** Screen cameras being rendered. */
    private static final VehicleScreens.Camera[] cameraSlots = new VehicleScreens.Camera[MAX_CAMERAS];
    /**
     * Vehicle each taken camera slot belongs to; a slot is matched by camera and vehicle together,
     * so one camera object on two vehicles takes two slots.
     */
    private static final PickupTruckEntity[] cameraVehicles = new PickupTruckEntity[MAX_CAMERAS];
    /**
     * Pixel height the caller asked for; render() multiplies it by resolution when sizing the
     * target.
     */
    private static final double[] cameraPx = new double[MAX_CAMERAS];
    /**
     * Width-to-height ratio of the screen the camera feeds, used for both the target width and the
     * frustum.
     */
    private static final double[] cameraAspect = new double[MAX_CAMERAS];
    /**
     * Last time camera() asked for the slot; once it is more than a second old the slot may be
     * freed or taken over.
     */
    private static final long[] cameraAskedAt = new long[MAX_CAMERAS];
    /** Rendered at least once since the slot was taken. */
    private static final boolean[] cameraDrawn = new boolean[MAX_CAMERAS];

    /**
     * Far plane and fog distance of the passes. This field and those below start at the medium
     * tier's values and quality() overwrites them from the config each frame.
     */
    private static float far = 64.0F;
    /**
     * Horizontal reach of the private section copy, in sections around the camera.
     */
    private static int radius = 4;
    /**
     * Vertical reach in blocks above and below the camera; next() and evict() turn it into section
     * rows.
     */
    private static int height = 32;
    /**
     * Frames between redraws of one slot; 1 redraws every slot every frame.
     */
    private static int every = 1;
    /**
     * Factor on the on-screen size when choosing target sizes.
     */
    private static double resolution = 1.0;
    /**
     * Meshing time for the current frame, either BUILD_NANOS or BOOST_NANOS.
     */
    private static long budget = BUILD_NANOS;
    private static long boostUntil;
    /**
     * Counts active passes; adding the slot index staggers redraws so slots take turns.
     */
    private static long frameCount;

    /**
     * Created on first use by white() and kept for the session.
     */
    private static @Nullable DynamicTexture white;
    /**
     * Created on first use by drawDynamic() and reused by every later pass.
     */
    private static @Nullable MultiBufferSource.BufferSource entityBuffers;

    /**
     * One 16-block section of the private terrain copy, addressed by section coordinates. Its
     * vertices are stored relative to its origin and shifted into place by the chunk offset at
     * draw time.
     */
    private static final class Section {
        final int x;
        final int y;
        final int z;
        final double originX;
        final double originY;
        final double originZ;
        final AABB box;
        /**
         * One uploaded buffer per chunk layer that had geometry in the last build; layers with
         * none have no entry.
         */
        final Map<RenderType, VertexBuffer> buffers = new IdentityHashMap<>();
        /**
         * Block entities found in the last build; drawDynamic() draws these instead of meshing
         * them.
         */
        final List<BlockEntity> blockEntities = new ArrayList<>();
        /** False until its first build. */
        boolean built;
        /** Bumped by every block change nearby. */
        int version;
        /**
         * Version the last finished build started from. The section counts as up to date only when
         * built and this equals version; -1 makes it differ from the initial version 0.
         */
        int builtVersion = -1;

        Section(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            // Section coordinate times 16 gives the block origin: section x 3 starts at block 48,
            // and its box spans 48 to 64.
            this.originX = x << 4;
            this.originY = y << 4;
            this.originZ = z << 4;
            this.box = new AABB(
                this.originX, this.originY, this.originZ, this.originX + 16, this.originY + 16, this.originZ + 16
            );
        }

        /**
         * Frees the GPU buffers and forgets the block entities; every caller also removes the
         * section from SECTIONS, so a closed section is never drawn.
         */
        void close() {
            this.buffers.values().forEach(VertexBuffer::close);
            this.buffers.clear();
            this.blockEntities.clear();
        }
    }

    /** An incremental section build that carries over between frames. */
    private static final class Build {
        final Section section;
        /**
         * Section version when the build began. finish() stores this rather than the current
         * version, so a block change during a build spanning several frames leaves the section out
         * of date and it gets built again.
         */
        final int version;
        /**
         * Null when the section is missing or all air; step() then ends at once and finish() drops
         * any old buffers.
         */
        final @Nullable LevelChunkSection blocks;
        /**
         * Next block index, 0 to 4096, at which step() resumes after an earlier frame ran out of
         * budget.
         */
        int next;
        /**
         * Layers this build has started a builder for through begin(); finish() uploads only
         * these.
         */
        final List<RenderType> begun = new ArrayList<>();
        final List<BlockEntity> blockEntities = new ArrayList<>();
        /**
         * Reseeded from each block's state seed before its model is queried, so the variant chosen
         * depends only on the block and its position.
         */
        final RandomSource random = RandomSource.create();
        final PoseStack pose = new PoseStack();
        /**
         * Position of the block being meshed; q is the neighbour that enclosed() probes.
         */
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();

        Build(Section section, @Nullable LevelChunkSection blocks) {
            this.section = section;
            this.version = section.version;
            this.blocks = blocks;
        }
    }

    private VehicleMirrors() {}

    public static boolean rendering() {
        return rendering;
    }

    /**
     * False during camera passes and convex side-mirror passes; only flat mirrors report the cabin
     * in view.
     */
    public static boolean cabinInView() {
        return rendering && cabin;
    }

    /** The current pass draws at full brightness for a shader pack. */
    public static boolean albedoPass() {
        return rendering && passAlbedo;
    }
    /**
     * Set by render() at the start of each pass and read only through albedoPass().
     */
    private static boolean passAlbedo;

    /** The current pass draws its own rain. */
    public static boolean ownRain() {
        return rendering && ownRain;
    }

    /** Whether a reflection pass ran within the last second. */
    public static boolean activeLately() {
        // The zero check keeps a pass from counting as recent before any has run.
        return lastActive != 0L && System.nanoTime() - lastActive <= STALE_NANOS;
    }

    /**
     * This screen camera's texture. Null when reflections are off, the vehicle isn't ridden, no slot
     * is free or the camera hasn't been drawn yet.
     */
    @Nullable static ResourceLocation camera(PickupTruckEntity vehicle, VehicleScreens.Camera c, double px, double aspect) {
        // Returns null at once when reflections have failed, are off, or the local player is not
        // riding the vehicle; no slot is taken in those cases.
        if (failed || VetturaClientConfig.mirrorQuality() == VetturaClientConfig.MirrorQuality.OFF || !ridden(vehicle)) return null;
        long now = System.nanoTime();
        // First looks for the slot already holding this camera on this vehicle, so repeated calls
        // keep the same texture.
        int slot = -1;
        for (int i = 0; i < MAX_CAMERAS; i++) {
            if (cameraSlots[i] != c || cameraVehicles[i] != vehicle) continue;
            slot = i;
            break;
        }
        if (slot < 0) {
            // Otherwise takes the first empty slot, or one whose holder has not asked for over a
            // second. With both slots busy and fresh, the camera gets no texture.
            for (int i = 0; i < MAX_CAMERAS; i++) {
                if (cameraSlots[i] != null && now - cameraAskedAt[i] <= STALE_NANOS) continue;
                slot = i;
                break;
            }
            // Every slot is held by a camera asked for recently
            if (slot < 0) return null;
            cameraSlots[slot] = c;
            cameraVehicles[slot] = vehicle;
            // A newly taken slot reports nothing until a pass has drawn it, so the caller never
            // shows the previous camera's picture.
            cameraDrawn[slot] = false;
        }
        // Size and aspect are refreshed on every call; the next pass reads them when it sizes the
        // target and the frustum.
        cameraPx[slot] = px;
        cameraAspect[slot] = aspect;
        cameraAskedAt[slot] = now;
        // The very first call for a camera returns null; the following pass draws it, and later
        // calls return the slot's texture.
        return cameraDrawn[slot] && targets[MAX_MIRRORS + slot] != null ? TEXTURES[MAX_MIRRORS + slot] : null;
    }

    /** Whether the local player rides this vehicle. */
    public static boolean ridden(PickupTruckEntity vehicle) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        // The root vehicle is the bottom of the riding stack, so a player riding something that
        // itself rides the vehicle still counts.
        return player != null && player.getRootVehicle() == vehicle;
    }

    /**
     * The mirror panes of a vehicle type, fitted once and cached. Panes are the parts the layout
     * lists, or else those whose name ends in {@code mirror_glass}; parts not on a root bone are left plain.
     */
    @Nullable static List<Shape> shapes(VehicleType type, VehicleLayout layout, List<MeshModel> meshes) {
        // The pattern match also acts as the null check on a cache miss. On a miss the method fits
        // and caches a list, so it always returns one.
        if (SHAPES.get(type) instanceof List<Shape> known) return known;
        List<Shape> out = new ArrayList<>();
        for (MeshModel mesh : meshes) {
            for (MeshPart part : mesh.allParts()) {
                // When the layout lists mirrors, only listed parts count, even if another part's
                // name has the suffix; without a list the suffix alone decides.
                boolean wanted = layout.mirrors != null ? layout.mirrors.contains(part.name()) : part.name().endsWith("mirror_glass");
                if (!wanted) continue;
                MeshBone bone = null;
                // Only root bones are searched, and when several share the name the last one wins.
                for (MeshBone b : mesh.roots()) {
                    if (b.name().equals(part.bone())) bone = b;
                }
                if (bone == null) {
                    Vettura.LOGGER.warn("[Vettura mirrors] {} is not on a root bone, left plain", part.name());
                    continue;
                }
                // One part may yield several panes, one for each piece that fit() keeps.
                out.addAll(fit(part, bone));
            }
        }
        // The cached list is immutable, so callers cannot change the panes another vehicle of the
        // same type will use.
        List<Shape> result = List.copyOf(out);
        // Cached even when empty
        SHAPES.put(type, result);
        Vettura.LOGGER.info("[Vettura mirrors] {}: {} glass(es) from {}", type.id, result.size(), layout.mirrors);
        return result;
    }

    /**
     * Fits the glass of one part: faces are grouped by facing, the largest rear-facing groups are
     * kept and split into touching pieces, and pieces that are small or frame another piece are dropped.
     */
    private static List<Shape> fit(MeshPart part, MeshBone bone) {
        // Per group: area-weighted normal, area, area-weighted centre
        List<float[]> sums = new ArrayList<>();
        // Face indices of each facing group, parallel to sums.
        List<List<Integer>> members = new ArrayList<>();
        for (int f = 0; f < part.faceCount(); f++) {
            int start = part.faceStart(f);
            int size = part.faceSize(f);
            // A quad counts as two triangles split along its first diagonal; a face with more
            // corners contributes only its first triangle's area.
            float area = triArea(part, start, start + 1, start + 2) + (size == 4 ? triArea(part, start, start + 2, start + 3) : 0.0f);
            // The negated test also drops NaN areas along with faces of near-zero area.
            if (!(area > 1e-9f)) continue;
            Vector3f fn = faceNormal(part, start, size);
            if (fn == null) continue;
            float nx = fn.x;
            float ny = fn.y;
            float nz = fn.z;
            int pick = -1;
            // A face joins the first group whose summed normal lies within about 25.8 degrees of
            // its own (cosine above 0.9). Because a sum shifts as faces join, face order can
            // change the grouping.
            for (int c = 0; c < sums.size(); c++) {
                float[] k = sums.get(c);
                float len = (float) Math.sqrt(k[0] * k[0] + k[1] * k[1] + k[2] * k[2]);
                if (len > 0.0F && (k[0] * nx + k[1] * ny + k[2] * nz) / len > 0.9F) {
                    pick = c;
                    break;
                }
            }
            // No group faces the same way: start a new one
            if (pick < 0) {
                // Seven sums per group: normal x, y and z weighted by area, then the area, then
                // centre x, y and z weighted by area.
                sums.add(new float[7]);
                members.add(new ArrayList<>());
                pick = sums.size() - 1;
            }
            float[] k = sums.get(pick);
            k[0] += nx * area;
            k[1] += ny * area;
            k[2] += nz * area;
            k[3] += area;
            // A face's centre is the plain mean of its corners, weighted below by the face's area.
            float cx = 0.0f, cy = 0.0f, cz = 0.0f;
            for (int i = 0; i < size; i++) {
                cx += part.value(start + i, 0);
                cy += part.value(start + i, 1);
                cz += part.value(start + i, 2);
            }
            k[4] += (cx / size) * area;
            k[5] += (cy / size) * area;
            k[6] += (cz / size) * area;
            members.get(pick).add(f);
        }
        // Keep the rear-facing groups at least half the size of the largest one; without any, the largest group
        float rearmost = 0.0f;
        for (float[] k : sums) {
            if (rearward(k)) rearmost = Math.max(rearmost, k[3]);
        }
        List<Integer> chosen = new ArrayList<>();
        if (rearmost > 0.0f) {
            for (int c = 0; c < sums.size(); c++) {
                if (rearward(sums.get(c)) && sums.get(c)[3] >= rearmost * 0.5f) chosen.addAll(members.get(c));
            }
        } else {
            // No rear-facing group: the single largest group is used. With no group at all,
            // because every face was degenerate, the part yields no pane.
            int best = -1;
            for (int c = 0; c < sums.size(); c++) {
                if (best < 0 || sums.get(c)[3] > sums.get(best)[3]) best = c;
            }
            if (best < 0) return List.of();
            chosen.addAll(members.get(best));
        }
        // Split into pieces of faces sharing vertices
        List<List<Integer>> pieces = touching(part, chosen);
        // Sums per piece in the same seven-value layout, recomputed from the piece's own faces.
        List<float[]> pieceSums = new ArrayList<>();
        // Area of the largest piece; pieces under half of it are dropped below and ignored by
        // rim().
        float largest = 0.0f;
        for (List<Integer> piece : pieces) {
            float[] k = new float[7];
            for (int f : piece) {
                int start = part.faceStart(f);
                int size = part.faceSize(f);
                float area = triArea(part, start, start + 1, start + 2) + (size == 4 ? triArea(part, start, start + 2, start + 3) : 0.0f);
                Vector3f fn = faceNormal(part, start, size);
                // Degenerate faces add nothing to a piece's sums.
                if (fn == null) continue;
                k[0] += fn.x * area;
                k[1] += fn.y * area;
                k[2] += fn.z * area;
                k[3] += area;
                float cx = 0.0f, cy = 0.0f, cz = 0.0f;
                for (int i = 0; i < size; i++) {
                    cx += part.value(start + i, 0);
                    cy += part.value(start + i, 1);
                    cz += part.value(start + i, 2);
                }
                k[4] += (cx / size) * area;
                k[5] += (cy / size) * area;
                k[6] += (cz / size) * area;
            }
            pieceSums.add(k);
            largest = Math.max(largest, k[3]);
        }
        // Bounds of each piece in x and y
        float[][] box = new float[pieces.size()][];
        // Bounds are minX, minY, maxX, maxY of every corner in the piece; z is not used.
        for (int p = 0; p < pieces.size(); p++) {
            float[] b = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (int f : pieces.get(p)) {
                int start = part.faceStart(f);
                int size = part.faceSize(f);
                for (int i = 0; i < size; i++) {
                    float x = part.value(start + i, 0);
                    float y = part.value(start + i, 1);
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x);
                    b[3] = Math.max(b[3], y);
                }
            }
            box[p] = b;
        }
        List<Shape> out = new ArrayList<>();
        for (int p = 0; p < pieces.size(); p++) {
            float[] k = pieceSums.get(p);
            // Small pieces, and pieces that frame another large piece, are left out.
            if (k[3] < largest * 0.5f || rim(p, pieces.size(), pieceSums, box, largest)) continue;
            Vector3f normal = new Vector3f(k[0], k[1], k[2]).normalize();
            // k[3] is positive here because every chosen face passed the area test and the piece
            // reached half the largest area.
            Vector3f centre = new Vector3f(k[4] / k[3], k[5] / k[3], k[6] / k[3]);
            List<Float> tris = new ArrayList<>();
            for (int f : pieces.get(p)) {
                int start = part.faceStart(f);
                int size = part.faceSize(f);
                // Triangles keep the part's model positions, nine floats each; the bone pivot is
                // stored beside them untransformed.
                addTri(tris, part, start, start + 1, start + 2);
                if (size == 4) addTri(tris, part, start, start + 2, start + 3);
            }
            float[] t = new float[tris.size()];
            for (int i = 0; i < t.length; i++) t[i] = tris.get(i);
            out.add(new Shape(part.name(), bone.name(), bone.pivotX(), bone.pivotY(), bone.pivotZ(), centre, normal, t));
        }
        return out;
    }

    /**
     * Whether another large piece's centre lies inside this piece's bounds while this piece is the
     * bigger one, i.e. this piece is a frame around it.
     */
    private static boolean rim(int p, int count, List<float[]> sums, float[][] box, float largest) {
        // Only pieces that would be kept on size are compared against.
        float[] b = box[p];
        for (int q = 0; q < count; q++) {
            if (q == p || sums.get(q)[3] < largest * 0.5f) continue;
            float[] o = box[q];
            float[] k = sums.get(q);
            // Centre of the other piece in x and y, from its area-weighted sums.
            float cx = k[4] / k[3];
            float cy = k[5] / k[3];
            boolean around = cx > b[0] && cx < b[2] && cy > b[1] && cy < b[3];
            // Bounding-box areas in x and y decide which piece is bigger, not face areas; a larger
            // box holding a smaller piece's centre marks the larger one as the frame.
            boolean bigger = (b[2] - b[0]) * (b[3] - b[1]) > (o[2] - o[0]) * (o[3] - o[1]);
            if (around && bigger) return true;
        }
        return false;
    }

    /** Whether the summed normal points mostly toward +z. */
    private static boolean rearward(float[] k) {
        // Worked case: a summed normal pointing as (0, 0.6, 0.8) gives 0.8 and counts as rearward,
        // while (0, 0.9, 0.44) gives 0.44 and does not.
        float len = (float) Math.sqrt(k[0] * k[0] + k[1] * k[1] + k[2] * k[2]);
        return len > 0.0f && k[2] / len > 0.5f;
    }

    /** Splits faces into groups that share vertex positions (to 0.5 mm). */
    private static List<List<Integer>> touching(MeshPart part, List<Integer> faces) {
        // Union-find over positions in the faces list, each starting as its own set.
        int[] parent = new int[faces.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        Map<Long, Integer> seen = new HashMap<>();
        for (int i = 0; i < faces.size(); i++) {
            int start = part.faceStart(faces.get(i));
            int size = part.faceSize(faces.get(i));
            for (int c = 0; c < size; c++) {
                // Each coordinate is rounded to units of 1/2000 and its low 21 bits are packed
                // into one long, so corners that round to the same units share a key. Coordinates
                // therefore differ in the key only modulo 2^21 units.
                long key = (((long) Math.round(part.value(start + c, 0) * 2000.0)) & 0x1F_FFFFL) << 42
                    | (((long) Math.round(part.value(start + c, 1) * 2000.0)) & 0x1F_FFFFL) << 21
                    | (((long) Math.round(part.value(start + c, 2) * 2000.0)) & 0x1F_FFFFL);
                // putIfAbsent returns the face that first had this key, and the current face is
                // joined to that face's set.
                Integer other = seen.putIfAbsent(key, i);
                if (other == null) continue;
                int a = root(parent, i);
                int b = root(parent, other);
                if (a != b) parent[a] = b;
            }
        }
        // A LinkedHashMap keeps pieces in the order of their first face, so a given mesh always
        // yields pieces in the same order.
        Map<Integer, List<Integer>> sets = new LinkedHashMap<>();
        for (int i = 0; i < faces.size(); i++) {
            sets.computeIfAbsent(root(parent, i), r -> new ArrayList<>()).add(faces.get(i));
        }
        return new ArrayList<>(sets.values());
    }

    /**
     * Path halving: each visited entry is pointed at its grandparent, which shortens later
     * lookups.
     */
    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * Newell normal of a face, flipped to agree with its stored vertex normals; null for a
     * degenerate face.
     */
    private static @Nullable Vector3f faceNormal(MeshPart p, int start, int size) {
        // Newell's method sums a term per edge, which tolerates slightly non-planar quads; the raw
        // length is twice the polygon's area.
        float x = 0.0f, y = 0.0f, z = 0.0f;
        float sx = 0.0f, sy = 0.0f, sz = 0.0f;
        for (int i = 0; i < size; i++) {
            int a = start + i;
            int b = start + (i + 1) % size;
            float ay = p.value(a, 1);
            float az = p.value(a, 2);
            float ax = p.value(a, 0);
            float by = p.value(b, 1);
            float bz = p.value(b, 2);
            float bx = p.value(b, 0);
            x += (ay - by) * (az + bz);
            y += (az - bz) * (ax + bx);
            z += (ax - bx) * (ay + by);
            // Columns 5 to 7 are summed as the stored vertex normals; only their direction
            // relative to the computed normal is used.
            sx += p.value(a, 5);
            sy += p.value(a, 6);
            sz += p.value(a, 7);
        }
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len > 1e-12f) {
            Vector3f n = new Vector3f(x / len, y / len, z / len);
            // Flipping toward the stored normals makes the result independent of corner winding
            // order.
            if (n.x * sx + n.y * sy + n.z * sz < 0.0f) n.negate();
            return n;
        }
        return null;
    }

    /**
     * Half the length of the cross product of edges ab and ac.
     */
    private static float triArea(MeshPart p, int a, int b, int c) {
        float ux = p.value(b, 0) - p.value(a, 0);
        float uy = p.value(b, 1) - p.value(a, 1);
        float uz = p.value(b, 2) - p.value(a, 2);
        float vx = p.value(c, 0) - p.value(a, 0);
        float vy = p.value(c, 1) - p.value(a, 1);
        float vz = p.value(c, 2) - p.value(a, 2);
        float x = uy * vz - uz * vy;
        float y = uz * vx - ux * vz;
        float z = ux * vy - uy * vx;
        return 0.5f * (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Appends the three corners' x, y and z, nine floats in all.
     */
    private static void addTri(List<Float> out, MeshPart p, int a, int b, int c) {
        for (int corner : new int[] {a, b, c}) {
            for (int i = 0; i < 3; i++) out.add(p.value(corner, i));
        }
    }

    /** Records the panes and their poses from the vehicle's render. */
    static void capture(PickupTruckEntity vehicle, List<Shape> shapes, Matrix4f @Nullable [] locals) {
        // Only one vehicle is held; a later call from another vehicle's render replaces the
        // earlier capture.
        truck = vehicle;
        capturedShapes = shapes;
        capturedLocals = locals;
        // Compared with STALE_NANOS at the after-sky stage to decide whether mirrors still run.
        capturedAt = System.nanoTime();
    }

    /** World positions of the captured pane centres. */
    public static List<Vec3> glassCentres(PickupTruckEntity vehicle) {
        // Read once into a local so the null check and the loop see the same array.
        Matrix4f[] locals = capturedLocals;
        if (vehicle != truck || locals == null) return List.of();
        // Rotation only, with a partial tick of 1.0. The translation comes from position() at the
        // end, so results are world positions for the current tick rather than the interpolated
        // render position.
        Matrix4f base = VehicleSilly.apply(
            new Matrix4f().rotation(vehicle.orientation(1.0F, new org.joml.Quaternionf())),
            vehicle,
            1.0F
        );
        List<Vec3> out = new ArrayList<>();
        // Both bounds are checked because shapes and locals come from separate captures of the
        // same call and could differ in length.
        for (int i = 0; i < capturedShapes.size() && i < locals.length; i++) {
            if (locals[i] == null) continue;
            Vector3f c = new Matrix4f(base).mul(locals[i]).transformPosition(new Vector3f(capturedShapes.get(i).centre()));
            out.add(vehicle.position().add(c.x, c.y, c.z));
        }
        return out;
    }

    /** Draws the panes after block entities and renders the reflections after the sky. */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Glass is drawn here from the frames prepared earlier in the same frame at the after-sky
        // stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            drawGlass(event);
            return;
        }
        // Nothing is prepared during a shader pack's shadow pass, as ShaderCompat reports it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || ShaderCompat.activeShadowPass()) return;
        MirrorProfile.frame();
        // Cleared first, so a frame that ends early draws no glass left over from the previous
        // frame.
        frames.clear();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        long now = System.nanoTime();
        PickupTruckEntity t = truck;
        // Besides reporting whether reflections are on, quality() loads this frame's far plane,
        // reach, resolution and interval.
        boolean on = quality();
        // Turning reflections off frees all sections at once rather than waiting for the idle
        // timeout.
        if (!on && !SECTIONS.isEmpty()) closeAll();
        // Mirrors need a ridden, live vehicle in this level, a capture from within the last
        // second, and at least one posed pane.
        boolean mirrors = on && !failed && level != null && t != null && !t.isRemoved() && t.level() == level
            && ridden(t) && now - capturedAt <= STALE_NANOS && capturedLocals != null && !capturedShapes.isEmpty();
        // The captured vehicle is dropped once removed or no longer ridden, so later frames stop
        // trying it.
        if (t != null && (t.isRemoved() || !ridden(t))) truck = null;
        // Cameras asked for recently on a ridden vehicle are drawn, the others free their slot
        List<Integer> asked = new ArrayList<>();
        // Stale or orphaned camera slots are freed even when reflections are off; only live slots
        // are drawn, and only when reflections are on and have not failed.
        for (int i = 0; i < MAX_CAMERAS; i++) {
            PickupTruckEntity v = cameraVehicles[i];
            if (cameraSlots[i] == null) continue;
            if (v == null || v.isRemoved() || v.level() != level || !ridden(v) || now - cameraAskedAt[i] > STALE_NANOS) {
                cameraSlots[i] = null;
                cameraVehicles[i] = null;
                cameraDrawn[i] = false;
                continue;
            }
            if (on && !failed) asked.add(i);
        }
        // With nothing to draw, sections are kept for up to a minute of idleness, so a short pause
        // does not force a full rebuild.
        if (!mirrors && asked.isEmpty()) {
            if (!SECTIONS.isEmpty() && now - lastActive > IDLE_NANOS) closeAll();
            return;
        }
        // First frame after a pause: a larger build budget for a while, and every slot redrawn
        if (SECTIONS.isEmpty() || now - lastActive > STALE_NANOS) {
            boostUntil = now + BOOST_FOR;
            java.util.Arrays.fill(slotShape, -1);
            java.util.Arrays.fill(cameraDrawn, false);
        }
        lastActive = now;
        // Example: the first active frame sets boostUntil 1.5 seconds ahead, so for that time each
        // frame may mesh for 8 ms instead of 3 ms.
        budget = now < boostUntil ? BOOST_NANOS : BUILD_NANOS;
        frameCount++;
        Vec3 cam = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A failure turns reflections off for the session rather than breaking the frame
        try {
            // pick() runs only when mirrors are active; cameras alone still build their views
            // below.
            MirrorProfile.begin(MirrorProfile.Phase.PICK, -1);
            List<Glass> glasses = mirrors ? pick(t, cam, partial, event.getFrustum()) : List.of();
            // Eviction runs before scheduling, so sections that fell out of range are not built
            // again this frame.
            evict(cam);
            List<View> views = new ArrayList<>();
            for (Glass g : glasses) {
                View v = view(g, cam);
                if (v != null) views.add(v);
            }
            List<View> cameras = new ArrayList<>();
            List<Integer> cameraIndex = new ArrayList<>();
            for (int i : asked) {
                View v = cameraView(i, cam, partial);
                if (v != null) {
                    cameras.add(v);
                    cameraIndex.add(i);
                }
            }
            List<View> all = new ArrayList<>(views);
            all.addAll(cameras);
            // Meshing runs before the early return, so sections keep filling in even on a frame
            // where every pane was culled.
            MirrorProfile.begin(MirrorProfile.Phase.MESH, -1);
            schedule(level, cam, all);
            MirrorProfile.end();
            if (all.isEmpty()) return;
            // Whether a shader pack is active, which switches every pass to full-bright drawing
            // and the glass to world lighting.
            boolean albedo = ShaderCompat.shaderPackInUse();
            // Mirror slot i holds the i-th nearest pane this frame; when a different pane lands in
            // a slot, slotShape forces a redraw.
            for (int i = 0; i < views.size(); i++) {
                View v = views.get(i);
                // Redraw on the update interval, or when the slot's pane or shader state changed
                boolean due = every <= 1
                    || slotShape[i] != v.glass().shape()
                    || slotAlbedo[i] != albedo
                    || targets[i] == null
                    || (frameCount + i) % every == 0L;
                // Between redraws the frame is rebuilt from this frame's pane geometry over the
                // slot's last texture, so the glass follows the vehicle while the picture updates
                // at the interval. With every 2 and frameCount 10, slot 0 redraws and slot 1
                // waits.
                Frame f;
                if (due) {
                    // Mirror passes pass the shader-pack state as both flags, so under a shader
                    // pack they draw the plain gradient sky.
                    f = render(mc, level, v, i, event.getCamera(), cam, partial, albedo, albedo);
                } else {
                    f = frame(v, i, cam, albedo);
                }
                slotShape[i] = v.glass().shape();
                slotAlbedo[i] = albedo;
                if (f != null) frames.add(f);
                if (dumpAs != null && targets[i] != null) dump(targets[i], dumpAs + "_glass" + i + ".png");
            }
            for (int k = 0; k < cameras.size(); k++) {
                int i = cameraIndex.get(k);
                int slot = MAX_MIRRORS + i;
                // Cameras also redraw when first drawn, when the shader-pack state changed, or
                // when the slot has no target yet.
                boolean due = every <= 1 || !cameraDrawn[i] || slotAlbedo[slot] != albedo || targets[slot] == null
                    || (frameCount + slot) % every == 0L;
                if (due) {
                    // Camera passes draw lit and draw the plain sky only under a shader pack;
                    // their texture is not added to frames but is fetched through camera().
                    render(mc, level, cameras.get(k), slot, event.getCamera(), cam, partial, false, albedo);
                    cameraDrawn[i] = true;
                }
                slotAlbedo[slot] = albedo;
                if (dumpAs != null && targets[slot] != null) dump(targets[slot], dumpAs + "_camera" + i + ".png");
            }
            // A dump is requested for one pass only.
            dumpAs = null;
        } catch (RuntimeException e) {
            // Any runtime failure disables the feature and empties frames, so this frame's glass
            // is drawn plain.
            failed = true;
            frames.clear();
            Vettura.LOGGER.error("[Vettura mirrors] reflection pass failed, mirrors show plain glass until restart", e);
        }
    }

    /** Saves a render target to the screenshots folder. */
    private static void dump(TextureTarget out, String name) {
        // The image is closed by the try block whether or not writing succeeds.
        try (NativeImage image = new NativeImage(out.width, out.height, false)) {
            RenderSystem.bindTexture(out.getColorTextureId());
            // Reads level 0 of the bound colour texture; flipY is needed because GL rows start at
            // the bottom.
            image.downloadTexture(0, false);
            image.flipY();
            image.writeToFile(new java.io.File(new java.io.File(Minecraft.getInstance().gameDirectory, "screenshots"), name));
            Vettura.LOGGER.info("[Vettura mirrors] saved {} ({}x{})", name, out.width, out.height);
        } catch (java.io.IOException e) {
            Vettura.LOGGER.warn("[Vettura mirrors] could not save {}", name, e);
        }
    }

    private static boolean quality() {
        // A configured interval of zero or less keeps the tier's own interval.
        int setEvery = VetturaClientConfig.mirrorUpdateEvery();
        double scale = VetturaClientConfig.mirrorResolution();
        // LOW draws to 40 blocks over 3 sections and 24 blocks up and down at half resolution
        // every other frame; HIGH reaches 96 blocks, 6 sections and 40 blocks; other tiers use 64,
        // 4 and 32, every frame.
        switch (VetturaClientConfig.mirrorQuality()) {
            case OFF -> {
                return false;
            }
            case LOW -> {
                far = 40.0F;
                radius = 3;
                height = 24;
                resolution = 0.5 * scale;
                every = 2;
            }
            case HIGH -> {
                far = 96.0F;
                radius = 6;
                height = 40;
                resolution = scale;
                every = 1;
            }
            default -> {
                far = 64.0F;
                radius = 4;
                height = 32;
                resolution = scale;
                every = 1;
            }
        }
        // A configured update interval overrides the tier's
        if (setEvery > 0) every = setEvery;
        return true;
    }

    /** One pane picked for this frame, in camera-relative space. */
    private record Glass(float[] corners, Vector3f centre, Vector3f normal, Vector3f face, float depth, float distance, int shape, boolean convex) {}

    /** Transforms the captured panes to camera space and picks up to {@link #MAX_MIRRORS} of the nearest visible ones. */
    private static List<Glass> pick(PickupTruckEntity t, Vec3 cam, float partial, @Nullable Frustum frustum) {
        // Interpolated vehicle position relative to the camera, then its rotation, then
        // VehicleSilly.apply on the same matrix; everything in pick() is camera-relative, with the
        // camera at the origin.
        Matrix4f base = new Matrix4f()
            .translation(
                (float) (Mth.lerp(partial, t.xOld, t.getX()) - cam.x),
                (float) (Mth.lerp(partial, t.yOld, t.getY()) - cam.y),
                (float) (Mth.lerp(partial, t.zOld, t.getZ()) - cam.z)
            )
            .rotate(t.orientation(partial, new org.joml.Quaternionf()));
        VehicleSilly.apply(base, t, partial);
        // The player's eye relative to the camera
        var player = Minecraft.getInstance().player;
        Vector3f eye = new Vector3f();
        if (player != null) {
            Vec3 e = player.getEyePosition(partial);
            if (player.getVehicle() == t) e = e.add(t.cameraEyeLift(player, partial));
            eye.set((float) (e.x - cam.x), (float) (e.y - cam.y), (float) (e.z - cam.z));
        }
        List<Glass> out = new ArrayList<>();
        Matrix4f[] locals = capturedLocals;
        // locals is checked inside the condition because it may be null when no capture is held.
        for (int i = 0; i < capturedShapes.size() && locals != null && i < locals.length; i++) {
            if (locals[i] == null) continue;
            Shape s = capturedShapes.get(i);
            Matrix4f m = new Matrix4f(base).mul(locals[i]);
            // Pane centre relative to the camera; its length is the distance used for the range
            // check and sorting.
            Vector3f c = m.transformPosition(new Vector3f(s.centre()));
            Vector3f face = m.transformDirection(new Vector3f(s.normal())).normalize();
            float distance = c.length();
            // Skip panes seen from behind or out of range
            if (-c.dot(face) <= 0.0F || distance > RANGE) continue;
            // Pane centre's x in vehicle space before the vehicle's own transform; beyond SIDE in
            // either direction it is a side mirror, toed out and drawn convex.
            float side = locals[i].transformPosition(new Vector3f(s.centre())).x;
            Vector3f n = aim(face, c, eye, base, side);
            // Distance from the camera to the reflecting plane along n; below MIN_DEPTH the
            // mirrored eye would sit almost on the glass.
            float depth = -c.dot(n);
            if (depth < MIN_DEPTH) continue;
            float[] p = new float[s.tris().length];
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            float maxZ = -Float.MAX_VALUE;
            Vector3f q = new Vector3f();
            // Every corner is moved into camera space while its bounds are gathered for the
            // frustum test.
            for (int k = 0; k < p.length; k += 3) {
                m.transformPosition(q.set(s.tris()[k], s.tris()[k + 1], s.tris()[k + 2]));
                p[k] = q.x;
                p[k + 1] = q.y;
                p[k + 2] = q.z;
                minX = Math.min(minX, q.x);
                minY = Math.min(minY, q.y);
                minZ = Math.min(minZ, q.z);
                maxX = Math.max(maxX, q.x);
                maxY = Math.max(maxY, q.y);
                maxZ = Math.max(maxZ, q.z);
            }
            if (p.length == 0) continue;
            // Panes outside the main view get no reflection
            if (frustum != null && !frustum.isVisible(new AABB(
                minX + cam.x, minY + cam.y, minZ + cam.z, maxX + cam.x, maxY + cam.y, maxZ + cam.z
            ).inflate(0.01))) continue;
            out.add(new Glass(p, c, n, face, depth, distance, i, Math.abs(side) > SIDE));
        }
        // Nearest panes first; anything beyond MAX_MIRRORS is dropped.
        out.sort(Comparator.comparingDouble(Glass::distance));
        return out.size() > MAX_MIRRORS ? out.subList(0, MAX_MIRRORS) : out;
    }

    /**
     * The plane a pane reflects in: turned so the eye sees straight back along the vehicle, toed out
     * for side mirrors, and at most {@link #MAX_AIM} away from the pane's facing.
     */
    private static Vector3f aim(Vector3f face, Vector3f centre, Vector3f eye, Matrix4f base, float side) {
        // Direction from the eye to the pane centre; with the eye on the centre the pane keeps its
        // own facing.
        Vector3f in = new Vector3f(centre).sub(eye);
        if (in.lengthSquared() < 1e-6f) return face;
        in.normalize();
        // Local +z stands for straight back. Side mirrors tilt 12 degrees toward their own side:
        // about 0.208 sideways and 0.978 back.
        Vector3f back = Math.abs(side) > SIDE
            ? new Vector3f(Math.copySign((float) Math.sin(TOE_OUT), side), 0.0F, (float) Math.cos(TOE_OUT))
            : new Vector3f(0.0F, 0.0F, 1.0F);
        // transformDirection ignores translation, so only the linear part of base turns the
        // direction.
        base.transformDirection(back).normalize();
        // A plane reflects a ray along in into back exactly when its normal is parallel to back -
        // in. An eye looking straight forward along -z with back +z gives (0, 0, 2), a plane
        // facing the eye.
        Vector3f want = back.sub(in);
        if (want.lengthSquared() < 1e-6f) return face;
        want.normalize();
        float cos = Mth.clamp(face.dot(want), -1.0F, 1.0F);
        float angle = (float) Math.acos(cos);
        // Within MAX_AIM of the modelled facing, the ideal plane is used as it is.
        if (angle <= MAX_AIM) return want;
        Vector3f axis = new Vector3f(face).cross(want);
        if (axis.lengthSquared() < 1e-8f) return face;
        // Otherwise the facing is turned MAX_AIM toward the ideal: a want 60 degrees off the
        // facing yields a plane 40 degrees off it.
        return new org.joml.Quaternionf().rotationAxis(MAX_AIM, axis.normalize()).transform(new Vector3f(face));
    }

    /** One view to render: its eye offset, matrices, frustum and texture coordinates. */
    private record View(Glass glass, Vector3f mirrored, Matrix4f view, Matrix4f projection, Matrix4f sky, float[] u, float[] v, Frustum frustum, float spanX, float spanY, float near, float left, float right, float bottom, float top) {}

    /**
     * Fits a mirrored camera to the pane: the eye is reflected through the pane's plane and the
     * frustum bounds the pane's corners as seen from there.
     */
    private static @Nullable View view(Glass g, Vec3 cam) {
        Vector3f n = g.normal();
        // Reflection of the camera through the pane plane: with depth 0.5 and n along +z, the
        // plane lies at z -0.5 and the mirrored eye at z -1.
        Vector3f mirrored = new Vector3f(n).mul(-2.0F * g.depth());
        // When the plane faces almost straight up or down, +z serves as the up vector instead of
        // +y.
        boolean vertical = Math.abs(n.y) > 0.99F;
        Matrix4f view = new Matrix4f().setLookAt(
            0.0F, 0.0F, 0.0F, n.x, n.y, n.z, 0.0F, vertical ? 0.0F : 1.0F, vertical ? 1.0F : 0.0F
        );

        float[] p = g.corners();
        int count = p.length / 3;
        float[] qx = new float[count];
        float[] qy = new float[count];
        float[] qz = new float[count];
        float near = 0.0F;
        Vector3f q = new Vector3f();
        for (int k = 0; k < count; k++) {
            // Corners are moved relative to the mirrored eye and into view space, where -q.z is
            // the depth along the view direction.
            view.transformPosition(q.set(p[3 * k] - mirrored.x, p[3 * k + 1] - mirrored.y, p[3 * k + 2] - mirrored.z));
            qx[k] = q.x;
            qy[k] = q.y;
            qz[k] = q.z;
            // A corner behind or almost on the mirrored eye cannot be projected, so the pane gets
            // no view this frame.
            if (-q.z < LIFT) return null;
            near = Math.max(near, -q.z);
        }
        // The near plane sits just past the farthest corner, so everything between the mirrored
        // eye and the glass, the world behind the mirror, is clipped. Corners at depths 1.00 to
        // 1.08 give near 1.10.
        near += NEAR_PAD;

        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        float[] x = new float[count];
        float[] y = new float[count];
        for (int k = 0; k < count; k++) {
            // Projects each corner onto the near plane by similar triangles.
            x[k] = qx[k] * near / -qz[k];
            y[k] = qy[k] * near / -qz[k];
            left = Math.min(left, x[k]);
            right = Math.max(right, x[k]);
            bottom = Math.min(bottom, y[k]);
            top = Math.max(top, y[k]);
        }
        // A pane seen edge-on has no area on the near plane and is skipped.
        if (right - left < 1e-5f || top - bottom < 1e-5f) return null;

        float[] u = new float[count];
        float[] v = new float[count];
        for (int k = 0; k < count; k++) {
            // Each corner's place across the bounds from 0 to 1: with left -0.2 and right 0.2, x
            // 0.1 maps to u 0.75.
            u[k] = (x[k] - left) / (right - left);
            v[k] = (y[k] - bottom) / (top - bottom);
        }

        float spanX = right - left;
        float spanY = top - bottom;
        // Convex side mirrors show a wider field than the pane covers
        if (g.convex()) {
            float mx = (left + right) / 2.0F;
            float my = (bottom + top) / 2.0F;
            float hx = spanX / 2.0F * CONVEX;
            float hy = spanY / 2.0F * CONVEX;
            left = mx - hx;
            right = mx + hx;
            bottom = my - hy;
            top = my + hy;
        }

        // Terrain and entities use the view's far distance, while sky and clouds get the separate
        // sky matrix below.
        Matrix4f projection = new Matrix4f().setFrustum(left, right, bottom, top, near, far);
        // The sky needs a far plane well beyond the render distance
        float skyFar = Math.max(1024.0F, Minecraft.getInstance().gameRenderer.getRenderDistance() * 4.0F);
        Matrix4f sky = new Matrix4f().setFrustum(left, right, bottom, top, near, skyFar);
        Frustum frustum = new Frustum(view, projection);
        // Culling is done from the mirrored eye's world position.
        frustum.prepare(cam.x + mirrored.x, cam.y + mirrored.y, cam.z + mirrored.z);
        return new View(g, mirrored, view, projection, sky, u, v, frustum, spanX, spanY, near, left, right, bottom, top);
    }

    /** A screen camera's view from its place on the vehicle. */
    private static @Nullable View cameraView(int i, Vec3 cam, float partial) {
        PickupTruckEntity t = cameraVehicles[i];
        VehicleScreens.Camera c = cameraSlots[i];
        if (t == null || c == null) return null;
        Matrix4f base = new Matrix4f()
            .translation(
                (float) (Mth.lerp(partial, t.xOld, t.getX()) - cam.x),
                (float) (Mth.lerp(partial, t.yOld, t.getY()) - cam.y),
                (float) (Mth.lerp(partial, t.zOld, t.getZ()) - cam.z)
            )
            .rotate(t.orientation(partial, new org.joml.Quaternionf()));
        VehicleSilly.apply(base, t, partial);
        // Camera position and direction are given in vehicle-model space and moved into
        // camera-relative space through base.
        Vector3f eye = base.transformPosition(new Vector3f(c.position()[0], c.position()[1], c.position()[2]));
        Vector3f d = base.transformDirection(new Vector3f(c.direction()[0], c.direction()[1], c.direction()[2])).normalize();
        Vector3f up = base.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        // A camera looking almost straight along the vehicle's up axis uses the vehicle's forward
        // axis as up instead.
        if (Math.abs(d.dot(up)) > 0.99F) up = base.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        Matrix4f view = new Matrix4f().setLookAt(0.0F, 0.0F, 0.0F, d.x, d.y, d.z, up.x, up.y, up.z);
        float near = c.near();
        // Half height on the near plane from the vertical field of view: fov 60 and near 0.1 give
        // top 0.0577, and aspect 1.5 gives right 0.0866.
        float top = near * (float) Math.tan(Math.toRadians(c.fov()) / 2.0);
        float right = top * (float) cameraAspect[i];
        // The negated tests reject NaN as well as non-positive sizes.
        if (!(top > 0.0F) || !(right > 0.0F)) return null;
        Matrix4f projection = new Matrix4f().setFrustum(-right, right, -top, top, near, far);
        float skyFar = Math.max(1024.0F, Minecraft.getInstance().gameRenderer.getRenderDistance() * 4.0F);
        Matrix4f sky = new Matrix4f().setFrustum(-right, right, -top, top, near, skyFar);
        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(cam.x + eye.x, cam.y + eye.y, cam.z + eye.z);
        // A null glass marks a camera view; u and v are null because a camera fills its whole
        // texture.
        return new View(null, eye, view, projection, sky, null, null, frustum, 2.0F * right, 2.0F * top, near, -right, right, -top, top);
    }

    /** Renders one view into its slot's texture; for a mirror, returns the pane's frame. */
    private static @Nullable Frame render(
        Minecraft mc, ClientLevel level, View w, int slot, Camera camera, Vec3 cam, float partial,
        boolean albedo, boolean plainSky
    ) {
        boolean mirror = w.glass() != null;
        // Mirrors are sized from the pane's height on screen; cameras use the requested pixel
        // height times resolution.
        TextureTarget out = mirror
            ? target(mc, slot, mirrorPx(mc, w), w.spanX() / w.spanY())
            : target(mc, slot, cameraPx[slot - MAX_MIRRORS] * resolution, cameraAspect[slot - MAX_MIRRORS]);

        // World position of the view's eye; sections and entities are drawn relative to it.
        double ex = cam.x + w.mirrored().x;
        double ey = cam.y + w.mirrored().y;
        double ez = cam.z + w.mirrored().z;
        // Frustum culling only, no occlusion
        List<Section> visible = new ArrayList<>();
        // Only built sections with geometry or block entities whose box meets the view frustum are
        // drawn.
        for (Section s : SECTIONS.values()) {
            if (s.built && (!s.buffers.isEmpty() || !s.blockEntities.isEmpty()) && w.frustum().isVisible(s.box)) visible.add(s);
        }

        // The fog state is swapped for the pass and restored after; rain greys the haze
        float[] fogColor = RenderSystem.getShaderFogColor().clone();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        FogShape fogShape = RenderSystem.getShaderFogShape();
        // Rain changes the haze and the fog range only when plainSky is set; otherwise rain is 0
        // here and the fog comes from the unmodified values.
        float rain = plainSky ? level.getRainLevel(partial) : 0.0F;
        float[] haze = fogColor;
        if (rain > 0.0F) {
            // Luminance grey: fog colour (0.5, 0.7, 1.0) gives 0.673, and in full rain each
            // channel moves 80% of the way toward it.
            float grey = 0.30F * fogColor[0] + 0.59F * fogColor[1] + 0.11F * fogColor[2];
            haze = new float[] {
                Mth.lerp(0.8F * rain, fogColor[0], grey),
                Mth.lerp(0.8F * rain, fogColor[1], grey),
                Mth.lerp(0.8F * rain, fogColor[2], grey),
                fogColor[3]
            };
        }

        // The target is cleared to the haze colour, so pixels nothing covers match the fog, with
        // alpha 1.
        out.setClearColor(haze[0], haze[1], haze[2], 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        out.clear(Minecraft.ON_OSX);
        out.bindWrite(true);
        // The projection and the model-view stack are saved here and restored in the finally
        // block.
        RenderSystem.backupProjectionMatrix();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        // These flags let other renderers tell, through the public queries, that they are drawing
        // into a reflection.
        rendering = true;
        cabin = mirror && !w.glass().convex();
        passAlbedo = albedo;
        MirrorProfile.pass(visible.size(), cabin);
        try {
            MirrorProfile.begin(MirrorProfile.Phase.SKY, slot);
            drawSky(mc, level, w, camera, cam, partial, plainSky, haze);
            RenderSystem.setShaderFogColor(haze[0], haze[1], haze[2], haze[3]);
            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            // Depth is cleared after the sky, so sky depth never hides terrain.
            RenderSystem.clear(GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            // Vertices are relative to the eye at the view-space origin, hence sorting by distance
            // to origin.
            RenderSystem.setProjectionMatrix(w.projection(), VertexSorting.DISTANCE_TO_ORIGIN);
            modelView.identity();
            modelView.mul(w.view());
            RenderSystem.applyModelViewMatrix();
            // With far 64 and no rain, fog runs from 48 to 64 blocks; in full rain it runs from 0
            // to 64.
            RenderSystem.setShaderFogStart(Mth.lerp(rain, far - 16.0F, 0.0F));
            RenderSystem.setShaderFogEnd(Mth.lerp(rain, far, Math.min(far, 64.0F)));
            RenderSystem.setShaderFogShape(FogShape.SPHERE);

            // Solid and cutout layers first; translucent waits until entities are drawn.
            MirrorProfile.begin(MirrorProfile.Phase.BLOCKS, slot);
            for (RenderType layer : RenderType.chunkBufferLayers()) {
                if (layer != RenderType.translucent()) drawLayer(layer, visible, w, ex, ey, ez, albedo);
            }
            // Entity lighting follows the dimension, as the main world render does.
            if (level.effects().constantAmbientLight()) Lighting.setupNetherLevel();
            else Lighting.setupLevel();
            // Entities come before translucent terrain, so water and glass blend over them.
            MirrorProfile.begin(MirrorProfile.Phase.ENTITIES, slot);
            drawDynamic(mc, level, visible, w, ex, ey, ez, partial, albedo);
            // Translucent sections are drawn back to front
            visible.sort((a, b) -> -Double.compare(a.box.getCenter().distanceToSqr(ex, ey, ez), b.box.getCenter().distanceToSqr(ex, ey, ez)));
            // Uses the back-to-front order just computed.
            MirrorProfile.begin(MirrorProfile.Phase.TRANSLUCENT, slot);
            drawLayer(RenderType.translucent(), visible, w, ex, ey, ez, albedo);
            // Rain is drawn whenever the level is raining, whether or not plainSky is set.
            if (level.getRainLevel(partial) > 0.0F) {
                MirrorProfile.begin(MirrorProfile.Phase.RAIN, slot);
                ownRain = RainRenderer.drawInPass(mc, level, new Vec3(ex, ey, ez), partial, out.height, albedo ? white() : 0xFFFFFFFF);
                // Vanilla rain and snow when the pass drew none of its own, or near snow
                if (!plainSky && (!ownRain || RainRenderer.snowNear(Mth.floor(ex), Mth.floor(ez), 10))) {
                    ((LevelRendererInvoker) mc.levelRenderer).vettura$renderSnowAndRain(mc.gameRenderer.lightTexture(), partial, ex, ey, ez);
                }
                // The flag holds the pass's own rain result only during the vanilla call above.
                ownRain = false;
            }
            // Mirrors get the rim and sheen; cameras get their alpha forced opaque over the whole
            // texture.
            MirrorProfile.begin(MirrorProfile.Phase.GLAZE, slot);
            if (mirror) glaze(modelView);
            else opaque(modelView);
        } finally {
            MirrorProfile.end();
            // Runs even when a step throws, so the main render continues with its fog, masks,
            // matrices and target intact.
            rendering = false;
            RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogShape(fogShape);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // The main target is rebound for the rest of the frame.
            mc.getMainRenderTarget().bindWrite(true);
        }
        // Registered only after a target exists, so the texture id never points at an empty slot
        // on first use.
        registerTexture(mc, slot);
        // Cameras return null; only mirrors produce a frame for drawGlass().
        return mirror ? frame(w, slot, cam, albedo) : null;
    }

    /** Draws the sky into the pass: a plain gradient when asked, else the vanilla sky and clouds. */
    private static void drawSky(Minecraft mc, ClientLevel level, View w, net.minecraft.client.Camera camera, Vec3 cam, float partial, boolean plainSky, float[] fog) {
        if (plainSky) {
            // An identity projection, because the gradient's vertices are given directly in clip
            // space.
            RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
            gradient(level, w, cam, partial, fog);
            return;
        }
        RenderSystem.setProjectionMatrix(w.sky(), VertexSorting.DISTANCE_TO_ORIGIN);
        float distance = mc.gameRenderer.getRenderDistance();
        // Fog is decided as the level renderer does: foggy biome effects at the camera, or a boss
        // bar asking for world fog.
        boolean foggy = level.effects().isFoggyAt(net.minecraft.util.Mth.floor(cam.x), net.minecraft.util.Mth.floor(cam.y))
            || mc.gui.getBossOverlay().shouldCreateWorldFog();
        RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getPositionShader);
        RenderSystem.defaultBlendFunc();
        // Leave the alpha channel untouched
        RenderSystem.colorMask(true, true, true, false);
        try {
            mc.levelRenderer.renderSky(w.view(), w.sky(), partial, camera, foggy,
                () -> net.minecraft.client.renderer.FogRenderer.setupFog(
                    camera, net.minecraft.client.renderer.FogRenderer.FogMode.FOG_SKY, distance, foggy, partial
                )
            );
            // Clouds are drawn unless turned off, with terrain fog at least 32 blocks deep.
            if (mc.options.getCloudsType() != net.minecraft.client.CloudStatus.OFF) {
                net.minecraft.client.renderer.FogRenderer.setupFog(
                    camera, net.minecraft.client.renderer.FogRenderer.FogMode.FOG_TERRAIN, Math.max(distance, 32.0F), foggy, partial
                );
                mc.levelRenderer.renderClouds(
                    new com.mojang.blaze3d.vertex.PoseStack(), w.view(), w.sky(), partial, cam.x, cam.y, cam.z
                );
            }
        } finally {
            RenderSystem.colorMask(true, true, true, true);
        }
    }

    /** A sky gradient from the fog colour at the horizon to the sky colour overhead. */
    private static void gradient(ClientLevel level, View w, Vec3 cam, float partial, float[] fog) {
        // The sky colour is taken at the real camera position, not the mirrored eye.
        Vec3 sky = level.getSkyColor(cam, partial);
        // Rain greys the sky toward the fog colour
        float overcast = 0.85F * level.getRainLevel(partial);
        sky = new Vec3(Mth.lerp(overcast, sky.x, fog[0]), Mth.lerp(overcast, sky.y, fog[1]), Mth.lerp(overcast, sky.z, fog[2]));
        // The inverse view turns points on the near plane back into world-aligned view directions.
        Matrix4f back = new Matrix4f(w.view()).invert();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getPositionColorShader);
        com.mojang.blaze3d.vertex.BufferBuilder b = com.mojang.blaze3d.vertex.Tesselator.getInstance().begin(
            com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR
        );
        // A grid over the screen, coloured by the height of the view direction through each vertex
        int n = 8;
        // Reused for every grid vertex to avoid allocation.
        Vector3f d = new Vector3f();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                for (int[] c : QUAD) {
                    float x = (float) (i + c[0]) / n;
                    float y = (float) (j + c[1]) / n;
                    // The grid vertex's point on the near plane between the view bounds, then its
                    // world direction.
                    back.transformDirection(d.set(w.left() + x * (w.right() - w.left()), w.bottom() + y * (w.top() - w.bottom()), -w.near())).normalize();
                    // 0 at or below the horizon, then 1-(1-t)^2 with t = d.y / 0.6, reaching 1
                    // from d.y 0.6 up; d.y 0.3 gives 0.75.
                    float k = d.y <= 0.0F ? 0.0F : 1.0F - (1.0F - Math.min(d.y / 0.6F, 1.0F)) * (1.0F - Math.min(d.y / 0.6F, 1.0F));
                    // Grid fractions 0 to 1 become clip coordinates -1 to 1, covering the target.
                    b.addVertex(x * 2.0F - 1.0F, y * 2.0F - 1.0F, 0.0F)
                        .setColor(
                            Mth.lerp(k, fog[0], (float) sky.x), Mth.lerp(k, fog[1], (float) sky.y), Mth.lerp(k, fog[2], (float) sky.z), 1.0F
                        );
                }
            }
        }
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    /** Darkens the pane's rim and adds a sheen near its top, over the reflection. */
    private static void glaze(Matrix4fStack modelView) {
        // Identity matrices put the grid straight into clip space, so grid fractions equal the
        // reflection's texture coordinates.
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Alpha is masked, so the overlay changes colour only.
        RenderSystem.colorMask(true, true, true, false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getPositionColorShader);

        com.mojang.blaze3d.vertex.BufferBuilder b = com.mojang.blaze3d.vertex.Tesselator.getInstance().begin(
            com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR
        );
        // A 12 by 12 grid lets per-vertex alpha follow the smooth rim and sheen curves.
        int n = 12;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    for (int[] c : QUAD) {
                        float u = (float) (i + c[0]) / n;
                        float v = (float) (j + c[1]) / n;
                        float alpha;
                        float shade;
                        if (pass == 0) {
                            // Distance to the nearest border in texture space. At the border alpha
                            // is 0.22; at edge 0.05 smooth gives about 0.29 and alpha about 0.156;
                            // from 0.14 inward it is 0.
                            float edge = Math.min(Math.min(u, 1.0F - u), Math.min(v, 1.0F - v));
                            alpha = EDGE_DARK * (1.0F - smooth(0.0F, EDGE_WIDTH, edge));
                            shade = 0.0F;
                        } else {
                            // White sheen from v 0.55 up, reaching 0.07 at v 1.
                            alpha = SHEEN * smooth(0.55F, 1.0F, v);
                            shade = 1.0F;
                        }
                        b.addVertex(u * 2.0F - 1.0F, v * 2.0F - 1.0F, 0.0F).setColor(shade, shade, shade, alpha);
                    }
                }
            }
        }
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /** Sets the whole texture's alpha to opaque. */
    private static void opaque(Matrix4fStack modelView) {
        // Colour is masked and only alpha is written, set to 255 everywhere.
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.colorMask(false, false, false, true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getPositionColorShader);
        com.mojang.blaze3d.vertex.BufferBuilder b = com.mojang.blaze3d.vertex.Tesselator.getInstance().begin(
            com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR
        );
        // One quad covering all of clip space.
        for (int[] c : QUAD) b.addVertex((float) (c[0] * 2 - 1), (float) (c[1] * 2 - 1), 0.0F).setColor(0, 0, 0, 255);
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    /**
     * Smoothstep: 0 at or below from, 1 at or above to, with an eased curve between; half way
     * gives 0.5.
     */
    private static float smooth(float from, float to, float x) {
        float t = Mth.clamp((x - from) / (to - from), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** The pane lifted slightly off the glass, with its texture, for the entity pass. */
    private static Frame frame(View w, int slot, Vec3 cam, boolean albedo) {
        Glass g = w.glass();
        float[] corners = g.corners().clone();
        for (int k = 0; k < corners.length; k += 3) {
            // Pushed 0.001 along the pane's facing so the reflection sits just in front of the
            // modelled glass.
            corners[k] += g.face().x * 0.001F;
            corners[k + 1] += g.face().y * 0.001F;
            corners[k + 2] += g.face().z * 0.001F;
        }
        // World position of the pane centre, used by drawGlass() to sample world light.
        Vec3 centre = cam.add(g.centre().x, g.centre().y, g.centre().z);
        // The frame keeps the view's u and v, so its corners line up with the slot's texture.
        return new Frame(TEXTURES[slot], corners, w.u(), w.v(), g.face(), centre, albedo);
    }

    /** Draws one chunk layer of the given sections, offset to the view's eye. */
    private static void drawLayer(RenderType layer, List<Section> sections, View w, double ex, double ey, double ez, boolean albedo) {
        // Layers no visible section has are skipped before any render state is set.
        boolean any = false;
        for (Section s : sections) {
            if (s.buffers.containsKey(layer)) { any = true; break; }
        }
        if (!any) return;
        layer.setupRenderState();
        // For shader packs the lightmap is replaced by plain white
        if (albedo) RenderSystem.setShaderTexture(2, white());
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) {
            for (Section s : sections) {
                VertexBuffer buffer = s.buffers.get(layer);
                if (buffer == null) continue;
                // The chunk offset is the section origin minus the eye, so local vertices land in
                // eye-relative space. Origin x 48 with eye x 50.5 gives -2.5.
                if (shader.CHUNK_OFFSET != null) {
                    shader.CHUNK_OFFSET.set((float) (s.originX - ex), (float) (s.originY - ey), (float) (s.originZ - ez));
                }
                buffer.bind();
                buffer.drawWithShader(w.view(), w.projection(), shader);
            }
            VertexBuffer.unbind();
            // Reset, so later draws with this shader are not shifted.
            if (shader.CHUNK_OFFSET != null) shader.CHUNK_OFFSET.set(0.0F, 0.0F, 0.0F);
        }
        layer.clearRenderState();
    }

    private static void drawDynamic(Minecraft mc, ClientLevel level, List<Section> sections, View w, double ex, double ey, double ez, float partial, boolean albedo) {
        // A 256 KiB byte buffer, grown by the library as needed.
        if (entityBuffers == null) entityBuffers = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));
        MultiBufferSource.BufferSource buffers = entityBuffers;
        // Full brightness for shader packs
        MultiBufferSource source = albedo ? type -> new FullBright(buffers.getBuffer(type)) : buffers;
        PoseStack pose = new PoseStack();
        BlockEntityRenderDispatcher blockEntities = mc.getBlockEntityRenderDispatcher();
        // Block entities and entities farther than the view's far distance from the eye are
        // skipped.
        double farSq = (double) far * far;
        for (Section s : sections) {
            for (BlockEntity be : s.blockEntities) {
                if (be.isRemoved()) continue;
                BlockPos p = be.getBlockPos();
                if (p.distToCenterSqr(ex, ey, ez) > farSq) continue;
                pose.pushPose();
                // Poses are relative to the eye, as the terrain is.
                pose.translate(p.getX() - ex, p.getY() - ey, p.getZ() - ez);
                blockEntities.render(be, partial, pose, source);
                pose.popPose();
            }
        }
        // Block entities are flushed before entities start.
        buffers.endBatch();
        // Entity shadows are off for the pass and restored from the options after
        EntityRenderDispatcher entities = mc.getEntityRenderDispatcher();
        entities.setRenderShadow(false);
        try {
            Camera main = mc.gameRenderer.getMainCamera();
            // In first person the camera entity is skipped; in third person it is drawn, so the
            // player can appear in the mirror.
            Entity self = main.isDetached() ? null : main.getEntity();
            for (Entity e : level.entitiesForRendering()) {
                if (e == self || e.distanceToSqr(ex, ey, ez) > farSq) continue;
                if (!seen(e, w.frustum(), ex, ey, ez)) continue;
                double x = Mth.lerp(partial, e.xOld, e.getX());
                double y = Mth.lerp(partial, e.yOld, e.getY());
                double z = Mth.lerp(partial, e.zOld, e.getZ());
                float yaw = Mth.lerp(partial, e.yRotO, e.getYRot());
                MirrorProfile.entity();
                entities.render(e, x - ex, y - ey, z - ez, yaw, partial, pose, source, entities.getPackedLightCoords(e, partial));
            }
        } finally {
            // Shadows come back from the options rather than from a saved value.
            entities.setRenderShadow(mc.options.entityShadows().get());
        }
        buffers.endBatch();
        MovingGlass.drawMirror();
    }

    /** The entity visibility test of the level renderer, against the view's frustum. */
    private static boolean seen(Entity e, Frustum frustum, double x, double y, double z) {
        // The distance rule is checked from the eye's position.
        if (!e.shouldRender(x, y, z)) return false;
        if (e.noCulling) return true;
        // As in the level renderer, the culling box grows by half a block, and an empty or NaN box
        // becomes a 4-block cube around the entity.
        net.minecraft.world.phys.AABB box = e.getBoundingBoxForCulling().inflate(0.5);
        if (box.hasNaN() || box.getSize() == 0.0) {
            box = new net.minecraft.world.phys.AABB(e.getX() - 2.0, e.getY() - 2.0, e.getZ() - 2.0, e.getX() + 2.0, e.getY() + 2.0, e.getZ() + 2.0);
        }
        return frustum.isVisible(box);
    }

    /** Draws the picked panes with their reflection textures. */
    private static void drawGlass(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn during the shadow pass or when no frames were prepared.
        if (frames.isEmpty() || mc.level == null || ShaderCompat.activeShadowPass()) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack.Pose last = event.getPoseStack().last();
        for (Frame f : frames) {
            // A lit solid entity type under a shader pack, otherwise the text type, which draws
            // full bright.
            RenderType type = f.albedo() ? RenderType.entitySolid(f.texture()) : RenderType.text(f.texture());
            VertexConsumer out = buffers.getBuffer(type);
            // Lit by the world for shader packs, full bright otherwise
            int light = f.albedo() ? LevelRenderer.getLightColor(mc.level, BlockPos.containing(f.centre())) : LightTexture.FULL_BRIGHT;
            Vector3f n = f.normal();
            float[] c = f.corners();
            // c holds three floats per corner; k counts corners and steps one triangle at a time.
            // Each triangle goes in as a quad with its last corner repeated, since these buffers
            // take quads.
            for (int k = 0; k < c.length / 3; k += 3) {
                for (int j : new int[] {k, k + 1, k + 2, k + 2}) {
                    out.addVertex(last.pose(), c[3 * j], c[3 * j + 1], c[3 * j + 2])
                        .setColor(TINT_R, TINT_G, TINT_B, 255)
                        .setUv(f.u()[j], f.v()[j])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(last, n.x, n.y, n.z);
                }
            }
            // Each frame has its own texture and type, so each batch is flushed on its own.
            buffers.endBatch(type);
        }
    }

    // Texture height that matches the pane's height on screen
    private static double mirrorPx(Minecraft mc, View w) {
        // Window pixels per unit at distance 1, then over near. Height 1080 and fov 70 give about
        // 771; spanY over near of 0.2 then gives about 154 pixels before resolution.
        double fov = Math.toRadians(mc.options.fov().get());
        double scale = (mc.getWindow().getHeight() / (2.0 * Math.tan(fov / 2.0))) / w.near();
        return w.spanY() * scale * resolution;
    }

    // Picks the slot's target size, snapped to the height steps
    private static TextureTarget target(Minecraft mc, int slot, double px, double aspect) {
        // Snaps up to the first height step at or above px; 154 becomes 192, and anything above
        // 1024 stays at 1024.
        int want = HEIGHTS[HEIGHTS.length - 1];
        for (int h : HEIGHTS) {
            if (h >= px) {
                want = h;
                break;
            }
        }
        // The current size is kept while the wanted one is smaller by less than half, so sizes don't flicker
        int rows = targets[slot] != null && want <= targetHeights[slot] && want * 2 > targetHeights[slot] ? targetHeights[slot] : want;
        // Width is rounded up to a multiple of 64: 192 rows at aspect 1.5 give 288, which becomes
        // 320, clamped between 64 and MAX_WIDTH.
        int wantWidth = Mth.clamp(64 * (int) Math.ceil(rows * aspect / 64.0), 64, MAX_WIDTH);
        // Width keeps the same hysteresis as the height, but only while the row count is
        // unchanged.
        int width = targets[slot] != null && rows == targetHeights[slot] && wantWidth <= targets[slot].width && wantWidth * 2 > targets[slot].width
            ? targets[slot].width : wantWidth;
        TextureTarget t = targets[slot];
        if (t == null) {
            // Created with a depth buffer, which the passes clear and test against.
            t = targets[slot] = new TextureTarget(width, rows, true, Minecraft.ON_OSX);
        } else if (t.width != width || t.height != rows) {
            t.resize(width, rows, Minecraft.ON_OSX);
        }
        // Stored after any resize, so the next call compares against the size actually in use.
        targetHeights[slot] = rows;
        return t;
    }

    /** Registers the slot's texture with the texture manager once. */
    private static void registerTexture(Minecraft mc, int slot) {
        // The id is registered once; later resizes are followed through getId().
        if (registered[slot]) return;
        registered[slot] = true;
        mc.getTextureManager().register(TEXTURES[slot], new ReflectionTexture(slot));
    }

    /**
     * A texture entry that owns nothing itself and always reports the slot target's current colour
     * texture.
     */
    private static final class ReflectionTexture extends AbstractTexture {
        private final int slot;

        ReflectionTexture(int slot) {
            this.slot = slot;
        }

        /**
         * There is nothing to load; the pixels come from render passes.
         */
        @Override public void load(net.minecraft.server.packs.resources.ResourceManager manager) {}

        /**
         * Zero while the slot has no target.
         */
        @Override public int getId() {
            return targets[slot] == null ? 0 : targets[slot].getColorTextureId();
        }

        /**
         * Release and close do nothing, because the target in targets owns the texture and
         * outlives this entry.
         */
        @Override public void releaseId() {}

        @Override public void close() {}

        /**
         * The blur and mipmap arguments are ignored; the same fixed parameters are set on the
         * bound texture every time.
         */
        @Override public void setFilter(boolean blur, boolean mipmap) {
            bind();
            GlStateManager._texParameter(3553, 10241, 9729);
            GlStateManager._texParameter(3553, 10240, 9729);
        }
    }

    /** Forces full-bright lightmap coordinates. */
    private static final class FullBright extends VertexConsumerWrapper {
        FullBright(VertexConsumer parent) {
            super(parent);
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            int full = LightTexture.FULL_BRIGHT;
            // FULL_BRIGHT is split into its low and high 16 bits as the two lightmap coordinates.
            parent.setUv2(full & 0xFFFF, full >> 16 & 0xFFFF);
            return this;
        }
    }

    /**
     * At most one build runs at a time; it lasts across frames until finished, or until eviction,
     * chunk unload or closeAll() drops it.
     */
    private static @Nullable Build pending;

    /** A white texture that stands in for the lightmap. */
    private static int white() {
        // A 16 by 16 opaque white image, made once and bound in place of the lightmap.
        if (white == null) {
            NativeImage image = new NativeImage(16, 16, false);
            image.fillRect(0, 0, 16, 16, 0xFFFFFFFF);
            white = new DynamicTexture(image);
        }
        return white.getId();
    }

    /** Builds out-of-date sections, those in view and nearest first, within the frame budget. */
    private static void schedule(ClientLevel level, Vec3 cam, List<View> views) {
        // Picks and steps builds until the budget runs out; a build cut short stays in pending and
        // resumes next frame.
        long start = System.nanoTime();
        while (System.nanoTime() - start < budget) {
            if (pending == null) {
                pending = next(level, cam, views);
                if (pending == null) return;
            }
            // step() returns false only when the budget ran out mid-section.
            if (!step(level, pending, start)) return;
            // A finished build is uploaded at once and the next one is chosen within the same
            // budget.
            finish(pending, cam);
            pending = null;
        }
    }

    private static @Nullable Build next(ClientLevel level, Vec3 cam, List<View> views) {
        // Scans every loaded column within radius sections and the rows within height blocks of
        // the camera.
        int cx = Mth.floor(cam.x) >> 4;
        int cz = Mth.floor(cam.z) >> 4;
        // Camera y 70 with height 32 gives rows from 38 >> 4 = 2 to 102 >> 4 = 6, limited to the
        // level's sections.
        int y0 = Math.max(level.getMinSection(), (Mth.floor(cam.y) - height) >> 4);
        int y1 = Math.min(level.getMaxSection() - 1, (Mth.floor(cam.y) + height) >> 4);
        long bestKey = 0L;
        double bestScore = Double.MAX_VALUE;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                // Columns not loaded on the client are never built.
                if (!level.hasChunk(x, z)) continue;
                for (int y = y0; y <= y1; y++) {
                    long key = SectionPos.asLong(x, y, z);
                    Section s = SECTIONS.get(key);
                    // Up-to-date sections are skipped
                    if (s != null && s.built && s.version == builtVersion(s)) continue;
                    double dx = (x << 4) + 8 - cam.x;
                    double dy = (y << 4) + 8 - cam.y;
                    double dz = (z << 4) + 8 - cam.z;
                    // Squared distance from the camera to the section's centre.
                    double score = dx * dx + dy * dy + dz * dz;
                    AABB box = new AABB(x << 4, y << 4, z << 4, (x << 4) + 16, (y << 4) + 16, (z << 4) + 16);
                    for (View w : views) {
                        // Sections inside any view jump ahead: one 40 blocks away in view scores
                        // 1600 - 1e9 and beats one 10 blocks away out of view scoring 100.
                        if (w.frustum().isVisible(box)) { score -= 1.0e9; break; }
                    }
                    if (score < bestScore) {
                        bestScore = score;
                        bestKey = key;
                    }
                }
            }
        }
        // Every section in range is up to date, so nothing is built.
        if (bestScore == Double.MAX_VALUE) return null;
        int x = SectionPos.x(bestKey);
        int y = SectionPos.y(bestKey);
        int z = SectionPos.z(bestKey);
        Section s = SECTIONS.get(bestKey);
        // Sections are created on first pick, so SECTIONS also holds ones still being built.
        if (s == null) SECTIONS.put(bestKey, s = new Section(x, y, z));
        LevelChunk chunk = level.getChunk(x, z);
        LevelChunkSection blocks = chunk.getSection(chunk.getSectionIndexFromSectionY(y));
        // Missing or all-air sections are passed as null, so the build ends at once and the
        // section keeps no buffers.
        return new Build(s, blocks != null && !blocks.hasOnlyAir() ? blocks : null);
    }

    private static int builtVersion(Section s) {
        return s.builtVersion;
    }

    /** Meshes blocks until the budget runs out; returns whether the section is done. */
    private static boolean step(ClientLevel level, Build b, long start) {
        // Without blocks the build is complete at once.
        LevelChunkSection blocks = b.blocks;
        if (blocks == null) {
            b.next = 4096;
            return true;
        }
        Section s = b.section;
        while (b.next < 4096) {
            // Index order is x fastest, then z, then y: index 300 is local (12, 1, 2) as x, y, z.
            int i = b.next++;
            int lx = i & 15;
            int lz = i >> 4 & 15;
            int ly = i >> 8;
            BlockState state = blocks.getBlockState(lx, ly, lz);
            if (state.isAir()) continue;
            // World block position from the section origin and the local offset.
            b.p.set(s.x << 4 | lx, s.y << 4 | ly, s.z << 4 | lz);
            meshBlock(level, b, state);
            // The clock is read every 16 blocks
            if ((b.next & 15) == 0 && System.nanoTime() - start > budget) return false;
        }
        return true;
    }

    private static void meshBlock(ClientLevel level, Build b, BlockState state) {
        Minecraft mc = Minecraft.getInstance();
        BlockRenderDispatcher renderer = mc.getBlockRenderer();
        BlockPos p = b.p;

        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            // Fluids go to their own layer, whether or not the block around them is enclosed.
            renderer.renderLiquid(p, level, begin(ItemBlockRenderTypes.getRenderLayer(fluid), b.begun), state, fluid);
        }

        // Blocks enclosed by solid blocks have no visible face
        if (state.getRenderShape() == RenderShape.MODEL && !enclosed(level, b, state)) {
            // Model data comes from the level's manager, with empty data when there is none.
            net.neoforged.neoforge.client.model.data.ModelDataManager models = level.getModelDataManager();
            BakedModel model = renderer.getBlockModel(state);
            net.neoforged.neoforge.client.model.data.ModelData data = model.getModelData(level, p, state,
                java.util.Objects.requireNonNullElse(models == null ? null : models.getAt(p), net.neoforged.neoforge.client.model.data.ModelData.EMPTY));
            // The random source is seeded per block before its layers are queried and drawn.
            b.random.setSeed(state.getSeed(p));
            for (RenderType layer : model.getRenderTypes(state, b.random, data)) {
                BufferBuilder builder = begin(layer, b.begun);
                b.pose.pushPose();
                // Vertices are built in section-local coordinates and shifted by the chunk offset
                // at draw time.
                b.pose.translate(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
                // Culling is on, so faces against full neighbours are left out.
                renderer.renderBatched(state, p, level, b.pose, builder, true, b.random, data, layer);
                b.pose.popPose();
            }
        }

        // Block entities are collected even when enclosed, and only when a renderer exists for
        // them.
        if (state.hasBlockEntity()) {
            BlockEntity be = level.getBlockEntity(p);
            if (be != null && mc.getBlockEntityRenderDispatcher().getRenderer(be) != null) b.blockEntities.add(be);
        }
    }

    private static boolean enclosed(net.minecraft.world.level.Level level, Build b, BlockState state) {
        // Only a solid block whose six neighbours are all solid counts as enclosed; one open side
        // keeps it.
        if (!state.isSolidRender(level, b.p)) return false;
        for (Direction d : Direction.values()) {
            // q is reused for each neighbour so no positions are allocated.
            b.q.setWithOffset(b.p, d);
            if (!level.getBlockState(b.q).isSolidRender(level, b.q)) return false;
        }
        return true;
    }

    /** Uploads a finished build and marks the section built. */
    private static void finish(Build b, Vec3 cam) {
        Section s = b.section;
        for (RenderType layer : RenderType.chunkBufferLayers()) {
            // Only layers this build began are built; layers left over from an evicted build are
            // ignored.
            BufferBuilder builder = b.begun.contains(layer) ? BUILDERS.get(layer) : null;
            com.mojang.blaze3d.vertex.MeshData rendered = null;
            if (builder != null) {
                // Removed here so the next begin() starts a fresh builder for the layer.
                BUILDERS.remove(layer);
                // build() yields null when nothing was written, which drops the layer's old buffer
                // below.
                rendered = builder.build();
                if (rendered != null && layer == RenderType.translucent()) {
                    // Translucent quads are sorted once, for the camera relative to the section
                    // origin; the order is not updated as the camera moves until the section is
                    // rebuilt.
                    rendered.sortQuads(SORTED, VertexSorting.byDistance((float) (cam.x - s.originX), (float) (cam.y - s.originY), (float) (cam.z - s.originZ)));
                }
            }
            if (rendered == null) {
                VertexBuffer old = s.buffers.remove(layer);
                if (old != null) old.close();
                continue;
            }
            // An existing buffer is reused and overwritten; a new one is made only for a layer
            // that had none.
            VertexBuffer buffer = s.buffers.computeIfAbsent(layer, k -> new VertexBuffer(VertexBuffer.Usage.STATIC));
            buffer.bind();
            buffer.upload(rendered);
            VertexBuffer.unbind();
        }
        // The block entity list is replaced whole with the build's findings.
        s.blockEntities.clear();
        s.blockEntities.addAll(b.blockEntities);
        // Marks the section current as of the build's start version.
        s.builtVersion = b.version;
        s.built = true;
    }

    /**
     * One builder in progress per layer, shared by the single pending build.
     */
    private static final Map<RenderType, BufferBuilder> BUILDERS = new IdentityHashMap<>();
    /**
     * Backing memory per layer, made on first use at the layer's buffer size and reused for every
     * build.
     */
    private static final Map<RenderType, ByteBufferBuilder> BYTES = new IdentityHashMap<>();
    /**
     * Scratch memory for sorting translucent quads in finish().
     */
    private static final ByteBufferBuilder SORTED = new ByteBufferBuilder(1 << 16);

    private static BufferBuilder begin(RenderType layer, List<RenderType> begun) {
        // The first use of a layer in a build discards that layer's bytes and starts a fresh
        // builder; later calls in the same build return it.
        if (!begun.contains(layer)) {
            ByteBufferBuilder bytes = BYTES.computeIfAbsent(layer, k -> new ByteBufferBuilder(k.bufferSize()));
            BUILDERS.remove(layer);
            bytes.discard();
            BUILDERS.put(layer, new BufferBuilder(bytes, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK));
            begun.add(layer);
        }
        return BUILDERS.get(layer);
    }

    /**
     * Keyed by SectionPos.asLong of the section coordinates.
     */
    private static final Long2ObjectOpenHashMap<Section> SECTIONS = new Long2ObjectOpenHashMap<>();

    /** Drops sections out of range of the camera. */
    private static void evict(Vec3 cam) {
        // Camera section coordinates, the centre of the kept range.
        int cx = Mth.floor(cam.x) >> 4;
        int cy = Mth.floor(cam.y) >> 4;
        int cz = Mth.floor(cam.z) >> 4;
        // With height 32 this is 4 rows above and below the camera's section.
        int vertical = (height >> 4) + 2;
        var it = SECTIONS.values().iterator();
        while (it.hasNext()) {
            Section s = it.next();
            // Kept within radius + 1 sections horizontally, one more than next() builds, so
            // sections at the edge do not churn as the camera moves.
            if (Math.abs(s.x - cx) <= radius + 1 && Math.abs(s.z - cz) <= radius + 1 && Math.abs(s.y - cy) <= vertical) continue;
            // A build for a dropped section is abandoned.
            if (pending != null && pending.section == s) pending = null;
            s.close();
            it.remove();
        }
    }

    /**
     * Frees every section and abandons the pending build.
     */
    private static void closeAll() {
        SECTIONS.values().forEach(Section::close);
        SECTIONS.clear();
        pending = null;
    }

    /** Marks the sections around a changed block for rebuild. */
    public static void blockChanged(net.minecraft.world.level.Level level, BlockPos pos) {
        // Ignored for other levels and while no sections exist.
        if (SECTIONS.isEmpty() || level != net.minecraft.client.Minecraft.getInstance().level) return;
        // Covers every section within one block of the change, up to 2 per axis and 8 in all; x 16
        // spans blocks 15 to 17, sections 0 and 1.
        for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + 1) >> 4; x++) {
            for (int y = (pos.getY() - 1) >> 4; y <= (pos.getY() + 1) >> 4; y++) {
                for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + 1) >> 4; z++) {
                    dirty(x, y, z);
                }
            }
        }
    }

    /** Marks a section and its neighbours for rebuild. */
    public static void sectionDirty(int x, int y, int z) {
        // Marks the section and its 26 neighbours.
        if (SECTIONS.isEmpty()) return;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                for (int k = -1; k <= 1; k++) {
                    dirty(x + i, y + j, z + k);
                }
            }
        }
    }

    private static void dirty(int x, int y, int z) {
        Section s = SECTIONS.get(SectionPos.asLong(x, y, z));
        // Only sections already held change; bumping the version makes next() pick them again.
        if (s != null) s.version++;
    }

    /** Drops the sections of an unloaded chunk. */
    @SubscribeEvent
    public static void onChunkUnload(net.neoforged.neoforge.event.level.ChunkEvent.Unload event) {
        // Only client-side unloads matter, and only while sections exist.
        if (!event.getLevel().isClientSide() || SECTIONS.isEmpty()) return;
        ChunkPos at = event.getChunk().getPos();
        var it = SECTIONS.values().iterator();
        while (it.hasNext()) {
            Section s = it.next();
            // Sections in other columns are kept.
            if (s.x != at.x || s.z != at.z) continue;
            if (pending != null && pending.section == s) pending = null;
            s.close();
            it.remove();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(net.neoforged.neoforge.event.level.LevelEvent.Unload event) {
        // Server-side unloads are ignored.
        if (!event.getLevel().isClientSide()) return;
        frames.clear();
        truck = null;
        capturedLocals = null;
        capturedShapes = List.of();
        // Camera slots are emptied too, so no camera keeps a vehicle from the old level.
        java.util.Arrays.fill(cameraSlots, null);
        java.util.Arrays.fill(cameraVehicles, null);
        java.util.Arrays.fill(cameraDrawn, false);
        // All sections are freed and the pending build is dropped.
        closeAll();
    }
}
