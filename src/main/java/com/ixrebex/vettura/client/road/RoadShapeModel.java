/*
 * Builds the client models for road shape blocks and road marking blocks, whose quads are computed
 * from block entity model data at render time rather than read from a model file. The two JSON
 * geometry loaders read nothing but the particle texture, and each baked model meshes quads on
 * demand, caching them per data value. For a road, the tops, ground, details and marks are clipped
 * against the diagonal x = z, frame cells and height bands, then fan-triangulated into quads that
 * borrow each material block's own face sprites. Tint indices are banded so that one block colour
 * handler can look up which stored block to colour by. The PALE brightness cache is static and is
 * emptied whenever a road model is baked.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.road.RoadMark;
import com.ixrebex.vettura.road.RoadMarkingBlockEntity;
import com.ixrebex.vettura.road.RoadShape;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Geometry loaders and dynamic baked models for road shapes and road markings. The baked models hold
 * only the {@code particle} sprite; all quads are meshed from the block entity's model data and cached.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RoadShapeModel {
    public static final ResourceLocation LOADER = Vettura.id("road_shape");

    private RoadShapeModel() {}

    @SubscribeEvent
    public static void loaders(ModelEvent.RegisterGeometryLoaders event) {
        // Both loaders are enum singletons, so every model file naming one of these ids shares the
        // same stateless instance.
        event.register(Vettura.id(LOADER.getPath()), Loader.INSTANCE);
        event.register(Vettura.id("road_marking"), MarkingLoader.INSTANCE);
    }

    /** Width of one tint band; band 1 is the ground's */
    private static final int GROUND_TINT = 100;
    /** Detail overlay bands start here: detail i tints in band {@code DETAIL_BAND + i} */
    private static final int DETAIL_BAND = 10;
    /** Copy-block bands start here, continuing the detail band numbering, so one colour handler can
     * route a tint by its band alone */
    private static final int COPY_BAND = 34;


    /** Block tint by band: band 0 the material, 1 the ground, 2 and up the extra top layers,
     * {@link #DETAIL_BAND} + i detail i and {@link #COPY_BAND} + i copy i; the rest of the index is
     * that block's own tintindex. */
    @SubscribeEvent
    public static void colours(RegisterColorHandlersEvent.Block event) {
        // Colours a road block's quad by decoding its banded tint index back to one of the block
        // states stored in the road's block entity, then asking that block's own colour handler.
        event.register((state, level, pos, tint) -> {
            // Without a level and position there is no block entity to read, so -1 is returned;
            // with all bits set it is white and leaves the texture as is.
            if (level == null || pos == null) return -1;
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof RoadShapeBlockEntity rs)) return -1;
            // Integer division picks the band: tint 1203 gives band 12, which is detail 2, and
            // 1203 - 1200 = 3 is that block's own tintindex.
            int band = tint / GROUND_TINT;
            // Band 0 maps to the material and band 1 to the ground. Bands 10 to 33 map to details
            // 0 to 23, and bands 34 and up to copies. Bands 2 to 9 map to more(band - 2). An index
            // past the end of its list yields null.
            BlockState material = band == 0 ? rs.material()
                    : band == 1 ? rs.ground()
                    : band >= COPY_BAND ? (band - COPY_BAND < rs.copies().size()
                    ? rs.copies().get(band - COPY_BAND).state() : null)
                    : band >= DETAIL_BAND ? (band - DETAIL_BAND < rs.details().size()
                    ? rs.details().get(band - DETAIL_BAND).material() : null)
                    : band - 1 <= rs.more().size() ? rs.more().get(band - 2).material() : null;
            // The block's own tintindex is passed on with the band removed, so grass in band 1
            // with tintindex 0 asks for index 0.
            return material == null ? -1
                    : Minecraft.getInstance().getBlockColors().getColor(material, level, pos, tint - band * GROUND_TINT);
        }, VetturaBlocks.ROAD_SHAPE.get());
    }

    /** Every quad of a road's data in one list, copies included, cached per data */
    private static final Map<RoadShapeBlockEntity.Data, List<BakedQuad>> GHOSTS = new ConcurrentHashMap<>();

    /**
     * Flattens every render layer's road quads and every copy's quads into one immutable list, the
     * same geometry getQuads draws, for a caller that wants the whole road at once.
     */
    static List<BakedQuad> ghost(RoadShapeBlockEntity.Data d) {
        // Crude size cap: once past 4096 entries the whole cache is dropped instead of evicting
        // single entries.
        if (GHOSTS.size() > 4096) GHOSTS.clear();
        return GHOSTS.computeIfAbsent(d, key -> {
            List<BakedQuad> out = new ArrayList<>();
            for (List<BakedQuad> l : Baked.build(key).values()) out.addAll(l);
            // A fixed seed makes a copy's random model variant the same every time this data is
            // meshed, so the cached list stays consistent.
            RandomSource random = RandomSource.create(42);
            for (int i = 0; i < key.copies().size(); i++) Baked.copy(out, key.copies().get(i), i, random, null);
            return List.copyOf(out);
        });
    }

    /** The block whose colours a banded tint index refers to, or null for untinted or unknown bands */
    @Nullable
    static BlockState tinted(RoadShapeBlockEntity.Data d, int tint) {
        // Negative tint indices mean untinted, so no block is looked up.
        if (tint < 0) return null;
        int band = tint / GROUND_TINT;
        if (band == 0) return d.material();
        if (band == 1) return d.ground();
        if (band >= COPY_BAND)
            return band - COPY_BAND < d.copies().size() ? d.copies().get(band - COPY_BAND).state() : null;
        if (band >= DETAIL_BAND)
            return band - DETAIL_BAND < d.details().size() ? d.details().get(band - DETAIL_BAND).material() : null;
        // Top layer n is tinted in band n + 1 by the mesher, so band 2 reads more(0).
        return band - 2 < d.more().size() ? d.more().get(band - 2).material() : null;
    }

    /** The block's own tintindex within a banded tint index */
    static int tintOf(int tint) {
        // Strips the band: 1203 gives 3, 100 gives 0; negative values pass through unchanged.
        return tint < 0 ? tint : tint - tint / GROUND_TINT * GROUND_TINT;
    }

    /**
     * Ignores the JSON body entirely; the geometry carries no settings.
     */
    private enum Loader implements IGeometryLoader<Geometry> {
        INSTANCE;

        @Override
        public Geometry read(JsonObject json, JsonDeserializationContext context) {
            return new Geometry();
        }
    }

    private record Geometry() implements IUnbakedGeometry<Geometry> {
        @Override
        public BakedModel bake(IGeometryBakingContext context, ModelBaker baker, java.util.function.Function<Material, TextureAtlasSprite> sprites, ModelState state, ItemOverrides overrides) {
            // Only the particle texture is taken from the model file; all other sprites come from
            // the material blocks when meshing.
            TextureAtlasSprite particle = sprites.apply(context.getMaterial("particle"));
            return new Baked(particle);
        }
    }

    private enum MarkingLoader implements IGeometryLoader<MarkingGeometry> {
        INSTANCE;

        @Override
        public MarkingGeometry read(JsonObject json, JsonDeserializationContext context) {
            return new MarkingGeometry();
        }
    }

    private record MarkingGeometry() implements IUnbakedGeometry<MarkingGeometry> {
        @Override
        public BakedModel bake(IGeometryBakingContext context, ModelBaker baker, java.util.function.Function<Material, TextureAtlasSprite> sprites, ModelState state, ItemOverrides overrides) {
            // Same as the road geometry: the particle texture is the only input read from the
            // model file.
            return new MarkingBaked(sprites.apply(context.getMaterial("particle")));
        }
    }

    private static final class MarkingBaked implements IDynamicBakedModel {
        /**
         * A single fixed RoadShape used as the only part for standalone markings. It has air as
         * its material and layer 0, so only marks on layer 0 are laid.
         */
        private static final RoadShape FLOOR = new RoadShape(new int[] {0, 0, 0, 0}, false, 0, 0, 0);
        private final TextureAtlasSprite particle;
        /**
         * Cache keyed by the pair of mark list and underlying block, both of which change the
         * output.
         */
        private final Map<List<Object>, List<BakedQuad>> built = new ConcurrentHashMap<>();
        MarkingBaked(TextureAtlasSprite particle) { this.particle = particle; }

        @Override
        public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource random, @NotNull ModelData data, @Nullable RenderType renderType) {
            // Marks come from model data; without any there is nothing to draw, and side-culled
            // requests always get nothing because all quads are returned unculled.
            List<RoadMark> marks = data.get(RoadMarkingBlockEntity.MARKS);
            // marks are drawn in the cutout pass only
            if (side != null || marks == null || marks.isEmpty()
                    || (renderType != null && renderType != RenderType.cutoutMipped())) return List.of();
            // Same crude cap as the road caches: past 4096 entries everything is discarded.
            if (built.size() > 4096) built.clear();
            BlockState under = data.get(RoadMarkingBlockEntity.UNDER);
            // Air stands in when no under block is set; pale(air) is false, so no dark edge is
            // drawn then.
            BlockState below = under != null ? under : Blocks.AIR.defaultBlockState();
            // The under block is part of the key because it decides whether light marks get their
            // dark edge.
            return built.computeIfAbsent(List.of(marks, below), key -> {
                List<BakedQuad> out = new ArrayList<>();
                // The mark is laid over one flat part at layer 0; its material is air, but the
                // under block passed below overrides it for the edge test.
                List<RoadShapeBlockEntity.Part> floor = List.of(
                        new RoadShapeBlockEntity.Part(FLOOR, Blocks.AIR.defaultBlockState(), 0));
                for (int i = 0; i < marks.size(); i++)
                    Baked.mark(out, marks.get(i), floor, i, below, RoadShapeBlockEntity.Lift.NONE);
                return List.copyOf(out);
            });
        }

        @Override
        public @NotNull ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource rand, @NotNull ModelData data) {
            // Marks only ever go to the cutout-mipped layer, matching the filter in getQuads.
            return ChunkRenderTypeSet.of(RenderType.cutoutMipped());
        }
        @Override public boolean useAmbientOcclusion() { return false; }
        @Override public boolean isGui3d() { return false; }
        @Override public boolean usesBlockLight() { return true; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return particle; }
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    }

    /** One baked material face: the source block's sprite, its banded tint (-1 for untinted),
     * and whether light should shade it */
    private record Face(TextureAtlasSprite sprite, int tint, boolean shade) {}

    private static final class Baked implements IDynamicBakedModel {
        private final TextureAtlasSprite particle;
        /**
         * Cache from a Data (or Lifted pair) to its meshed quads per render layer; copies are
         * never stored here.
         */
        private final Map<Object, Map<RenderType, List<BakedQuad>>> built = new ConcurrentHashMap<>();

        /** cache key for a lifted surface: the geometry plus its lift */
        private record Lifted(RoadShapeBlockEntity.Data data, RoadShapeBlockEntity.Lift lift) {}

        /**
         * An absent or none lift uses the bare Data as key, so every unlifted road with equal data
         * shares one cached mesh; any real lift gets its own entry.
         */
        private static Object key(RoadShapeBlockEntity.Data d, ModelData data) {
            RoadShapeBlockEntity.Lift lift = data.get(RoadShapeBlockEntity.LIFT);
            return lift == null || lift.none() ? d : new Lifted(d, lift);
        }

        private static Map<RenderType, List<BakedQuad>> build(Object key) {
            // Unpacks a cache key made by key() back into data and lift for the mesher.
            return key instanceof Lifted l ? build(l.data(), l.lift()) : build((RoadShapeBlockEntity.Data) key, RoadShapeBlockEntity.Lift.NONE);
        }

        Baked(TextureAtlasSprite particle) {
            // PALE is static and shared, so baking any road model empties it for all of them.
            PALE.clear(); // a resource reload invalidates the sampled colours
            GHOSTS.clear(); // and the sprites and atlas UVs held by cached ghost quads
            this.particle = particle;
        }

        @Override
        public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource random, @NotNull ModelData data, @Nullable RenderType renderType) {
            RoadShapeBlockEntity.Data d = data.get(RoadShapeBlockEntity.DATA);
            // Quads are all returned unculled under side null, so per-side requests get an empty
            // list.
            if (side != null || d == null) return List.of();
            // Past 8192 cached meshes the whole cache is thrown away and rebuilt lazily.
            if (built.size() > 8192) built.clear();
            // The mesh is built once per key, with all render layers together, and reused across
            // chunks.
            Map<RenderType, List<BakedQuad>> layers = built.computeIfAbsent(key(d, data), Baked::build);
            List<BakedQuad> road;
            // A layer the road has no quads in, such as cutout for an unmarked road, yields an
            // empty list.
            if (renderType != null) road = layers.getOrDefault(renderType, List.of());
            else {
                road = new ArrayList<>(); // no render type asked: every layer
                for (List<BakedQuad> l : layers.values()) road.addAll(l);
            }
            // Copies are added on every call, outside the cache, because the random source and
            // render type decide which of the copy's quads apply.
            if (d.copies().isEmpty()) return road;
            List<BakedQuad> out = new ArrayList<>(road);
            // The copy's list index picks its tint band, so the order in copies() must match
            // tinted() and the colour handler.
            for (int i = 0; i < d.copies().size(); i++) copy(out, d.copies().get(i), i, random, renderType);
            return out;
        }

        /** Appends one copied block's quads, offset by the copy's position and tinted in the copy's
         * own band; skipped when the copy's model doesn't draw in the requested render type */
        private static void copy(List<BakedQuad> out, RoadShapeBlockEntity.Copy c, int index, RandomSource random, @Nullable RenderType renderType) {
            // The copy uses the block's normal world model, fetched with empty model data.
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(c.state());
            // When a render type is asked, copies whose model never draws in it are left out, so a
            // glass copy adds nothing to the solid pass.
            if (renderType != null && !model.getRenderTypes(c.state(), random, ModelData.EMPTY).contains(renderType)) return;
            // Unculled quads plus each side's culled quads, since the copied block is drawn inside
            // the road's space with no culling of its own.
            List<BakedQuad> quads = new ArrayList<>(model.getQuads(c.state(), null, random, ModelData.EMPTY, renderType));
            for (Direction dir : Direction.values())
                quads.addAll(model.getQuads(c.state(), dir, random, ModelData.EMPTY, renderType));
            for (BakedQuad q : quads) {
                // The array is cloned so the copied model's own vertex data is left untouched.
                int[] v = q.getVertices().clone();
                int stride = v.length / 4; // ints per vertex; x, y, z are the first three of each group
                for (int k = 0; k < 4; k++) {
                    // Positions are shifted by the copy's offset: a vertex at x = 0.5 on a copy
                    // with x() = 1 ends at 1.5.
                    v[k * stride] = Float.floatToRawIntBits(Float.intBitsToFloat(v[k * stride]) + c.x());
                    v[k * stride + 1] = Float.floatToRawIntBits(Float.intBitsToFloat(v[k * stride + 1]) + c.y());
                    v[k * stride + 2] = Float.floatToRawIntBits(Float.intBitsToFloat(v[k * stride + 2]) + c.z());
                }
                // The copy's tint goes into band COPY_BAND + index: copy 1 with tintindex 0
                // becomes 3500, band 35, read back as copies().get(1).
                int tint = q.getTintIndex() < 0 ? -1 : GROUND_TINT * (COPY_BAND + index) + q.getTintIndex();
                out.add(new BakedQuad(v, tint, q.getDirection(), q.getSprite(), q.isShade()));
            }
        }

        @Override
        public @NotNull ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource rand, @NotNull ModelData data) {
            // The render types this road's quads may land in; the chunk renderer only asks
            // getQuads for layers listed here.
            RoadShapeBlockEntity.Data d = data.get(RoadShapeBlockEntity.DATA);
            // Every road draws in solid, since top parts and ground always go there.
            ChunkRenderTypeSet solid = ChunkRenderTypeSet.of(RenderType.solid());
            if (d == null) return solid;
            boolean seeThrough = false;
            for (RoadShapeBlockEntity.Layer l : d.details())
                if (!l.material().isAir() && layerOf(l.material()) != RenderType.solid()) seeThrough = true;
            boolean marked = !d.marks().isEmpty();
            // The common case, a plain road with no copies, details outside solid or marks, stays
            // solid-only without building the mesh.
            if (d.copies().isEmpty() && !seeThrough && !marked) return solid;
            List<ChunkRenderTypeSet> sets = new ArrayList<>();
            sets.add(solid);
            if (marked) sets.add(ChunkRenderTypeSet.of(RenderType.cutoutMipped()));
            // Reads the layer keys of the cached mesh, building it here if no getQuads call has
            // yet.
            if (seeThrough) sets.add(ChunkRenderTypeSet.of(built.computeIfAbsent(key(d, data), Baked::build).keySet()));
            for (RoadShapeBlockEntity.Copy c : d.copies())
                sets.add(Minecraft.getInstance().getBlockRenderer().getBlockModel(c.state()).getRenderTypes(c.state(), rand, ModelData.EMPTY));
            return ChunkRenderTypeSet.union(sets);
        }
        /** the surface material's own particle sprite */
        @Override
        public TextureAtlasSprite getParticleIcon(@NotNull ModelData data) {
            RoadShapeBlockEntity.Data d = data.get(RoadShapeBlockEntity.DATA);
            // Breaking and landing particles use the road material's own particle sprite, falling
            // back to the baked one when no data is present.
            return d == null ? particle : Minecraft.getInstance().getBlockRenderer()
                    .getBlockModel(d.material()).getParticleIcon(ModelData.EMPTY);
        }

        @Override public boolean useAmbientOcclusion() { return false; }
        @Override public boolean isGui3d() { return false; }
        @Override public boolean usesBlockLight() { return true; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return particle; }
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }

        /** the layer a material draws in: solid if its model has it, else the first layer it declares */
        private static RenderType layerOf(BlockState material) {
            // Fixed seed so a material with random variants always maps to the same layer.
            ChunkRenderTypeSet set = Minecraft.getInstance().getBlockRenderer().getBlockModel(material)
                    .getRenderTypes(material, RandomSource.create(42), ModelData.EMPTY);
            if (set.contains(RenderType.solid())) return RenderType.solid();
            // Without solid, the first render type in the set's iteration order is used.
            for (RenderType t : set) return t;
            // A model that reports no render types is treated as solid.
            return RenderType.solid();
        }

        /** Meshes the road: top parts and ground into the solid layer, details into the layer their
         * material draws in, marks into the cutout layer. */
        private static Map<RenderType, List<BakedQuad>> build(RoadShapeBlockEntity.Data data, RoadShapeBlockEntity.Lift lift) {
            List<BakedQuad> out = new ArrayList<>();
            // Insertion order keeps solid first, so merged and ghost lists draw the surface before
            // details and marks.
            Map<RenderType, List<BakedQuad>> layers = new java.util.LinkedHashMap<>();
            layers.put(RenderType.solid(), out);
            // layer 0 keeps the material's own tint band, every further top layer gets its own band
            for (RoadShapeBlockEntity.Part p : RoadShapeBlockEntity.parts(data.shape(), data.material(), data.more()))
                build(out, p.shape(), p.material(), p.layer() == 0 ? 0 : GROUND_TINT * (p.layer() + 1), lift, false);
            // Ground is optional; when present it is meshed unlifted in band 1 for each ground
            // part.
            if (data.ground() != null) {
                for (RoadShape b : RoadShapeBlockEntity.groundParts(data.shape(), data.more()))
                    build(out, b, data.ground(), GROUND_TINT, RoadShapeBlockEntity.Lift.NONE, false);
            }
            // details ride the lift, walls and bottom included
            for (int i = 0; i < data.details().size(); i++) {
                RoadShapeBlockEntity.Layer d = data.details().get(i);
                // Air details are skipped, leaving their index and so their tint band unused.
                if (d.material().isAir()) continue;
                // Each detail goes into the list of the layer its material draws in, created on
                // first use; its band is DETAIL_BAND + i.
                build(layers.computeIfAbsent(layerOf(d.material()), k -> new ArrayList<>()),
                        d.shape(), d.material(), GROUND_TINT * (DETAIL_BAND + i), lift, true);
            }
            // marks lie on the same top parts
            if (!data.marks().isEmpty()) {
                // Marks are laid on the same top parts as the surface, so they follow each layer's
                // heights.
                List<RoadShapeBlockEntity.Part> parts = RoadShapeBlockEntity.parts(data.shape(), data.material(), data.more());
                List<BakedQuad> marks = layers.computeIfAbsent(RenderType.cutoutMipped(), k -> new ArrayList<>());
                for (int i = 0; i < data.marks().size(); i++)
                    mark(marks, data.marks().get(i), parts, i, null, lift);
            }
            // Lists are made immutable before caching, since one map is shared by every caller.
            layers.replaceAll((k, v) -> List.copyOf(v));
            return layers;
        }

        /** Per block state: whether its particle texture is bright enough that light marks on it need
         * a dark edge */
        private static final Map<BlockState, Boolean> PALE = new ConcurrentHashMap<>();
        /**
         * Air and null are never pale; other states are measured once per state and cached until
         * the next bake.
         */
        private static boolean pale(@Nullable BlockState state) {
            if (state == null || state.isAir()) return false;
            return PALE.computeIfAbsent(state, k -> {
                TextureAtlasSprite sp = Minecraft.getInstance().getBlockRenderer().getBlockModel(k)
                        .getParticleIcon(ModelData.EMPTY);
                int w = sp.contents().width();
                int h = sp.contents().height();
                long sum = 0;
                long count = 0;
                // About an 8 by 8 grid of samples: a 16 by 16 sprite steps by 2, giving 64
                // samples; a sprite smaller than 8 steps by 1.
                for (int y = 0; y < h; y += Math.max(1, h / 8)) for (int x = 0; x < w; x += Math.max(1, w / 8)) {
                    int c = sp.getPixelRGBA(0, x, y);
                    if (c >>> 24 < 128) continue; // transparent pixels don't count
                    // Only the sum of the three colour channels is used, so their byte order in
                    // the packed pixel doesn't matter.
                    sum += (c & 0xFF) + (c >>> 8 & 0xFF) + (c >>> 16 & 0xFF);
                    count += 3;
                }
                // Pale means the mean channel value of opaque samples is above 175 of 255; a fully
                // transparent sprite is never pale.
                return count > 0 && sum / count > 175;
            });
        }

        private static double[] centre(List<double[]> poly) {
            // Plain vertex mean, not the area centroid; it only picks where the slope is sampled.
            double cx = 0, cz = 0;
            for (double[] p : poly) { cx += p[0]; cz += p[1]; }
            return new double[] {cx / poly.size(), cz / poly.size()};
        }

        /**
         * Meshes one shape with the material block's own face sprites: the top (tiled along the shape's
         * frame when it has a sane one), the walls cut into one-block height bands, and the bottom cap.
         * {@code ride} lets the walls' bottoms and the bottom cap follow the lift too.
         */
        private static void build(List<BakedQuad> out, RoadShape s, BlockState material, int tintOffset, RoadShapeBlockEntity.Lift lift, boolean ride) {
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(material);
            List<double[]> outline = s.outline();
            // A shape with fewer than three outline points has no area and draws nothing.
            if (outline.size() < 3) return;
            // top face, one side of the diagonal x = z at a time
            for (int half = 0; half < 2; half++) {
                // clip keeps a*x + b*z <= c, so half 0 keeps z <= x and half 1 keeps z >= x; each
                // half has its own frame planes.
                List<double[]> part = clip(outline, half == 0 ? -1 : 1, half == 0 ? 1 : -1, 0); // z<=x, z>=x
                if (part.size() < 3) continue;
                double cx = 0, cz = 0;
                for (double[] p : part) { cx += p[0]; cz += p[1]; }
                // The slope is sampled at the half's vertex mean, so the whole half shares one
                // flat normal.
                double[] g = s.slope(cx / part.size(), cz / part.size());
                // A surface y = h(x, z) with gradient (gx, gz) has upward normal (-gx, 1, -gz),
                // normalised here.
                double[] n = norm(-g[0], 1, -g[1]);
                Face up = face(model, material, Direction.UP, tintOffset);
                // Frame mapping is used only when both planes of this half pass sane; otherwise
                // world x and z serve as UV.
                if (s.framed() && sane(s.framePlane(1, half)) && sane(s.framePlane(0, half))) {
                    double[] pt = s.framePlane(1, half);
                    double[] ps = s.framePlane(0, half);
                    // one polygon per texture tile of the frame
                    for (List<double[]> tile : tiles(part, pt, ps)) {
                        List<double[]> poly = new ArrayList<>();
                        // The cell origin comes from the centre appended by tiles, so u - ku and v
                        // - kv fall in 0 to 1 within the cell.
                        double ku = Math.floor(tile.get(tile.size() - 1)[0]); // appended cell centre
                        double kv = Math.floor(tile.get(tile.size() - 1)[1]);
                        for (int i = 0; i < tile.size() - 1; i++) {
                            double[] p = tile.get(i);
                            double u = pt[0] + pt[1] * p[0] + pt[2] * p[1];
                            double v = ps[0] + ps[1] * p[0] + ps[2] * p[1];
                            // Vertex layout for emit: x, surface height plus lift, z, then u and
                            // v.
                            poly.add(new double[] {p[0], s.height(p[0], p[1]) + lift.at(p[0], p[1]), p[1], u - ku, v - kv});
                        }
                        emit(out, poly, n, up);
                    }
                } else {
                    List<double[]> poly = new ArrayList<>();
                    for (double[] p : part)
                        poly.add(new double[] {p[0], s.height(p[0], p[1]) + lift.at(p[0], p[1]), p[1], p[0], p[1]});
                    emit(out, poly, n, up);
                }
            }
            // Walls need all four planes sane, since an edge may run through either half.
            boolean framed = s.framed() && sane(s.framePlane(0, 0)) && sane(s.framePlane(1, 0))
                    && sane(s.framePlane(0, 1)) && sane(s.framePlane(1, 1));
            for (int i = 0; i < outline.size(); i++) {
                double[] a = outline.get(i);
                double[] b = outline.get((i + 1) % outline.size());
                // The edge direction rotated a quarter turn in the horizontal plane; which side it
                // faces follows the outline's winding.
                double[] n = norm(b[1] - a[1], 0, -(b[0] - a[0]));
                // The nearest horizontal direction picks which side face of the material supplies
                // the wall sprite.
                Direction dir = Direction.getNearest((float) n[0], 0, (float) n[2]);
                Face f = face(model, material, dir, tintOffset);
                List<double[]> pts = new ArrayList<>(List.of(a));
                double fa = a[0] - a[1], fb = b[0] - b[1]; // split the wall where it crosses
                if (fa * fb < 0) {                         // the diagonal x = z
                    double t = fa / (fa - fb);
                    pts.add(new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
                }
                pts.add(b);
                // A wall facing mostly along z runs along x, so x is its horizontal texture
                // coordinate, and z otherwise.
                boolean alongX = Math.abs(n[2]) >= Math.abs(n[0]);
                // split at whole frame units so each wall quad stays within one texture tile
                if (framed) pts = splitFramed(s, pts);
                for (int k = 0; k + 1 < pts.size(); k++) {
                    double[] p = pts.get(k);
                    double[] q = pts.get(k + 1);
                    double[] fp = framed ? s.frame(p[0], p[1]) : null;
                    double[] fq = framed ? s.frame(q[0], q[1]) : null;
                    // The frame coordinate that changes most along this segment serves as the
                    // wall's u.
                    int axis = fp == null ? 0 : Math.abs(fq[1] - fp[1]) >= Math.abs(fq[0] - fp[0]) ? 1 : 0;
                    double up = fp == null ? 0 : fp[axis], uq = fp == null ? 0 : fq[axis];
                    // The whole unit below the segment's lower end, so u - base starts in 0 to 1;
                    // the small nudge lets a value just below an integer count as that integer.
                    double base = fp == null ? 0 : Math.floor(Math.min(up, uq) + 1.0e-6);
                    double lp = lift.at(p[0], p[1]);
                    double lq = lift.at(q[0], q[1]);
                    double hp = s.height(p[0], p[1]) + lp, hq = s.height(q[0], q[1]) + lq;
                    // bottoms follow the lift only when riding
                    double bp = s.bottom(p[0], p[1]) + (ride ? lp : 0), bq = s.bottom(q[0], q[1]) + (ride ? lq : 0);
                    // Corners in order bottom p, bottom q, top q, top p, for clipping by height.
                    List<double[]> full = List.of(new double[] {p[0], bp, p[1]}, new double[] {q[0], bq, q[1]},
                            new double[] {q[0], hq, q[1]}, new double[] {p[0], hp, p[1]});
                    // cut the wall into one-block height bands so the side texture repeats per block
                    for (int band = -1; band < 2; band++) {
                        // Only the bands from y = -1 to y = 2 are meshed; wall parts outside that
                        // range are left out.
                        double lo = band, hi = band + 1;
                        // Bands lying wholly above the top or below the bottom of the wall are
                        // skipped.
                        if (Math.max(hp, hq) <= lo + 1.0e-6 || Math.min(bp, bq) >= hi - 1.0e-6) continue;
                        // Keeps the part of the wall quad between lo and hi, one band at a time.
                        List<double[]> clipped = clipY(clipY(full, hi, true), lo, false);
                        if (clipped.size() < 3) continue;
                        List<double[]> poly = new ArrayList<>();
                        double ex = q[0] - p[0], ez = q[1] - p[1];
                        double el = ex * ex + ez * ez;
                        for (double[] v : clipped) {
                            double u = alongX ? v[0] : v[2];
                            if (fp != null) { // framed: u follows the frame coordinate along the edge
                                // Projection of the vertex onto the edge, 0 at p and 1 at q; a
                                // zero-length edge counts as 0.
                                double along = el < 1.0e-12 ? 0 : ((v[0] - p[0]) * ex + (v[2] - p[1]) * ez) / el;
                                u = up + (uq - up) * along - base;
                            }
                            // v runs from 0 at the band top down to 1 at its bottom: y = 0.25 in
                            // band 0 gives 0.75.
                            poly.add(new double[] {v[0], v[1], v[2], u, hi - v[1]});
                        }
                        emit(out, poly, n, f);
                    }
                }
            }
            List<double[]> bottom = new ArrayList<>();
            for (double[] p : outline) {
                // The cap reuses the outline and the world x and z as UV, lifted only for riding
                // details.
                bottom.add(new double[] {p[0], s.bottom(p[0], p[1]) + (ride ? lift.at(p[0], p[1]) : 0), p[1], p[0], p[1]});
            }
            // bottom cap with the material's down face
            emit(out, bottom, new double[] {0, -1, 0}, face(model, material, Direction.DOWN, tintOffset));
        }

        /** Most repeat tiles a mark lays along one part */
        private static final int MARK_TILES = 16;
        /** Height a mark floats over the surface it is painted on */
        private static final double MARK_LIFT = 1.0 / 32;
        /** Extra height per mark index, so overlapping marks don't z-fight */
        private static final double MARK_STEP = 1.0 / 512;
        /** How far the dark edge sits below a pale mark */
        private static final double EDGE_UNDER = 1.0 / 128;

        /** Lays one mark onto each part of its layer. Marks with figure shapes lay those exact shapes
         * (with a dark edge on pale surfaces); the rest are clipped to the mark's UV rectangle and
         * tiled along the mark. */
        private static void mark(List<BakedQuad> out, RoadMark m, List<RoadShapeBlockEntity.Part> parts, int index,
                @Nullable BlockState under, RoadShapeBlockEntity.Lift raise) {
            // A mark whose definition or sprite is unknown is skipped silently.
            RoadMarkings.Def def = RoadMarkings.def(m.id());
            if (def == null) return;
            TextureAtlasSprite sprite = RoadMarkings.sprite(def);
            if (sprite == null) return;
            // frame corners: u across the mark, v along it
            float[] f = new float[8];
            for (int k = 0; k < 4; k++) {
                // Across values are scaled by the width and centred on 0.5: with width 0.1, -0.05
                // maps to 0 and 0.05 to 1.
                f[2 * k] = (float) (m.at(2 * k) / def.width() + 0.5);
                double y = m.at(2 * k + 1);
                // Line marks measure along from offsetAlong in whole repeats of length; other
                // marks are centred on 0.5 like the across axis.
                f[2 * k + 1] = (float) (def.line() ? (y + def.offsetAlong()) / def.length() : y / def.length() + 0.5);
            }
            // Mark faces are never tinted, so the colour handler is not consulted for them.
            Face face = new Face(sprite, -1, true);
            // Only light marks that define an edge figure get the shared contrast sprite for their
            // dark outline.
            TextureAtlasSprite dark = def.light() && def.edge() != null ? RoadMarkings.contrast() : null;
            // The mark's height over the surface: index 3 gives 1/32 + 3/512, about 0.0371.
            double lift = MARK_LIFT + MARK_STEP * index;
            boolean cut = def.line() && m.cut();
            // For cut line marks, lo and hi bound the mark in repeat units; uncut marks are
            // unbounded.
            double wLo = cut ? (m.lo() + def.offsetAlong()) / def.length() : Double.NEGATIVE_INFINITY;
            double wHi = cut ? (m.hi() + def.offsetAlong()) / def.length() : Double.POSITIVE_INFINITY;
            for (RoadShapeBlockEntity.Part part : parts) {
                // A mark only lies on the parts of its own layer.
                if (part.layer() != m.layer()) continue;
                // The part's shape is given the mark's corners as its frame, so framePlane returns
                // the mark's u and along coordinate as planes in x and z.
                RoadShape s = part.shape().withFrame(f);
                List<double[]> outline = s.outline();
                if (outline.size() < 3) continue;
                // light marks with an edge get it on pale surfaces
                boolean edged = dark != null && pale(under != null ? under : part.material());
                for (int half = 0; half < 2; half++) {
                    List<double[]> poly = clip(outline, half == 0 ? -1 : 1, half == 0 ? 1 : -1, 0);
                    if (poly.size() < 3) continue;
                    // pu gives u across the mark and pw the along coordinate, each as c0 + c1*x +
                    // c2*z.
                    double[] pu = s.framePlane(0, half);
                    double[] pw = s.framePlane(1, half);
                    if (def.shapes() != null) {
                        // dark edge first, slightly lower and a little longer, then the figure itself
                        double pad = 0.045 / def.length();
                        if (edged) lay(out, poly, s, pu, pw, def, def.edge(), new Face(dark, -1, true), lift - EDGE_UNDER, wLo - pad, wHi + pad, raise);
                        lay(out, poly, s, pu, pw, def, def.shapes(), face, lift, wLo, wHi, raise);
                    } else {
                        // These two clips keep u0 <= u <= u1, the sprite's column range of the
                        // mark.
                        poly = clip(poly, pu[1], pu[2], def.u1() - pu[0]);
                        poly = clip(poly, -pu[1], -pu[2], pu[0] - def.u0());
                        if (!def.line()) {
                            // A non-line mark is one repeat long, so along is kept within 0 to 1.
                            poly = clip(poly, pw[1], pw[2], 1 - pw[0]);
                            poly = clip(poly, -pw[1], -pw[2], pw[0]);
                        } else if (cut) {
                            // A cut line keeps only the along range wLo to wHi.
                            poly = clip(poly, pw[1], pw[2], wHi - pw[0]);
                            poly = clip(poly, -pw[1], -pw[2], pw[0] - wLo);
                        }
                        if (poly.size() < 3) continue;
                        double w0 = Double.POSITIVE_INFINITY;
                        double w1 = Double.NEGATIVE_INFINITY;
                        for (double[] p : poly) { // this part's span along the mark
                            double w = pw[0] + pw[1] * p[0] + pw[2] * p[1];
                            w0 = Math.min(w0, w);
                            w1 = Math.max(w1, w);
                        }
                        double[] c = centre(poly);
                        double[] g = s.slope(c[0], c[1]);
                        double[] n = norm(-g[0], 1, -g[1]);
                        double k0 = Math.floor(w0);
                        // One tile per whole along unit, capped at MARK_TILES: a span from 0.3 to
                        // 2.6 gives tiles 0, 1 and 2.
                        for (double k = k0; k < w1 && k < k0 + MARK_TILES; k += 1.0) {
                            List<double[]> tile = clip(poly, pw[1], pw[2], k + 1 - pw[0]);
                            tile = clip(tile, -pw[1], -pw[2], pw[0] - k);
                            if (tile.size() < 3) continue;
                            List<double[]> v = new ArrayList<>(tile.size());
                            for (double[] p : tile) {
                                double u = pu[0] + pu[1] * p[0] + pu[2] * p[1];
                                double w = pw[0] + pw[1] * p[0] + pw[2] * p[1];
                                // v = k + 1 - w runs 1 to 0 across tile k, so each repeat shows
                                // the whole sprite height.
                                v.add(new double[] {p[0], s.height(p[0], p[1]) + raise.at(p[0], p[1]) + lift, p[1], u, k + 1 - w});
                            }
                            emit(out, v, n, face);
                        }
                    }
                }
            }
        }

        /** Lays each figure of {@code shapes} once per repeat along the mark, clipped to the polygon
         * and to the mark's along-range, at the lifted surface height. */
        private static void lay(List<BakedQuad> out, List<double[]> poly, RoadShape s, double[] pu, double[] pw,
                RoadMarkings.Def def, List<double[]> shapes, Face face, double lift, double wLo, double wHi, RoadShapeBlockEntity.Lift raise) {
            // The along bounds are applied first; the infinite values from an uncut mark skip
            // them.
            if (wLo != Double.NEGATIVE_INFINITY) poly = clip(poly, -pw[1], -pw[2], pw[0] - wLo);
            if (wHi != Double.POSITIVE_INFINITY) poly = clip(poly, pw[1], pw[2], wHi - pw[0]);
            if (poly.size() < 3) return;
            double w0 = Double.POSITIVE_INFINITY;
            double w1 = Double.NEGATIVE_INFINITY;
            for (double[] p : poly) {
                double w = pw[0] + pw[1] * p[0] + pw[2] * p[1];
                w0 = Math.min(w0, w);
                w1 = Math.max(w1, w);
            }
            double[] c = centre(poly);
            double[] g = s.slope(c[0], c[1]);
            double[] n = norm(-g[0], 1, -g[1]);
            // Line marks try one extra repeat on each side, so figures straddling a tile boundary
            // are caught; other marks lay their figures once, at k = 0.
            double k0 = def.line() ? Math.floor(w0) - 1 : 0.0;
            // At most MARK_TILES + 2 repeats are tried.
            double k1 = def.line() ? Math.min(w1 + 1, k0 + MARK_TILES + 2) : 1.0;
            for (double k = k0; k < k1; k += 1.0)
                for (double[] sh : shapes) {
                    // Each figure is a flat array of u, v corner pairs.
                    int corners = sh.length / 2;
                    double v0 = Double.POSITIVE_INFINITY, v1 = Double.NEGATIVE_INFINITY;
                    for (int i = 0; i < corners; i++) {
                        v0 = Math.min(v0, sh[2 * i + 1]);
                        v1 = Math.max(v1, sh[2 * i + 1]);
                    }
                    // In repeat k a figure covers along w = k + 1 - v, from k + 1 - v1 to k + 1 -
                    // v0, and is skipped when that misses w0 to w1.
                    if (k + 1 - v1 >= w1 || k + 1 - v0 <= w0) continue; // this repeat misses the polygon
                    List<double[]> tile = poly;
                    for (int i = 0; i < corners && tile.size() >= 3; i++) { // clip to each edge of the figure
                        double au = sh[2 * i], av = sh[2 * i + 1], bu = sh[2 * ((i + 1) % corners)], bv = sh[2 * ((i + 1) % corners) + 1];
                        double a = bv - av;
                        double b = -(bu - au); // inside = left of the directed edge
                        double cc = a * au + b * av;
                        // The edge line a*u + b*v <= cc is rewritten in x and z by substituting u
                        // from pu and v = k + 1 - w from pw.
                        tile = clip(tile, a * pu[1] - b * pw[1], a * pu[2] - b * pw[2], cc - a * pu[0] - b * (k + 1) + b * pw[0]);
                    }
                    if (tile.size() < 3) continue;
                    List<double[]> v = new ArrayList<>(tile.size());
                    for (double[] p : tile) {
                        double u = pu[0] + pu[1] * p[0] + pu[2] * p[1];
                        double w = pw[0] + pw[1] * p[0] + pw[2] * p[1];
                        // Same vertex layout as the tiled marks, so figure UVs match the sprite in
                        // each repeat.
                        v.add(new double[] {p[0], s.height(p[0], p[1]) + raise.at(p[0], p[1]) + lift, p[1], u, k + 1 - w});
                    }
                    emit(out, v, n, face);
                }
        }

        /**
         * Clips a polygon of x, z points to the half-plane a*x + b*z <= c, one edge at a time.
         */
        private static List<double[]> clip(List<double[]> poly, double a, double b, double c) {
            List<double[]> out = new ArrayList<>();
            for (int i = 0; i < poly.size(); i++) {
                double[] p = poly.get(i);
                double[] q = poly.get((i + 1) % poly.size());
                double fp = a * p[0] + b * p[1] - c, fq = a * q[0] + b * q[1] - c;
                // Points on the line within 1e-9 count as inside, so touching polygons don't lose
                // vertices.
                if (fp <= 1.0e-9) out.add(p);
                if (fp < -1.0e-9 && fq > 1.0e-9 || fp > 1.0e-9 && fq < -1.0e-9) {
                    double t = fp / (fp - fq);
                    // Crossing points carry only x and z, so callers must clip before adding
                    // height and UV.
                    out.add(new double[] {p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t});
                }
            }
            return out;
        }

        /** Clips a polygon of x,y,z points to y <= value ({@code below}) or y >= value */
        private static List<double[]> clipY(List<double[]> poly, double value, boolean below) {
            // Same clipping as clip, but on y, and crossing points interpolate all three
            // coordinates.
            List<double[]> out = new ArrayList<>();
            for (int i = 0; i < poly.size(); i++) {
                double[] p = poly.get(i);
                double[] q = poly.get((i + 1) % poly.size());
                double fp = below ? p[1] - value : value - p[1];
                double fq = below ? q[1] - value : value - q[1];
                if (fp <= 1.0e-9) out.add(p);
                if (fp < -1.0e-9 && fq > 1.0e-9 || fp > 1.0e-9 && fq < -1.0e-9) {
                    double t = fp / (fp - fq);
                    out.add(new double[] {p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t, p[2] + (q[2] - p[2]) * t});
                }
            }
            return out;
        }

        /** Inserts a point wherever a segment crosses a whole unit of the frame coordinate it mostly
         * runs along. */
        private static List<double[]> splitFramed(RoadShape s, List<double[]> pts) {
            // Keeps the original points in order, adding the crossings between each pair and
            // finishing with the last point.
            List<double[]> out = new ArrayList<>();
            for (int k = 0; k + 1 < pts.size(); k++) {
                double[] p = pts.get(k), q = pts.get(k + 1);
                double[] a = s.frame(p[0], p[1]), b = s.frame(q[0], q[1]);
                int axis = Math.abs(b[1] - a[1]) >= Math.abs(b[0] - a[0]) ? 1 : 0;
                out.add(p);
                double fa = a[axis], fb = b[axis];
                List<Double> at = new ArrayList<>();
                // Whole values strictly between the ends: from 0.4 to 2.7 this gives 1 and 2.
                for (double w = Math.floor(Math.min(fa, fb)) + 1; w < Math.max(fa, fb) - 1.0e-6; w += 1) {
                    double t = (w - fa) / (fb - fa);
                    // Crossings within 1e-6 of an end are dropped so no near-duplicate points
                    // appear.
                    if (t > 1.0e-6 && t < 1 - 1.0e-6) at.add(t);
                }
                // When the coordinate falls along the segment, whole values are visited in
                // decreasing t, so sorting restores the order.
                at.sort(null); // increasing t along the segment
                for (double t : at) out.add(new double[] {p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t});
            }
            out.add(pts.get(pts.size() - 1));
            return out;
        }

        /** Splits a polygon into the unit cells of the (pu, pv) frame, at most 8 by 8; each cell's
         * polygon gets the cell centre appended as its last point */
        private static List<List<double[]>> tiles(List<double[]> poly, double[] pu, double[] pv) {
            // The polygon's range in both frame coordinates decides which cells can hold part of
            // it.
            double u0 = Double.POSITIVE_INFINITY, u1 = Double.NEGATIVE_INFINITY;
            double v0 = Double.POSITIVE_INFINITY, v1 = Double.NEGATIVE_INFINITY;
            for (double[] p : poly) {
                double u = pu[0] + pu[1] * p[0] + pu[2] * p[1];
                double v = pv[0] + pv[1] * p[0] + pv[2] * p[1];
                u0 = Math.min(u0, u); u1 = Math.max(u1, u);
                v0 = Math.min(v0, v); v1 = Math.max(v1, v);
            }
            List<List<double[]>> out = new ArrayList<>();
            // At most 8 cells per axis are made, starting from the lowest cell.
            for (double ku = Math.floor(u0); ku < u1 && ku < Math.floor(u0) + 8.0; ku += 1.0)
                for (double kv = Math.floor(v0); kv < v1 && kv < Math.floor(v0) + 8.0; kv += 1.0) {
                    List<double[]> t = clip(poly, pu[1], pu[2], ku + 1 - pu[0]);
                    t = clip(t, -pu[1], -pu[2], pu[0] - ku);
                    t = clip(t, pv[1], pv[2], kv + 1 - pv[0]);
                    t = clip(t, -pv[1], -pv[2], pv[0] - kv);
                    if (t.size() < 3) continue;
                    List<double[]> tile = new ArrayList<>(t);
                    tile.add(new double[] {ku + 0.5, kv + 0.5}); // cell centre, read back for the tile offset
                    out.add(tile);
                }
            return out;
        }

        /** Rejects frame planes that are non-finite or too steep; those fall back to plain mapping. */
        private static boolean sane(double[] plane) {
            // Any NaN or infinite coefficient rejects the plane.
            for (double v : plane) if (!Double.isFinite(v)) return false;
            // A frame changing by more than 4 units per block, summed over x and z, counts as too
            // steep.
            return Math.abs(plane[1]) + Math.abs(plane[2]) <= 4.0;
        }

        private static double[] norm(double x, double y, double z) {
            double l = Math.sqrt(x * x + y * y + z * z);
            // A zero-length vector yields straight up instead of dividing by zero.
            return l < 1.0e-9 ? new double[] {0, 1, 0} : new double[] {x / l, y / l, z / l};
        }

        private static Face face(BakedModel model, BlockState material, Direction dir, int tintOffset) {
            // fixed seed so the chosen sprite is stable; unculled quads are picked by their facing
            RandomSource random = RandomSource.create(42);
            // Culled quads for the side are preferred; the first quad found decides sprite, tint
            // and shading.
            List<BakedQuad> quads = model.getQuads(material, dir, random, ModelData.EMPTY, null);
            if (quads.isEmpty())
                quads = model.getQuads(material, null, random, ModelData.EMPTY, null).stream()
                        .filter(q -> q.getDirection() == dir).toList();
            if (!quads.isEmpty()) {
                BakedQuad q = quads.get(0);
                // The block's own tintindex plus the band offset: grass with tintindex 0 as ground
                // becomes 100.
                return new Face(q.getSprite(), q.getTintIndex() < 0 ? -1 : q.getTintIndex() + tintOffset, q.isShade());
            }
            // no quad for this side: the particle sprite, untinted
            return new Face(model.getParticleIcon(ModelData.EMPTY), -1, true);
        }

        /**
         * Splits a polygon into a fan from its first point; each triangle becomes one quad.
         */
        private static void emit(List<BakedQuad> out, List<double[]> poly, double[] n, Face f) {
            // fan triangulation, each triangle wound to face along n
            for (int i = 1; i + 1 < poly.size(); i++) {
                double[] a = poly.get(0);
                double[] b = poly.get(i);
                double[] c = poly.get(i + 1);
                double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
                double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
                double cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
                double area = Math.sqrt(cx * cx + cy * cy + cz * cz);
                if (area < 1.0e-9) continue; // degenerate triangle
                // When the triangle's cross product points against n, swapping two corners turns
                // it to face n.
                boolean flip = cx * n[0] + cy * n[1] + cz * n[2] < 0;
                // The last corner is repeated so a triangle fits the four vertices of a quad.
                double[][] v = flip ? new double[][] {a, c, b, b} : new double[][] {a, b, c, c};
                out.add(quad(v, n, f));
            }
        }

        /** Packs four vertices: position, white colour, UV within the face sprite, no lightmap and the
         * packed normal. */
        private static BakedQuad quad(double[][] v, double[] n, Face f) {
            // 8 ints per vertex, 4 vertices: position, colour, u, v, lightmap, normal.
            int[] data = new int[32];
            // Each normal component is scaled to a signed byte: 1.0 becomes 127 and -1.0 becomes
            // -127, stored as 0x81.
            int nx = (byte) (int) (n[0] * 127) & 0xFF;
            int ny = (byte) (int) (n[1] * 127) & 0xFF;
            int nz = (byte) (int) (n[2] * 127) & 0xFF;
            int packed = nx | ny << 8 | nz << 16;
            TextureAtlasSprite s = f.sprite();
            for (int i = 0; i < 4; i++) {
                int o = i * 8;
                data[o] = Float.floatToRawIntBits((float) v[i][0]);
                data[o + 1] = Float.floatToRawIntBits((float) v[i][1]);
                data[o + 2] = Float.floatToRawIntBits((float) v[i][2]);
                // White vertex colour, so only the tint and the lighting change the sprite's
                // colour.
                data[o + 3] = 0xFFFFFFFF;
                // UV is clamped to 0 to 1 before getU and getV map it into the sprite's atlas
                // region.
                data[o + 4] = Float.floatToRawIntBits(s.getU((float) (clamp01(v[i][3]))));
                data[o + 5] = Float.floatToRawIntBits(s.getV((float) (clamp01(v[i][4]))));
                data[o + 6] = 0; // lightmap slot: world lighting is the renderer's job
                data[o + 7] = packed;
            }
            // The quad's direction is the nearest axis to its normal; a gentle slope still counts
            // as UP.
            return new BakedQuad(data, f.tint(), Direction.getNearest((float) n[0], (float) n[1], (float) n[2]), s, f.shade());
        }

        private static double clamp01(double x) {
            // Keeps texture coordinates from leaving the sprite when plain mapping reads values
            // outside 0 to 1.
            return Math.max(0.0, Math.min(1.0, x));
        }
    }
}
