/*
 * Keeps a saved record for each level of every road piece that was built, so pieces can be found
 * by block, linked into chains and taken down with the world put back as it was. add files a Piece
 * under a fresh id and points each touched block at it through the at map. at, chain, open and
 * latest read that index and the pieces map. remove restores blocks in reverse order, refunds
 * materials and hands shared blocks back to other records. Leg holds the arguments that rebuild a
 * piece's centre line, and meet decides which end faces touch. Every change calls setDirty, so the
 * data is written out through save and read back by load.
 */
package com.ixrebex.vettura.road;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unused","null","deprecation"})
public final class RoadPieces extends SavedData {

    // Key under which the level's data storage keeps this record; of looks it up by this name.
    private static final String NAME = "vettura_road_pieces";

    /** 一マスの記録。撤去時の書き戻しに使う。 */
    public record Spot(BlockState before, @Nullable CompoundTag entity,
                       BlockState placed, @Nullable Item cost) {}

    /**
     * 一區間の施工記録。
     *
     * @param leg 区間の見出し。null ならその区間の形は組み直せない。
     */
    public record Piece(long id, UUID owner, Map<BlockPos, Spot> spots,
                        List<BlockPos> cells, List<RoadSurvey.End> ends,
                        @Nullable Leg leg) {}

    /**
     * 一本の区間を作った「見出し」。決定論レシピへ渡す引数そのもの。
     *
     * @param pullFrom 始点の踏ん張り
     * @param pullTo   終点の踏ん張り
     */
    public record Leg(RoadSurvey.End from, RoadSurvey.End to, double offset, int extra,
                      boolean templated, double pullFrom, double pullTo,
                      /** 両端の勾配 rise/run（0＝水平） */
                      double gradeFrom, double gradeTo) {

        /**
         * Constructors chain down to the full form: the 4-argument one sets templated false, the
         * 5-argument one sets both pulls to 1.0, and this one sets both grades to 0.0, the same
         * defaults that save omits and load restores.
         */
        public Leg(RoadSurvey.End from, RoadSurvey.End to, double offset, int extra, boolean templated, double pullFrom, double pullTo) {
            this(from, to, offset, extra, templated, pullFrom, pullTo, 0.0, 0.0);
        }

        public Leg(RoadSurvey.End from, RoadSurvey.End to, double offset, int extra) {
            this(from, to, offset, extra, false);
        }

        public Leg(RoadSurvey.End from, RoadSurvey.End to, double offset, int extra, boolean templated) {
            this(from, to, offset, extra, templated, 1.0, 1.0);
        }

        /** 区間の中心線を組み直す */
        public RoadPlan plan() { return RoadPlan.bend(from, to, offset, extra, pullFrom, pullTo, gradeFrom, gradeTo); }

        /** 端の幅（無ければ反対側の幅、それも無ければ 4）に extra を足した幅。 */
        public int startWidth() {
            // Example: from width 0, to width 6, extra 2 gives 6 + 2 = 8; with both widths 0 it
            // gives 4 + 2 = 6.
            return (from.width() > 0 ? from.width() : to.width() > 0 ? to.width() : 4) + extra;
        }

        public int endWidth() {
            // When to has no width the end takes the start's base width, so from width 5, to width
            // 0, extra 2 gives (7 - 2) + 2 = 7, the same as startWidth.
            return (to.width() > 0 ? to.width() : startWidth() - extra) + extra;
        }

        /** 端点を進行方向の左右へ offset だけずらし、幅を付け替える。 */
        private RoadSurvey.End moved(RoadSurvey.End e, double wx, double wz, int width) {
            double l = Math.hypot(wx, wz);
            // The unit vector (wz, -wx)/l is perpendicular to the direction; for a direction of
            // (0, 1) it is (1, 0), so the point moves offset blocks along x. A zero-length
            // direction gives no shift instead of a division by zero.
            double lx = l < 1e-9 ? 0 : wz / l, lz = l < 1e-9 ? 0 : -wx / l;
            return new RoadSurvey.End(e.x() + lx * offset, e.y(), e.z() + lz * offset,
                    e.dx(), e.dz(), width, e.material());
        }

        public RoadSurvey.End start() { return moved(from, from.dx(), from.dz(), startWidth()); }

        /**
         * The end face negates to's direction before the same sideways shift, and takes endWidth
         * instead of startWidth.
         */
        public RoadSurvey.End end() { return moved(to, -to.dx(), -to.dz(), endWidth()); }

        /** 端面へ勾配を付ける。区間の始端・終端に当たらない端面はそのまま。 */
        public RoadSurvey.End graded(RoadSurvey.End e) {
            RoadSurvey.End s = start(), t = end();
            // Matching is by position only, within 0.01 on each axis. The sign then follows the
            // direction: a face pointing the same way as the start (positive dot product) gets
            // +gradeFrom, and one pointing against it gets -gradeFrom. The end face uses the
            // opposite signs.
            if (near(e, s)) return e.graded(e.dx() * s.dx() + e.dz() * s.dz() > 0 ? gradeFrom : -gradeFrom);
            if (near(e, t)) return e.graded(e.dx() * t.dx() + e.dz() * t.dz() > 0 ? -gradeTo : gradeTo);
            return e;
        }

        private static boolean near(RoadSurvey.End a, RoadSurvey.End b) {
            return Math.abs(a.x() - b.x()) < 0.01 && Math.abs(a.y() - b.y()) < 0.01 && Math.abs(a.z() - b.z()) < 0.01;
        }

        /** 同じ両端のまま、中心を side 側へ more/2 寄せ、幅を more 分広げる */
        public Leg widened(int more, int side) {
            // Example: more 2 with side -1 shifts offset by -1.0 and raises extra by 2. An odd
            // more shifts by half a block, since the division is done in double.
            return new Leg(from, to, offset + side * more / 2.0, extra + more, templated, pullFrom, pullTo, gradeFrom, gradeTo);
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.put("From", from.save());
            t.put("To", to.save());
            t.putDouble("Offset", offset);
            t.putInt("Extra", extra);
            // Fields equal to their defaults are left out; load puts the same defaults back, so a
            // round trip gives an equal Leg.
            if (templated) t.putBoolean("Templated", true);
            if (pullFrom != 1.0) t.putDouble("PullFrom", pullFrom);
            if (pullTo != 1.0) t.putDouble("PullTo", pullTo);
            if (gradeFrom != 0.0) t.putDouble("GradeFrom", gradeFrom);
            if (gradeTo != 0.0) t.putDouble("GradeTo", gradeTo);
            return t;
        }

        public static Leg load(CompoundTag t) {
            // A missing Offset, Extra or grade reads back as 0 and a missing Templated as false,
            // which match the defaults; only the pulls need an explicit 1.0 fallback.
            return new Leg(RoadSurvey.End.load(t.getCompound("From")),
                    RoadSurvey.End.load(t.getCompound("To")),
                    t.getDouble("Offset"), t.getInt("Extra"),
                    t.getBoolean("Templated"),
                    t.contains("PullFrom") ? t.getDouble("PullFrom") : 1.0,
                    t.contains("PullTo") ? t.getDouble("PullTo") : 1.0,
                    t.getDouble("GradeFrom"), t.getDouble("GradeTo"));
        }
    }

