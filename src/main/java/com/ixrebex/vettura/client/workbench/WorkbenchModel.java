/*
 * Bakes the workbench's Vextris mesh into block quads and caches them. The geometry loader ignores
 * the model JSON, and the baked model only keeps the particle sprite, so every quad comes from
 * getQuads. getQuads builds one list per facing, half, working flag and shading mode through build
 * and stores it in BUILT. The whole cache is dropped whenever the Vextris mesh generation changes.
 * WorkbenchRenderer shares MOVING and the root transform, so the parts it animates line up with
 * the ones baked here.
 */
package com.ixrebex.vettura.client.workbench;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.render.MeshQuads;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.workbench.WorkbenchBlock;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.ixrebex.vextris.mesh.MeshBone;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The workbench's block model. It bakes the Vextris mesh into quads per facing,
 * half, working state and shading mode. While the bench works, the moving parts
 * are left out here and drawn by {@link WorkbenchRenderer} instead.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WorkbenchModel {

    /** The bench renders only in the cutout chunk layer. */
    private static final ChunkRenderTypeSet CUTOUT = ChunkRenderTypeSet.of(RenderType.cutout());

    /** The parts animated by the renderer while the bench works. */
    static final Set<String> MOVING =
            Set.of("chuck", "work_wheel", "carriage", "jaw", "work_panel", "hammer");

    /**
     * Holds everything build reads, so states that agree on these four values share one quad list.
     */
    private record Key(Direction facing, WorkbenchBlock.Half half, boolean working, int shading) {}

    /**
     * Filled from whichever thread calls getQuads, which is why it is concurrent; only non-empty
     * lists are stored.
     */
    private static final Map<Key, List<BakedQuad>> BUILT = new ConcurrentHashMap<>();
    /**
     * Holds the mesh generation the cached lists were built from, and starts at the lowest long.
     */
    private static volatile long builtGeneration = Long.MIN_VALUE;
    /**
     * Shared by both warnings in build and never reset, so at most one problem is logged per run
     * rather than one per key or frame.
     */
    private static volatile boolean warned;

    private WorkbenchModel() {}

    @SubscribeEvent
    public static void loaders(ModelEvent.RegisterGeometryLoaders event) {
        event.register(Vettura.id("workbench_mesh"), Loader.INSTANCE);
    }

    private enum Loader implements IGeometryLoader<Geometry> {
        INSTANCE;

        @Override
        public Geometry read(JsonObject json, JsonDeserializationContext context) {
            // The JSON body is not read; nothing but the particle texture comes from the model
            // file.
            return new Geometry();
        }
    }

    private record Geometry() implements IUnbakedGeometry<Geometry> {
        @Override
        public BakedModel bake(IGeometryBakingContext context, ModelBaker baker,
                               Function<Material, TextureAtlasSprite> sprites, ModelState state,
                               ItemOverrides overrides) {
            // Only the particle material is resolved while baking. The mesh texture is looked up
            // in build later and may still be missing even though baking succeeded.
            return new Baked(sprites.apply(context.getMaterial("particle")));
        }
    }

    private static final class Baked implements IDynamicBakedModel {
        private final TextureAtlasSprite particle;

        Baked(TextureAtlasSprite particle) {
            this.particle = particle;
        }

        @Override
        public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                                 @NotNull RandomSource random, @NotNull ModelData data,
                                                 @Nullable RenderType renderType) {
            // All quads come in the unculled request with a null side; calls without a state, or
            // with a state lacking HALF, get nothing.
            if (side != null || state == null || !state.hasProperty(WorkbenchBlock.HALF)) {
                return List.of();
            }
            // Only the cutout pass draws the bench.
            if (renderType != null && renderType != RenderType.cutout()) {
                return List.of();
            }
            // A new mesh generation empties the cache, so reloaded meshes are rebuilt on the next
            // call.
            long generation = VextrisMeshes.generation();
            if (generation != builtGeneration) {
                BUILT.clear();
                builtGeneration = generation;
            }
            // shading() is read on every call, so changing shader packs or levels selects a
            // different entry instead of reusing quads built for the old mode.
            Key key = new Key(state.getValue(WorkbenchBlock.FACING),
                    state.getValue(WorkbenchBlock.HALF), state.getValue(WorkbenchBlock.WORKING),
                    shading());
            List<BakedQuad> quads = BUILT.get(key);
            if (quads == null) {
                // An empty result means the mesh or sprite was missing; it is not
                // cached so a later call can try again.
                quads = build(key);
                if (!quads.isEmpty()) {
                    BUILT.put(key, quads);
                }
            }
            return quads;
        }

        @Override
        public @NotNull ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state,
                                                         @NotNull RandomSource rand, @NotNull ModelData data) {
            return CUTOUT;
        }

        @Override
        public boolean useAmbientOcclusion() {
            return false;
        }

        @Override
        public boolean isGui3d() {
            return true;
        }

        @Override
        public boolean usesBlockLight() {
            return true;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public @NotNull TextureAtlasSprite getParticleIcon() {
            return particle;
        }

        @Override
        public @NotNull ItemOverrides getOverrides() {
            return ItemOverrides.EMPTY;
        }
    }

    /**
     * The shading mode baked into the quads: 0 with a shader pack in use, 2 in a
     * level with constant ambient light, 1 otherwise.
     */
    private static int shading() {
        if (ShaderCompat.shaderPackInUse()) {
            return 0;
        }
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.effects().constantAmbientLight() ? 2 : 1;
    }

    /**
     * Places each bone's cutout parts with the shared root transform, then keeps only the quads of
     * the key's half. Returns an empty list when the mesh or sprite is missing.
     */
    private static List<BakedQuad> build(Key key) {
        MeshModel mesh = VextrisMeshes.byGeometry(WorkbenchRenderer.GEOMETRY);
        TextureAtlasSprite sprite = MeshQuads.atlasSprite(WorkbenchRenderer.TEXTURE);
        if (mesh == null || sprite == null) {
            // A missing mesh stays silent; only a loaded mesh whose texture is absent from the
            // atlas is reported.
            if (mesh != null && !warned) {
                warned = true;
                Vettura.LOGGER.warn("Workbench: {} is not in the block atlas; the bench is not drawn",
                        WorkbenchRenderer.TEXTURE);
            }
            return List.of();
        }
        // right is the facing turned counter-clockwise; for NORTH it is WEST, with step x −1.
        Direction right = key.facing().getCounterClockWise();
        // This is the same pose WorkbenchRenderer.render applies, so the baked static quads and
        // the animated parts share one origin.
        Matrix4f root = new Matrix4f()
                .translate(0.5f, 0.0f, 0.5f)
                .rotateY((float) Math.toRadians(-key.facing().toYRot()))
                .translate(0.5f, 0.0f, 0.0f);
        List<BakedQuad> all = new ArrayList<>();
        for (MeshBone bone : mesh.roots()) {
            if (bone.neverRender()) {
                continue;
            }
            String name = bone.name();
            // While the bench works, the renderer draws every MOVING part. At rest it draws
            // nothing, so the rest model keeps chuck, carriage, jaw and hammer and drops only
            // work_wheel and work_panel.
            if (key.working() ? MOVING.contains(name)
                    : name.equals("work_wheel") || name.equals("work_panel")) {
                continue;
            }
            Matrix4f m = new Matrix4f(root).translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
            if (name.equals("jaw")) {
                // The jaw's resting offset, as in WorkbenchRenderer.
                m.translate(0.0f, 0.0f, 0.035f);
            }
            String problem = MeshQuads.emit(mesh.parts(name, MeshLayer.CUTOUT), m, sprite,
                    key.shading(), false, all);
            if (problem != null && !warned) {
                warned = true;
                Vettura.LOGGER.warn("Workbench: part {} {}", name, problem);
            }
        }
        // Each half keeps only the quads whose centre lies on its side; the right
        // half's quads are shifted back into that block's own space.
        boolean wantRight = key.half() == WorkbenchBlock.Half.RIGHT;
        List<BakedQuad> out = new ArrayList<>();
        for (BakedQuad q : all) {
            // Each vertex takes eight ints, and the first and third hold x and z as float bits;
            // their mean over four vertices is the quad centre.
            int[] v = q.getVertices();
            float cx = 0.0f;
            float cz = 0.0f;
            for (int i = 0; i < 4; i++) {
                cx += Float.intBitsToFloat(v[i * 8]) / 4.0f;
                cz += Float.intBitsToFloat(v[i * 8 + 2]) / 4.0f;
            }
            // A quad belongs to the right half when its centre lies more than 0.5 past the block
            // centre along right. For NORTH, cx = −0.2 and cz = 0.4 give (−0.7)(−1) + 0 = 0.7,
            // which is over 0.5, so the quad is on the right.
            boolean inRight = (cx - 0.5f) * right.getStepX() + (cz - 0.5f) * right.getStepZ() > 0.5f;
            if (inRight != wantRight) {
                continue;
            }
            if (!wantRight) {
                out.add(q);
                continue;
            }
            // Subtracting the step moves the quad into the neighbouring block's coordinates, so
            // with step x −1 the value −0.2 becomes 0.8. Working on a clone leaves the quads in
            // all untouched.
            int[] moved = v.clone();
            for (int i = 0; i < 4; i++) {
                moved[i * 8] = Float.floatToRawIntBits(Float.intBitsToFloat(v[i * 8]) - right.getStepX());
                moved[i * 8 + 2] = Float.floatToRawIntBits(
                        Float.intBitsToFloat(v[i * 8 + 2]) - right.getStepZ());
            }
            out.add(new BakedQuad(moved, q.getTintIndex(), q.getDirection(), q.getSprite(),
                    q.isShade(), q.hasAmbientOcclusion()));
        }
        // The list is made immutable so the cached copy can be returned to any caller.
        return List.copyOf(out);
    }
}
