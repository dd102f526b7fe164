/*
 * Keeps everything a road tile draws and collides with: a base shape and material, up to eight
 * stacked layers, optional ground beside a cut shape, scenery details, clutter copies and
 * markings. Every mutator ends in changed(), which bumps the shared RoadEven.CHANGES counter,
 * drops the cached parts and collision shapes, marks the entity for saving and, on the server,
 * sends a block update so clients receive the saved tag. On the client that tag goes through
 * loadAdditional, which rebuilds the state and asks this tile and road tiles within two blocks to
 * refresh their model data. getModelData hands the baked model a Data snapshot plus a Lift,
 * computed on the client by sampling the corner heights of neighbouring tiles through heightAt.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.registry.VetturaBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * The stored form of a road tile: its shape and material, further layers stacked over it,
 * optional ground under a cut, scenery details, clutter copies and markings.
 */
public final class RoadShapeBlockEntity extends BlockEntity {
    /** A layer: a patch shape with the material drawn on it. */
    public record Layer(RoadShape shape, BlockState material) {}

    /** One drawn piece of the stack, with the index of the layer it came from. */
    public record Part(RoadShape shape, BlockState material, int layer) {}

    /**
     * A clutter block standing on the tile. The offset is measured from the block, clamped to
     * [-1, 1] on load.
     */
    public record Copy(BlockState state, float x, float y, float z) {}

    /** Everything the baked model reads off the block entity, as model data. */
    public record Data(RoadShape shape, BlockState material, List<Layer> more,
                       @Nullable BlockState ground, List<Layer> details,
                       List<Copy> copies, List<RoadMark> marks) {
        /** @return the ground state, or null when there is none */
        public @Nullable BlockState ground() { return ground; }
    }

    /**
     * Model data key under which getModelData publishes the Data snapshot.
     */
    public static final ModelProperty<Data> DATA = new ModelProperty<>();

    /**
     * Four per-corner lifts for one tile. The field is split along the x = z diagonal and
     * interpolated linearly over each half.
     */
    public record Lift(float c0, float c1, float c2, float c3) {
        /**
         * All-zero lift; lift() returns this same instance when no corner moves, and even()
         * returns it for fine tiles or when there is no level.
         */
        public static final Lift NONE = new Lift(0, 0, 0, 0);

        /**
         * Exact comparison with zero, so a corner lifted by even a tiny amount counts as a lift.
         */
        public boolean none() { return c0 == 0 && c1 == 0 && c2 == 0 && c3 == 0; }

        /** The lift in block units at (x,z) within the tile, each in [0,1]. */
        public double at(double x, double z) {
            // Each half is a plane through three corners: on the x >= z half, (0,0) gives c0,
            // (1,0) gives c1 and (1,1) gives c2; on the other half, (0,1) gives c3 and (1,1) gives
            // c2, and along the diagonal both reduce to c0 + (c2 - c0) * x, so the halves meet
            // without a step.
            return x >= z ? c0 + (c1 - c0) * x + (c2 - c1) * z
                    : c0 + (c2 - c3) * x + (c3 - c0) * z;
        }

        /** The field's along-x and along-z slopes at (x,z). */
        public double[] slope(double x, double z) {
            // These are the x and z coefficients of the plane at() uses on the same half, so they
            // are constant within each triangle; corners (0, 0.05, 0.05, 0) give {0.05, 0} on both
            // halves.
            return x >= z ? new double[]{c1 - c0, c2 - c1} : new double[]{c2 - c3, c3 - c0};
        }
    }

    /** The lift field for the baked model, or {@link Lift#NONE} where nothing is fitted. */
    public static final ModelProperty<Lift> LIFT = new ModelProperty<>();

    /** No corner may be lifted by more than one pixel either way. */
    private static final double LIFT_MOST = 4.0 / 64.0;