    /** chain の一要素。reversed は最初の区間と向きが逆かどうか。 */
    public record Link(long id, Leg leg, boolean reversed, List<RoadSurvey.End> ends) {}

    // Insertion-ordered, so iteration follows the order in which pieces were added or loaded;
    // latest and the ownership hand-back in remove rely on that order.
    private final Map<Long, Piece> pieces = new LinkedHashMap<>();
    // Maps BlockPos.asLong to the id of the piece that last claimed the block. 0 means none, which
    // is why ids start at 1.
    private final Long2LongOpenHashMap at = new Long2LongOpenHashMap();   // pos -> pieceId
    // Only ever incremented, and saved, so ids are not reused after a piece is removed.
    private long nextId = 1L;

    /** chain が集める区間の上限。 */
    public static final int CHAIN_MAX = 32;

    // Loads the record on first use in a level or creates an empty one; the null data-fix type
    // means no upgrade step is applied on load.
    public static RoadPieces of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(RoadPieces::new, RoadPieces::load, null), NAME);
    }

    public long add(UUID owner, Map<BlockPos, Spot> spots, List<BlockPos> cells,
                    List<RoadSurvey.End> ends, @Nullable Leg leg) {
        long id = nextId++;
        // The ends are stored graded by the leg; a piece without a leg keeps an unmodifiable copy
        // of them.
        pieces.put(id, new Piece(id, owner, spots, cells, graded(ends, leg), leg));
        // A block already claimed by an older piece is taken over by this one, while the older
        // piece still keeps its own Spot for it.
        for (BlockPos p : spots.keySet()) at.put(p.asLong(), id);
        setDirty();
        return id;
    }

    public @Nullable Piece at(BlockPos pos) {
        long id = at.getOrDefault(pos.asLong(), 0L);
        return id == 0 ? null : pieces.get(id);
    }

    public @Nullable Piece get(long id) { return pieces.get(id); }

    /** 繋がった区間をぜんぶ集める。見出しの無い区間からは辿らない。 */
    public List<Link> chain(BlockPos pos) {
        Piece first = at(pos);
        // Only pieces with a leg can be chained, since joining compares the end faces of legs.
        if (first == null || first.leg() == null) return List.of();
        List<Link> out = new ArrayList<>();
        out.add(new Link(first.id(), first.leg(), false, first.ends()));
        Set<Long> seen = new HashSet<>();
        seen.add(first.id());
        // Breadth-first: each link already in out is compared with every unseen piece, so the walk
        // is quadratic in the number of pieces. It stops once CHAIN_MAX links are collected,
        // counting the start piece.
        for (int i = 0; i < out.size() && out.size() < CHAIN_MAX; i++) {
            Link l = out.get(i);
            for (Piece q : pieces.values()) {
                if (q.leg() == null || seen.contains(q.id())) continue;
                Boolean reversed = joined(l.leg(), q.leg());
                if (reversed == null) continue;
                seen.add(q.id());
                // reversed is relative to the first piece: a piece turned against a link that is
                // itself reversed comes out facing the same way as the first, hence the XOR.
                out.add(new Link(q.id(), q.leg(), l.reversed() ^ reversed, q.ends()));
                if (out.size() >= CHAIN_MAX) break;
            }
        }
        return out;
    }

    /** 二つの区間が端で繋がるか。同じ向きなら false、逆向きなら true、繋がらなければ null。 */
    private static @Nullable Boolean joined(Leg a, Leg b) {
        // End meeting start means the two legs run one after the other in the same direction.
        if (meet(a.end(), b.start()) || meet(a.start(), b.end())) return false;
        // End meeting end, or start meeting start, means the second leg runs the other way.
        if (meet(a.end(), b.end()) || meet(a.start(), b.start())) return true;
        return null;
    }

    /**
     * その区間の始端（true）または終端（false）が、もう誰にも繋がっていないか。
     */
    public static boolean open(Leg leg, List<RoadSurvey.End> ends,
                               Iterable<Leg> others, boolean atStart) {
        RoadSurvey.End at = atStart ? leg.start() : leg.end();
        boolean free = false;
        // The end is only a candidate when some recorded end of the piece matches its flipped face
        // through sameEdge; otherwise it counts as closed.
        for (RoadSurvey.End e : ends) if (e.sameEdge(at.flip())) { free = true; break; }
        if (!free) return false;
        for (Leg o : others) {
            // The leg itself is skipped by identity; any other leg with a face meeting this one
            // closes the end.
            if (o != leg && (meet(at, o.start()) || meet(at, o.end()))) return false;
        }
        return true;
    }

    /** 始端・終端がそれぞれ空いているか。 */
    public boolean[] open(Piece piece) {
        // The piece must have a leg. Other pieces without a leg cannot close its ends.
        List<Leg> others = new ArrayList<>();
        for (Piece p : pieces.values()) {
            if (p.id() != piece.id() && p.leg() != null) others.add(p.leg());
        }
        return new boolean[]{
                open(piece.leg(), piece.ends(), others, true),
                open(piece.leg(), piece.ends(), others, false)};
    }

    private static boolean meet(RoadSurvey.End a, RoadSurvey.End b) {
        // Besides positions within 0.01 on all three axes, the faces must point against each
        // other, which sameWay checks with b's direction negated.
        return Math.abs(a.x() - b.x()) < 0.01 && Math.abs(a.z() - b.z()) < 0.01
                && Math.abs(a.y() - b.y()) < 0.01 && a.sameWay(-b.dx(), -b.dz());
    }

    /** その持ち主が最後に置いた区間。 */
    public @Nullable Piece latest(UUID owner) {
        Piece last = null;
        // Keeps overwriting, so the last match in insertion order wins, which is the most recently
        // added or loaded piece of that owner.
        for (Piece p : pieces.values()) if (p.owner().equals(owner)) last = p;
        return last;
    }

    /**
     * 撤去。返すのは戻したマスの数
     */
    public int remove(ServerLevel level, Piece piece, @Nullable ServerPlayer player) {
        // 置いた逆順に戻す。
        List<Map.Entry<BlockPos, Spot>> spots = new ArrayList<>(piece.spots().entrySet());

        Map<Item, Integer> back = new HashMap<>();
        // 空気以外へ書き戻したマス
        Set<BlockPos> backTo = new HashSet<>();
        int restored = 0;
        // Walking the entries backwards undoes the placements in reverse of the map's order, so
        // the block placed last is put back first.
        for (int i = spots.size() - 1; i >= 0; i--) {
            BlockPos pos = spots.get(i).getKey();
            Spot s = spots.get(i).getValue();

            // A block claimed by a later piece is left for that piece to restore.
            if (at.getOrDefault(pos.asLong(), 0L) != piece.id()) continue;   // 別のピースが上書きした
            BlockState now = level.getBlockState(pos);
            boolean intact = now.getBlock() == s.placed().getBlock();
            // A block replaced by something else is left alone. One that has become air is still
            // restored but earns no refund, since intact is false.
            if (!intact && !now.isAir()) continue;   // 置いたものが別物に変わった＝触らない

            level.setBlock(pos, s.before(), Block.UPDATE_ALL);
            if (s.entity() != null) {
                // ブロックエンティティの中身も書き戻す
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    // The saved block-entity data is loaded into the entity created by the
                    // restored state, then marked changed and resent so clients see the contents.
                    be.loadWithComponents(s.entity(), level.registryAccess());
                    be.setChanged();
                    BlockState st = level.getBlockState(pos);
                    level.sendBlockUpdated(pos, st, st, Block.UPDATE_ALL);
                }
            }

            if (intact && s.cost() != null) back.merge(s.cost(), 1, Integer::sum);
            // Drops the index entry; if another piece also recorded this block, the hand-back
            // below points the block at that piece again.
            at.remove(pos.asLong());
            if (!s.before().isAir()) backTo.add(pos);
            restored++;
        }

        // Clears the entries this piece still owns for blocks skipped above because they had
        // changed.
        for (BlockPos p : piece.spots().keySet()) {
            if (at.getOrDefault(p.asLong(), 0L) == piece.id()) at.remove(p.asLong());
        }
        pieces.remove(piece.id());

        // 書き戻したマスを記録している他のピースへ、持ち主を付け替える。
        if (!backTo.isEmpty())
            for (Piece q : pieces.values()) {
                // Loops over whichever of the two sets is smaller. Because puts overwrite and
                // pieces iterate in insertion order, the most recently added piece that recorded a
                // block ends up owning it.
                if (q.spots().size() < backTo.size()) {
                    for (BlockPos p : q.spots().keySet())
                        if (backTo.contains(p)) at.put(p.asLong(), q.id());
                } else {
                    for (BlockPos p : backTo)
                        if (q.spots().containsKey(p)) at.put(p.asLong(), q.id());
                }
            }

        setDirty();

        // クリエイティブ時は材料を返さない。
        if (player != null && !player.getAbilities().instabuild) {
            back.forEach((item, count) -> {
                ItemStack s = new ItemStack(item, count);
                while (!s.isEmpty()) {
                    // Refunds are split into stacks no larger than the item's stack size; whatever
                    // the inventory cannot take is dropped at the player.
                    ItemStack part = s.split(Math.min(s.getCount(), s.getMaxStackSize()));
                    if (!player.getInventory().add(part)) player.drop(part, false);
                }
            });
        }
        return restored;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // nextId is saved so ids stay unique across reloads.
        tag.putLong("Next", nextId);
        ListTag list = new ListTag();
        for (Piece p : pieces.values()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Id", p.id());
            t.putUUID("Owner", p.owner());

            ListTag spots = new ListTag();
            for (Map.Entry<BlockPos, Spot> e : p.spots().entrySet()) {
                CompoundTag s = new CompoundTag();
                s.putLong("Pos", e.getKey().asLong());
                s.put("Before", NbtUtils.writeBlockState(e.getValue().before()));
                if (e.getValue().entity() != null) s.put("Entity", e.getValue().entity());
                s.put("Placed", NbtUtils.writeBlockState(e.getValue().placed()));
                // The cost item is written as its registry id string and parsed back the same way
                // in load.
                if (e.getValue().cost() != null)
                    s.putString("Cost", BuiltInRegistries.ITEM.getKey(e.getValue().cost()).toString());
                spots.add(s);
            }
            t.put("Spots", spots);

            t.putLongArray("Cells", p.cells().stream().mapToLong(BlockPos::asLong).toArray());
            ListTag ends = new ListTag();
            for (RoadSurvey.End e : p.ends()) ends.add(e.save());
            t.put("Ends", ends);
            if (p.leg() != null) t.put("Leg", p.leg().save());

            list.add(t);
        }
        tag.put("Pieces", list);
        return tag;
    }

    /** 見出しがあれば端面へ勾配を付ける。 */
    private static List<RoadSurvey.End> graded(List<RoadSurvey.End> ends, @Nullable Leg leg) {
        // Both branches give an unmodifiable list, so a piece's stored ends cannot be changed
        // through the record.
        return leg == null ? List.copyOf(ends) : ends.stream().map(leg::graded).toList();
    }

    private static RoadPieces load(CompoundTag tag, HolderLookup.Provider registries) {
        RoadPieces out = new RoadPieces();
        // A missing or zero Next still yields 1, keeping 0 free as the at map's "no piece" value.
        out.nextId = Math.max(1L, tag.getLong("Next"));
        var blocks = BuiltInRegistries.BLOCK.asLookup();

        for (Tag raw : tag.getList("Pieces", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;

            Map<BlockPos, Spot> spots = new LinkedHashMap<>();
            for (Tag rs : t.getList("Spots", Tag.TAG_COMPOUND)) {
                CompoundTag s = (CompoundTag) rs;
                // An id that no longer names an item resolves to air in the defaulted item
                // registry, and air is stored as no cost.
                Item cost = s.contains("Cost")
                        ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(s.getString("Cost")))
                        : null;
                spots.put(BlockPos.of(s.getLong("Pos")), new Spot(
                        NbtUtils.readBlockState(blocks, s.getCompound("Before")),
                        s.contains("Entity") ? s.getCompound("Entity") : null,
                        NbtUtils.readBlockState(blocks, s.getCompound("Placed")),
                        cost == Items.AIR ? null : cost));
            }

            List<BlockPos> cells = new ArrayList<>();
            for (long l : t.getLongArray("Cells")) cells.add(BlockPos.of(l));

            List<RoadSurvey.End> ends = new ArrayList<>();
            for (Tag re : t.getList("Ends", Tag.TAG_COMPOUND))
                ends.add(RoadSurvey.End.load((CompoundTag) re));

            Leg leg = t.contains("Leg") ? Leg.load(t.getCompound("Leg")) : null;
            // Ends pass through graded again, as in add, and every block is indexed to this piece.
            // When pieces share a block, the one later in the saved list wins, matching the
            // ownership rule used by add and remove.
            Piece p = new Piece(t.getLong("Id"), t.getUUID("Owner"), spots, cells, graded(ends, leg), leg);
            out.pieces.put(p.id(), p);
            for (BlockPos pos : spots.keySet()) out.at.put(pos.asLong(), p.id());
        }
        return out;
    }
}