    /** The corners: 0 is -x,-z, 1 is +x,-z, 2 is +x,+z, 3 is -x,+z. */
    private static final int[][] CORNER = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    /** The most layers one tile keeps; further layers are dropped. */
    public static final int LAYERS = 8;

    public static final int ROAD_LAYERS = 4;

    /** Tolerance used when subtracting shapes from one another. */
    private static final double SLIVER = 0.002;

    /**
     * Defaults until set(...) or loadAdditional replaces them; loadAdditional also falls back to
     * stone when the saved material is air.
     */
    private RoadShape shape = RoadShape.FLAT_FULL;
    private BlockState material = Blocks.STONE.defaultBlockState();
    /** The layers above the first, bottom to top. */
    private List<Layer> more = List.of();
    /** Set by explicit placement: such a tile bakes without an even fit. */
    private boolean fine;

    /** The cached corner fit and the change count it was made at. */
    private @Nullable Lift even;
    /**
     * The RoadEven.CHANGES value when even was computed; a different current value makes even()
     * recompute.
     */
    private int evenOf;

    /** The ground state under a cut shape, or null. */
    private @Nullable BlockState ground;

    /** Scenery slabs: kerbs, barriers and the like. */
    private List<Layer> details = List.of();

    /** Clutter riding on the surface. */
    private List<Copy> copies = List.of();

    /** Markings laid on the surface. */
    private List<RoadMark> marks = List.of();

    /** The most clutter copies one tile carries. */
    public static final int MAX_COPIES = 4;

    /** Cached combined collision, cleared on every change. */
    private @Nullable VoxelShape collision;

    /** Cached parts of the stack, cleared on every change. */
    private @Nullable List<Part> parts;

    /** The most scenery slabs one tile may carry. */
    public static final int MAX_DETAILS = 24;

    /** Cached collision of the details, cleared on every change. */
    private @Nullable VoxelShape detailCollision;

    public RoadShapeBlockEntity(BlockPos pos, BlockState state) {
        super(VetturaBlocks.ROAD_SHAPE_ENTITY.get(), pos, state);
    }

    public RoadShape shape() { return shape; }

    public BlockState material() { return material; }

    /** The layers above the first, bottom to top. */
    public List<Layer> more() { return more; }

    /** Every drawn layer, bottom to top. */
    public List<Layer> layers() {
        // Built fresh on each call, so changing the returned list leaves the tile alone; element 0
        // is the base shape and material.
        List<Layer> out = new ArrayList<>(1 + more.size());
        out.add(new Layer(shape, material));
        out.addAll(more);
        return out;
    }

    /** The ground state under a cut shape. */
    public @Nullable BlockState ground() { return ground; }

    /**
     * Single-layer placement without ground; everything else is reset as in the three-argument
     * form.
     */
    public void set(RoadShape shape, BlockState material) { set(shape, material, null); }

    public void set(RoadShape shape, BlockState material, @Nullable BlockState ground) {
        this.shape = shape;
        this.material = material;
        // Explicit placement marks the tile fine, so even() returns Lift.NONE for it from now on,
        // and the flag is saved.
        fine = true;
        more = List.of();
        // A ground state is kept only for cut shapes; for any other shape the argument is
        // discarded.
        this.ground = shape.cut ? ground : null;
        this.details = List.of();
        this.copies = List.of();
        this.marks = List.of();
        changed();
    }

    /** Several layers and scenery at once; extra layers and details beyond the caps are dropped. */
    public void set(List<Layer> layers, @Nullable BlockState ground, List<Layer> details) {
        // layers must not be empty: element 0 becomes the base and elements 1 to 7 become more, so
        // at most eight layers in all, and further entries are ignored.
        Layer first = layers.get(0);
        this.shape = first.shape();
        this.material = first.material();
        this.fine = true;
        this.more = List.copyOf(layers.subList(1, Math.min(layers.size(), LAYERS)));
        this.ground = shape.cut ? ground : null;
        // Details are capped at MAX_DETAILS; copies and marks are cleared, as in the single-layer
        // set.
        this.details = List.copyOf(details.subList(0, Math.min(details.size(), MAX_DETAILS)));
        this.copies = List.of();
        this.marks = List.of();
        changed();
    }

    /** The clutter blocks riding on the surface. */
    public List<Copy> copies() { return copies; }

    /** The markings laid on the surface. */
    public List<RoadMark> marks() { return marks; }

    /** Replace the markings, keeping at most eight. An identical set changes nothing. */
    public void setMarks(List<RoadMark> marks) {
        // The cap of eight is the same one loadAdditional applies; the equality test skips
        // changed(), which would otherwise bump the global counter and make every tile's cached
        // even fit recompute.
        List<RoadMark> n = List.copyOf(marks.subList(0, Math.min(marks.size(), 8)));
        if (n.equals(this.marks)) return;
        this.marks = n;
        changed();
    }

    /**
     * Carry a clutter copy on this tile. Returns false once the tile is full. On the server the
     * block's light level is set to the brightest carried copy.
     */
    public boolean addCopy(Copy c) {
        // On a full tile nothing is added and no update is sent.
        if (copies.size() >= MAX_COPIES) return false;
        List<Copy> n = new ArrayList<>(copies);
        n.add(c);
        // The list is replaced before the light scan so that the new copy's emission is counted.
        copies = List.copyOf(n);
        if (level != null && !level.isClientSide) {
            int light = 0;
            // Light becomes the brightest emission among the carried copies; copies emitting 0 and
            // 14 set LIGHT to 14.
            for (Copy k : copies) light = Math.max(light, k.state().getLightEmission());
            BlockState s = getBlockState();
            // The block state is rewritten only when the property exists and differs, so an
            // unchanged light causes no world update.
            if (s.hasProperty(RoadShapeBlock.LIGHT) && s.getValue(RoadShapeBlock.LIGHT) != light)
                level.setBlock(worldPosition, s.setValue(RoadShapeBlock.LIGHT, light), Block.UPDATE_ALL);
        }
        // changed() runs on both sides, but only the server sends the block update.
        changed();
        return true;
    }

    /** Make this a pure-scenery tile: an empty surface carrying the given details. */
    public void setDetails(List<Layer> details) {
        // The surface material is the last non-air detail material, or stone.
        Layer look = null;
        // Details of stone, air and glass give glass; details that are all air give the stone
        // fallback, and the tile is then set with a single EMPTY layer and no ground.
        for (Layer d : details) if (!d.material().isAir()) look = d;
        set(List.of(new Layer(RoadShape.EMPTY, look != null ? look.material() : Blocks.STONE.defaultBlockState())),
                null, details);
    }

    /** The scenery slabs. */
    public List<Layer> details() { return details; }

    /** The parts of the given shape the tile's layers do not already cover. */
    public List<RoadShape> uncovered(RoadShape s) { return outside(List.of(s), layers()); }

    /**
     * Stack a further layer over the ones already drawn.
     *
     * @return whether it was added; false when the tile is full or the shape is already covered
     */
    public boolean add(RoadShape s, BlockState m) {
        // more.size() + 1 is the current layer count including the base, so a tile with eight
        // layers takes no more; a shape whose every piece already lies under earlier layers is
        // also refused, so hidden layers are never stored.
        if (more.size() + 1 >= LAYERS || uncovered(s).isEmpty()) return false;
        List<Layer> n = new ArrayList<>(more);
        n.add(new Layer(s, m));
        more = List.copyOf(n);
        changed();
        return true;
    }

    /**
     * Fold new layers and scenery onto this tile. Layers already covered are skipped, and both
     * lists stop at their caps.
     */
    public void join(List<Layer> layers, List<Layer> details) {
        // Starts from the whole current stack, base included, so each incoming layer is tested
        // against everything already drawn and against layers accepted earlier in this loop.
        List<Layer> all = new ArrayList<>(layers());
        for (Layer l : layers) {
            // Stops at eight layers in total; the remaining incoming layers are dropped.
            if (all.size() >= LAYERS) break;
            if (!outside(List.of(l.shape()), all).isEmpty()) all.add(l);
        }
        // Element 0 is the unchanged base, so only the rest becomes more; ground, fine, copies and
        // marks stay as they were.
        this.more = List.copyOf(all.subList(1, all.size()));
        List<Layer> d = new ArrayList<>(this.details);
        // Details are appended without a coverage test, only until MAX_DETAILS.
        for (Layer l : details) if (d.size() < MAX_DETAILS) d.add(l);
        this.details = List.copyOf(d);
        changed();
    }

    /** The even fit from {@link RoadEven}, recomputed when the change count moved; none for fine tiles. */
    public Lift even() {
        // Fine tiles skip fitting entirely, and without a level there is nothing to sample.
        if (fine || level == null) return Lift.NONE;
        int now = RoadEven.CHANGES.get();
        // CHANGES is shared by all tiles, so any change anywhere, including a load or a removal,
        // makes every cached fit stale, and the next call here recomputes it.
        if (even == null || evenOf != now) {
            even = RoadEven.of(level, worldPosition, shape);
            evenOf = now;
        }
        return even;
    }

    /** The tile's shapes changed: caches are dropped and clients told. */
    private void changed() {
        // Bumped first so that neighbours' even fits which read this tile's old shape get
        // recomputed.
        RoadEven.CHANGES.incrementAndGet();
        collision = null;
        detailCollision = null;
        parts = null;
        // Marks the entity as needing to be saved.
        setChanged();
        if (level != null && !level.isClientSide) {
            // On the server this queues the packet from getUpdatePacket, which carries
            // getUpdateTag's data to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Every part of the block: {@code layer} 0 is the first layer, then 1-based up the stack. */
    public List<Part> parts() {
        // Cached until the next changed() or load clears it.
        if (parts == null) parts = parts(shape, material, more);
        return parts;
    }

    /** The parts of a stack: the first layer whole, each further layer minus what lies before it. */
    public static List<Part> parts(RoadShape shape, BlockState material, List<Layer> more) {
        List<Part> out = new ArrayList<>();
        // The base is always part 0 and always whole, even where later layers overlap it.
        out.add(new Part(shape, material, 0));
        List<Layer> before = new ArrayList<>();
        before.add(new Layer(shape, material));
        for (int i = 0; i < more.size(); i++) {
            Layer l = more.get(i);
            // Each further layer keeps only its pieces outside all the layers below it, so a fully
            // covered layer adds no part, and one layer may add several parts that share the index
            // i + 1.
            for (RoadShape p : outside(List.of(l.shape()), before)) out.add(new Part(p, l.material(), i + 1));
            before.add(l);
        }
        return out;
    }

    /** The ground pieces beside a cut shape, minus every further layer; none when the shape is not cut. */
    public static List<RoadShape> groundParts(RoadShape shape, List<Layer> more) {
        // Only cut shapes have ground; the base shape itself is not subtracted, only the layers in
        // more.
        if (!shape.cut) return List.of();
        List<RoadShape> out = new ArrayList<>(shape.besides());
        for (Layer l : more) {
            List<RoadShape> next = new ArrayList<>();
            // Every piece is cut by this layer and may split into several pieces or vanish.
            for (RoadShape p : out) next.addAll(p.outside(l.shape(), SLIVER));
            out = next;
        }
        return out;
    }

    /** {@link #groundParts(RoadShape, List)} over this block's own stack. */
    public List<RoadShape> groundParts() { return groundParts(shape, more); }

    /** {@code top} followed by the old layers it does not fully cover, up to the layer cap. */
    public static List<Layer> over(List<Layer> top, List<Layer> old) {
        // top takes precedence: its layers come first, capped at eight, and an old layer follows
        // only if some piece of it shows outside everything already in out, so the result can be
        // shorter than top and old together.
        List<Layer> out = new ArrayList<>(top.subList(0, Math.min(top.size(), LAYERS)));
        for (Layer l : old) {
            if (out.size() >= LAYERS) break;
            if (!outside(List.of(l.shape()), out).isEmpty()) out.add(l);
        }
        return out;
    }

    /** Subtract a whole stack layer by layer from the pieces. */
    private static List<RoadShape> outside(List<RoadShape> pieces, List<Layer> layers) {
        // With an empty layers list the caller's own pieces list is returned unchanged.
        List<RoadShape> out = pieces;
        for (Layer l : layers) {
            List<RoadShape> next = new ArrayList<>();
            // Each piece is replaced by what RoadShape.outside leaves of it beyond this layer,
            // using the SLIVER tolerance.
            for (RoadShape p : out) next.addAll(p.outside(l.shape(), SLIVER));
            out = next;
            // Once nothing is left, later layers cannot uncover anything, so the loop stops early.
            if (out.isEmpty()) break;
        }
        return out;
    }

    /** Which layer - if any - keeps the point. */
    public @Nullable Layer at(double x, double z) {
        // Searched from the bottom: where layers overlap, the lowest layer holding the point is
        // returned, not the topmost.
        if (shape.keeps(x, z)) return new Layer(shape, material);
        for (Layer l : more) if (l.shape().keeps(x, z)) return l;
        return null;
    }

    /** The block's whole collision: parts, ground, details and copies. */
    public VoxelShape collision() {
        // Built lazily and cached until changed() or a load clears it.
        if (collision == null) {
            VoxelShape c = Shapes.empty();
            for (Part p : parts()) c = Shapes.or(c, RoadShapeBlock.collision(p.shape()));
            if (ground != null) {
                // Ground pieces collide only while a ground state is set; a cut shape without
                // ground adds none.
                for (RoadShape b : groundParts()) c = Shapes.or(c, RoadShapeBlock.collision(b));
            }
            // Reuses the separately cached detail collision.
            c = Shapes.or(c, detailCollision());
            // A copy's own collision shape, taken at the origin with no world around it, is
            // shifted by its offset so that it stands where the copy is drawn.
            for (Copy k : copies) c = Shapes.or(c, k.state().getCollisionShape(EmptyBlockGetter.INSTANCE,
                    BlockPos.ZERO).move(k.x(), k.y(), k.z()));
            collision = c;
        }
        return collision;
    }

    /** The scenery's collision. */
    public VoxelShape detailCollision() {
        // Cached apart from collision() so the scenery can be asked for alone; the same changes
        // clear it.
        if (detailCollision == null) {
            VoxelShape c = Shapes.empty();
            for (Layer d : details) c = Shapes.or(c, RoadShapeBlock.detailCollision(d.shape()));
            detailCollision = c;
        }
        return detailCollision;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Shape", shape.save());
        tag.put("Material", NbtUtils.writeBlockState(material));
        // Fine is written only when set; reading an absent boolean gives false.
        if (fine) tag.putBoolean("Fine", true);
        if (ground != null) tag.put("Ground", NbtUtils.writeBlockState(ground));
        // Empty lists are left out; getList on a missing key gives an empty list, so they load
        // back as empty.
        if (!more.isEmpty()) {
            ListTag list = new ListTag();
            for (Layer l : more) {
                CompoundTag t = new CompoundTag();
                t.put("Shape", l.shape().save());
                t.put("Material", NbtUtils.writeBlockState(l.material()));
                list.add(t);
            }
            tag.put("More", list);
        }
        if (!details.isEmpty()) {
            ListTag list = new ListTag();
            for (Layer l : details) {
                CompoundTag t = new CompoundTag();
                t.put("Shape", l.shape().save());
                t.put("Material", NbtUtils.writeBlockState(l.material()));
                list.add(t);
            }
            tag.put("Details", list);
        }
        if (!copies.isEmpty()) {
            ListTag list = new ListTag();
            for (Copy k : copies) {
                CompoundTag t = new CompoundTag();
                t.put("State", NbtUtils.writeBlockState(k.state()));
                t.putFloat("X", k.x()); t.putFloat("Y", k.y()); t.putFloat("Z", k.z());
                list.add(t);
            }
            tag.put("Copies", list);
        }
        if (!marks.isEmpty()) {
            ListTag list = new ListTag();
            // Each mark saves itself; on load, marks whose RoadMark.load returns null are skipped.
            for (RoadMark k : marks) list.add(k.save());
            tag.put("Marks", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Block states are resolved through the block registry lookup, which throws if that
        // registry is absent.
        HolderLookup.RegistryLookup<Block> blocks = registries.lookupOrThrow(Registries.BLOCK);
        // The shape must be read first, because whether ground is kept depends on shape.cut.
        shape = RoadShape.load(tag.getCompound("Shape"));
        // An air material falls back to stone.
        BlockState m = NbtUtils.readBlockState(blocks, tag.getCompound("Material"));
        material = m.isAir() ? Blocks.STONE.defaultBlockState() : m;
        // Ground is read only when the key is present and the shape is cut.
        ground = tag.contains("Ground") && shape.cut
                ? NbtUtils.readBlockState(blocks, tag.getCompound("Ground")) : null;
        if (ground != null && ground.isAir()) ground = null; // air ground means no ground
        List<Layer> n = new ArrayList<>();
        ListTag list = tag.getList("More", Tag.TAG_COMPOUND);
        // Stops at seven extra layers, so with the base there are at most eight, as in set and
        // add.
        for (int i = 0; i < list.size() && n.size() + 1 < LAYERS; i++) {
            CompoundTag t = list.getCompound(i);
            BlockState lm = NbtUtils.readBlockState(blocks, t.getCompound("Material"));
            // An air layer material takes the base material just read, which is why material is
            // loaded above.
            n.add(new Layer(RoadShape.load(t.getCompound("Shape")), lm.isAir() ? material : lm));
        }
        more = List.copyOf(n);
        List<Layer> d = new ArrayList<>();
        ListTag dl = tag.getList("Details", Tag.TAG_COMPOUND);
        // Detail materials are kept as read, air included, unlike layer materials.
        for (int i = 0; i < dl.size() && d.size() < MAX_DETAILS; i++) {
            CompoundTag t = dl.getCompound(i);
            d.add(new Layer(RoadShape.load(t.getCompound("Shape")),
                    NbtUtils.readBlockState(blocks, t.getCompound("Material"))));
        }
        details = List.copyOf(d);
        List<Copy> cs = new ArrayList<>();
        ListTag cl = tag.getList("Copies", Tag.TAG_COMPOUND);
        for (int i = 0; i < cl.size() && cs.size() < MAX_COPIES; i++) {
            CompoundTag t = cl.getCompound(i);
            // Air copies and copies with a block entity are dropped.
            BlockState s = NbtUtils.readBlockState(blocks, t.getCompound("State"));
            if (s.isAir() || s.hasBlockEntity()) continue;
            // Offsets are clamped to [-1, 1]: a saved X of 1.7 loads as 1.
            cs.add(new Copy(s, Math.max(-1f, Math.min(1f, t.getFloat("X"))),
                    Math.max(-1f, Math.min(1f, t.getFloat("Y"))), Math.max(-1f, Math.min(1f, t.getFloat("Z")))));
        }
        copies = List.copyOf(cs);
        List<RoadMark> ms = new ArrayList<>();
        ListTag ml = tag.getList("Marks", Tag.TAG_COMPOUND);
        // At most eight marks, the same cap that setMarks keeps.
        for (int i = 0; i < ml.size() && ms.size() < 8; i++) {
            RoadMark k = RoadMark.load(ml.getCompound(i));
            if (k != null) ms.add(k);
        }
        marks = List.copyOf(ms);
        // An absent Fine reads as false, so the tile gets even fits again.
        this.fine = tag.getBoolean("Fine");
        // Loading does not go through changed(): the same caches are dropped here by hand, and
        // nothing is resent or marked for saving.
        RoadEven.CHANGES.incrementAndGet(); // cached fits have read the previous shape
        collision = null;
        detailCollision = null;
        parts = null;
        // On the client, where packets arrive through onDataPacket, the model and the nearby tiles
        // are refreshed.
        if (level != null && level.isClientSide) {
            // Refresh this block's model and the neighbours whose fit depends on it.
            requestModelDataUpdate();
            // UPDATE_IMMEDIATE asks the client to redraw this block's section at once.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
            touchAround();
        }
    }

    @Override
    public void setRemoved() {
        // Neighbours' cached fits may have read this tile.
        super.setRemoved();
        // Bumped after removal so that any fit which sampled this tile is recomputed.
        RoadEven.CHANGES.incrementAndGet();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A tile newly loaded on the client can change its neighbours' fits, so they are told.
        if (level != null && level.isClientSide) touchAround();
    }

    /**
     * Ask every road tile within two blocks for a model data update; tiles in another chunk
     * section also get a block update so their section is redrawn.
     */
    private void touchAround() {
        // Shifting by 4 gives chunk section coordinates, 16 blocks each.
        int sx = worldPosition.getX() >> 4, sy = worldPosition.getY() >> 4, sz = worldPosition.getZ() >> 4;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // A 5 by 5 by 5 cube, 124 positions once the centre is skipped.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -2; dy <= 2; dy++) {
            if (dx == 0 && dy == 0 && dz == 0) continue;
            p.setWithOffset(worldPosition, dx, dy, dz);
            if (!(level.getBlockEntity(p) instanceof RoadShapeBlockEntity r)) continue;
            r.requestModelDataUpdate();
            // Only positions in a different section get a block update; neighbours in the same
            // section get just the model data request.
            if ((p.getX() >> 4) != sx || (p.getY() >> 4) != sy || (p.getZ() >> 4) != sz)
                level.sendBlockUpdated(p.immutable(), r.getBlockState(), r.getBlockState(), Block.UPDATE_IMMEDIATE);
        }
    }

    /** Whether the tile may be lifted: a single drivable, non-empty layer. */
    private boolean smoothable() { return more.isEmpty() && shape != RoadShape.EMPTY && shape.drivable(); }

    /**
     * The height of the road corners meeting at grid point (gx,gz), searched in the four cells
     * around it from two blocks below {@code near} up to its block, ignoring corners more than a
     * block away from {@code near}. Returns the corner height nearest {@code near}, or {@code NaN}
     * when there is none.
     *
     * @param strict when set, returns positive infinity if any counted tile is not smoothable or
     *               the counted corners spread by more than 0.07
     */
    private static double heightAt(Level level, int gx, int gz, double near,
                                   boolean strict) {
        // best stays NaN when no corner is counted.
        double best = Double.NaN;
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        // Only blocks from two below up to the one containing near are searched; tiles above are
        // not.
        int y0 = Mth.floor(near);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The four cells sharing grid point (gx, gz) are those with cx in gx-1..gx and cz in
        // gz-1..gz.
        for (int cx = gx - 1; cx <= gx; cx++) for (int cz = gz - 1; cz <= gz; cz++) {
            for (int y = y0 - 2; y <= y0; y++) {
                if (!(level.getBlockEntity(p.set(cx, y, cz)) instanceof RoadShapeBlockEntity r)
                        || r.shape == RoadShape.EMPTY) continue;
                int dx = gx - cx, dz = gz - cz;
                // The cell's corner that touches (gx,gz).
                double v = y + r.shape.corner(dx == 0 ? (dz == 0 ? 0 : 3) : (dz == 0 ? 1 : 2)) / 256.0;
                if (Math.abs(v - near) > 1) continue; // another floor entirely
                // In strict mode a single stacked or undrivable tile within reach rules the point
                // out.
                if (strict && !r.smoothable()) return Double.POSITIVE_INFINITY;
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
                // On a tie the first corner found is kept.
                if (Double.isNaN(best) || Math.abs(v - near) < Math.abs(best - near)) best = v;
            }
        }
        // Corners that do not meet flush: no lift at this point.
        if (strict && hi - lo > 0.07) return Double.POSITIVE_INFINITY;
        // Non-strict callers get the nearest corner even when corners disagree: corners at 10.0
        // and 10.05 with near 10.04 give 10.05.
        return best;
    }

    /** The four corners' lifts toward the neighbouring heights, on the client only. */
    private Lift lift() {
        // Lifts are computed only on the client and only for single-layer drivable tiles;
        // otherwise the result is always NONE.
        if (level == null || !level.isClientSide || !smoothable()) return Lift.NONE;
        float[] c = new float[4];
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            // The grid point of corner i is worldPosition plus that corner's CORNER offsets.
            int gx = worldPosition.getX() + CORNER[i][0], gz = worldPosition.getZ() + CORNER[i][1];
            // This tile's own corner height in blocks.
            double h = worldPosition.getY() + shape.corner(i) / 256.0;
            // Only corners where all meeting tiles sit flush are lifted.
            if (!(Math.abs(heightAt(level, gx, gz, h, true) - h) < 1e-6)) continue;
            // A corner is lifted only when the strict sample equals h within 1e-6, which infinity
            // and NaN both fail; the loose samples one block west, east, north and south give NaN
            // where no tile is there.
            double w = heightAt(level, gx - 1, gz, h, false);
            double e = heightAt(level, gx + 1, gz, h, false);
            double n = heightAt(level, gx, gz - 1, h, false);
            double s = heightAt(level, gx, gz + 1, h, false);
            // Mean neighbour height minus ours, halved, per axis.
            double along = (Double.isNaN(w) || Double.isNaN(e)) ? 0 : (w + e) / 4 - h / 2;
            double across = (Double.isNaN(n) || Double.isNaN(s)) ? 0 : (n + s) / 4 - h / 2;
            // along is half the gap between the mean of west and east and h, and it needs both
            // sides: w 10.0, e 10.1 and h 10.0 give 20.1 / 4 - 5 = 0.025, and with no north or
            // south tile across is 0, so c is 0.025, inside the LIFT_MOST clamp.
            c[i] = (float)Math.max(-LIFT_MOST, Math.min(LIFT_MOST, along + across));
            any |= c[i] != 0;
        }
        // Returns the shared NONE rather than a zero Lift when every corner stayed put.
        return any ? new Lift(c[0], c[1], c[2], c[3]) : Lift.NONE;
    }

    /**
     * The full state, without id and position, so that a client's first copy of the chunk carries
     * everything loadAdditional reads.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    /**
     * The packet carries getUpdateTag's data and is sent after the server-side update in
     * changed().
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        // Calls loadAdditional directly, which runs its client-side refresh; an empty tag is
        // ignored and the current state stays.
        if (!packet.getTag().isEmpty()) loadAdditional(packet.getTag(), registries);
    }

    @Override
    public ModelData getModelData() {
        Lift lift;
        try { lift = lift(); }
        catch (RuntimeException e) { lift = Lift.NONE; } // fall back to no lift if sampling fails
        // Data holds the entity's current lists; mutators always assign new immutable lists
        // instead of changing these, so a snapshot never changes under the model.
        return ModelData.builder().with(DATA, new Data(shape, material, more, ground, details, copies, marks))
                .with(LIFT, lift)
                .build();
    }
}
