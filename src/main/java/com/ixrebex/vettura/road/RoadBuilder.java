/*
 * Lays road plans into a server level and also works out what they would cost without placing
 * anything. The `ramp` and `bend` methods first reject a plan through `problem`, then drive a
 * `Work` that records each touched block's prior state and block entity and adds up the items
 * charged. The same `Work` ends the build in `finish`, which takes the items, stores the result as
 * a `RoadPieces` piece and returns the chat message. The cost methods (`rampCost`, `bendCost`,
 * `templateCost`, `markCost`) repeat the laying logic read-only. `over`, `joins`, `bedDepth`,
 * `floats`, `overRoad` and `roadBlock` classify what already stands at or below a cell and are
 * shared by both paths; `widen`, `removeAt` and `undo` act on stored pieces.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Lays a {@link RoadPlan} into the world.
 *
 * <p>Every block touched is recorded into a {@link RoadPieces.Piece} so a road can be
 * removed again, and every block placed is paid for out of the player's inventory
 * unless they are in creative.
 */
public final class RoadBuilder {

	/** How far below a cell the roadbed fill reaches at most. */
	public static final int FILL_DEPTH = 16;

	/** Headroom cleared above a cell before a cutting is opened further. */
	public static final int CLEAR_HEIGHT = 3;

	/** How many blocks a cutting may open into terrain above the cleared headroom. */
	public static final int CUT_HEIGHT = 40;

	/** Where clearing starts above a crossing cell whose layers reach past one block. */
	public static final int UNDER = 2;

	/** How far above a block a piece's cell may stand for the block to count as its bed. */
	private static final int BED_REACH = 64;

	/** How far from each end of a plan existing road is looked for. */
	private static final double MEET_REACH = 24.0;

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private RoadBuilder() {
	}

	/** A plain, full, solid block without a block entity that can be used as road material. */
	public static boolean material(BlockState state, BlockGetter level, BlockPos at) {
		// Every condition must hold: air, any block with a block entity, a non-full collision
		// shape, a non-occluding block, or a block whose item is not a BlockItem all fail. The
		// last check means any accepted block has an item that can be counted and charged.
		return !state.isAir() && !state.hasBlockEntity()
			&& state.isCollisionShapeFullBlock(level, at)
			&& state.canOcclude()
			&& state.getBlock().asItem() instanceof BlockItem;
	}

	/** Natural ground a cutting may remove. */
	public static boolean terrain(BlockState s) {
		// Matched by tag or by exact block. Logs, leaves, ores, snow and ice also count, so a
		// cutting can open through trees and frozen ground. `widenLook` separately treats
		// terracotta as a kept block rather than as natural ground.
		return s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD)
			|| s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY)
			|| s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE)
			|| s.is(BlockTags.TERRACOTTA) || s.is(BlockTags.SNOW) || s.is(BlockTags.ICE)
			|| s.is(Tags.Blocks.ORES) || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)
			|| s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.CALCITE) || s.is(Blocks.DRIPSTONE_BLOCK)
			|| s.is(Blocks.MYCELIUM) || s.is(Blocks.PODZOL);
	}

	/**
	 * Lays a plan as a ramp of the ground it runs over.
	 *
	 * <p>Per cell: find the top of what is already there, use its block if it is usable
	 * as material (otherwise {@code fallback}), remove what stands above the cell, fill
	 * between the top and the cell, and place the cell.
	 */
	public static Component ramp(ServerPlayer player, ServerLevel level, RoadPlan plan,
		BlockState fallback) {
		// Validation comes first, so a plan that cannot be built changes nothing.
		Component wrong = problem(level, plan);
		if (wrong != null) return wrong;

		// The Work reads creative mode and the planner's fill and keep settings once, when it is
		// created.
		Work work = new Work(player, level);
		int done = 0;
		boolean ranOut = false;

		for (RoadPlan.Cell cell : plan.cells) {
			BlockPos pos = cell.pos();
			// Skipped cells are not counted in `done`; they only lower the total in the
			// partial-build message if the build also runs out of material.
			if (!level.isLoaded(pos) || !replaceable(level, pos)) continue;

			// The top of the ground near this cell, searched from two above to two below.
			BlockPos top = null;
			// Scans from two above down to two below and stops at the first hit, so the highest
			// candidate wins. If both `pos.above(1)` and `pos.below(1)` qualify, top is
			// `pos.above(1)`.
			for (int dy = 2; dy >= -2 && top == null; dy--) {
				if (RoadSurvey.top(level, pos.above(dy))) top = pos.above(dy);
			}
			// With no top found, or a top block that is unusable as material, the cell uses
			// `fallback`.
			BlockState look = (top != null && material(level.getBlockState(top), level, top))
				? level.getBlockState(top) : fallback;
			// Already flat ground at this height.
			if (top != null && top.equals(pos) && !cell.shape().cut
				&& cell.shape().equals(RoadShape.FLAT_FULL)) continue;

			// Ground to fill between the top and this cell.
			List<BlockPos> under = new ArrayList<>();
			// Collects the positions strictly between the cell and the top. With the cell at y 70
			// and the top at y 66 this gives 69, 68 and 67. A top at or above the cell leaves the
			// list empty.
			if (top != null) {
				for (BlockPos p = pos.below(); p.getY() > top.getY(); p = p.below()) under.add(p);
			}
			// The cell itself is paid for only when it stands above the ground or no ground was
			// found. When the top is at or above the cell, the cell replaces ground and costs
			// nothing. In the y 70 over y 66 example the bill is 3 fill blocks plus 1 cell, so 4.
			boolean overAir = top == null || pos.getY() > top.getY();
			// The whole column's bill is checked before anything in it changes. Running out stops
			// the loop, and cells already laid stay.
			if (!work.afford(look, under.size() + (overAir ? 1 : 0))) {
				ranOut = true;
				break;
			}

			// Remove what stands above the cell, then fill below it, then place the cell.
			if (top != null) {
				// Walks down from the top to just above the cell. A top at y 71 over a cell at y
				// 70 removes only y 71. When the top is below the cell, the loop does not run.
				for (BlockPos p = top; p.getY() > pos.getY(); p = p.below()) {
					if (replaceable(level, p)) work.remove(p);
				}
			}
			for (BlockPos p : under) {
				// Fill blocks get no shape, so `place` sets them as plain blocks, and each one is
				// charged.
				work.place(p, null, look, null, true);
			}
			// The cell is charged only in the `overAir` case, which matches the count checked by
			// `afford`.
			work.place(pos, cell.shape(), look, null, overAir);
			work.cells.add(pos);
			done++;
		}

		// The short `finish` overload records the piece with no ends and no leg. The fallback
		// block supplies the placing sound.
		return work.finish(done, plan.cells.size(), ranOut, fallback);
	}

	/** What laying this plan with a template would cost, counted the way it is laid. */
	public static Map<Item, Integer> templateCost(Level level, RoadPlan plan, RoadTemplate template,
		double phase) {
		// Counts with fill turned on, the same default a Work uses when no planner is held.
		return templateCost(level, plan, template, phase, true);
	}

	/**
	 * Mirrors `laid` read-only. Because `pieces` is null here, `over` and `joins` treat only
	 * road-shape cells as existing road, not plain blocks that a piece placed.
	 */
	public static Map<Item, Integer> templateCost(Level level, RoadPlan plan, RoadTemplate template,
		double phase, boolean fill) {
		Map<Item, Integer> out = new LinkedHashMap<>();
		// A null pieces store means plain blocks placed by earlier roads do not count as meeting
		// road.
		Joins joins = joins(level, plan, null);
		for (RoadPlan.Cell cell : plan.cells) {
			BlockPos pos = cell.pos();
			if (!replaceable(level, pos)) continue;
			Over over = over(level, pos, cell.shape(), null);
			// Already covered by road and not crossed.
			if (over == Over.COVERED && !joins.crossing(cell)) continue;
			// Each cell is laid from the template here only to read its layers, bed column,
			// objects and details.
			RoadTemplate.Laid laid = template.lay(cell, phase, plan);
			// The last layer's material is the surface that is counted for the cell itself.
			BlockState rest = laid.layers().get(laid.layers().size() - 1).material();
			// A crossed cell or an extra layer counts a single surface block, and the bed, objects
			// and details are not counted.
			if (over != Over.NONE) {
				out.merge(rest.getBlock().asItem(), 1, Integer::sum);
				continue;
			}
			// The surface is free when the block already there is the same block, which matches
			// the `was.is` check in `laid`.
			if (!level.getBlockState(pos).is(rest.getBlock())) {
				out.merge(rest.getBlock().asItem(), 1, Integer::sum);
			}
			// The bed below the cell and the objects above it.
			List<BlockState> under = laid.column().under();
			BlockState filler = null;
			// The filler is the last non-air entry of the template's bed column, or the surface
			// material if the column has none.
			for (BlockState s : under) if (!s.isAir()) filler = s;
			filler = filler == null ? rest : filler;
			int depth = templateBedDepth(level, pos, under, fill);
			for (int dy = 1; dy <= depth; dy++) {
				// Past the template's own column the filler repeats. With the column [stone, air,
				// gravel] and depth 5 this counts 1 stone and 3 gravel, and the air entry is
				// skipped.
				BlockState b = dy - 1 < under.size() ? under.get(dy - 1) : filler;
				if (!b.isAir()) out.merge(b.getBlock().asItem(), 1, Integer::sum);
			}
			for (RoadTemplate.Obj o : laid.column().above()) {
				if (o.state().getBlock().asItem() != Items.AIR) {
					out.merge(o.state().getBlock().asItem(), 1, Integer::sum);
				}
			}
			// One of each detail material per cell.
			Set<BlockState> looks = new HashSet<>();
			// Details are collected into a set of states, so a material counts once per cell
			// however many details use it.
			for (RoadTemplate.Placed d : laid.details()) {
				if (!d.layer().material().isAir()) looks.add(d.layer().material());
			}
			for (BlockState l : looks) out.merge(l.getBlock().asItem(), 1, Integer::sum);
		}
		// Points are counted once each along the whole plan, without checking what stands where
		// they would go.
		forPoints(plan, template, phase, (pos, state) ->
			out.merge(state.getBlock().asItem(), 1, Integer::sum));
		// Blocks with no item form all merge under AIR, and that entry is dropped from the bill.
		out.remove(Items.AIR);
		return out;
	}

	/** Removes the pieces of {@code w}'s chain and lays its wider plans instead. */
	public static Component widen(ServerPlayer player, ServerLevel level, RoadPlannerItem.Widen w) {
		// Runs in a fixed order: check the chain, check the plans, read the materials, check
		// payment, remove the old pieces, then lay the new ones. Every early return happens before
		// anything is removed.
		RoadPieces pieces = RoadPieces.of(level);
		List<RoadPieces.Piece> old = new ArrayList<>();
		for (RoadPieces.Link l : w.chain()) {
			RoadPieces.Piece p = pieces.get(l.id());
			// A missing piece, or one whose leg no longer equals the link's leg, aborts the
			// widening with nothing touched.
			if (p == null || !l.leg().equals(p.leg())) {
				return Component.translatable("message.vettura.road.widen_changed");
			}
			old.add(p);
		}
		// Every plan is checked before anything is removed.
		for (RoadPlan plan : w.plans()) {
			Component wrong = problem(level, plan);
			if (wrong != null) return wrong;
		}
		// What each new cell is to carry, read while the old road is still standing.
		List<Map<BlockPos, BlockState>> looks = new ArrayList<>();
		for (int i = 0; i < old.size(); i++) {
			// Plan `i` is paired with chain link `i`. Looks are read now, because removing the old
			// pieces below would lose the materials they carry.
			looks.add(widenLooks(level, w.plans().get(i), w.chain().get(i).leg().from().material()));
		}
		// The player must be able to pay, counting what the old road hands back.
		if (!player.getAbilities().instabuild) {
			// `need` counts one item per new cell. `back` counts one per old spot that carries a
			// cost item.
			Map<Item, Integer> need = new HashMap<>();
			Map<Item, Integer> back = new HashMap<>();
			for (int i = 0; i < old.size(); i++) {
				for (BlockState look : looks.get(i).values()) {
					need.merge(look.getBlock().asItem(), 1, Integer::sum);
				}
				for (Map.Entry<BlockPos, RoadPieces.Spot> e : old.get(i).spots().entrySet()) {
					if (e.getValue().cost() == null) continue;
					// Only a block still as it was placed hands its item back.
					if (!level.getBlockState(e.getKey()).equals(e.getValue().placed())) continue;
					back.merge(e.getValue().cost(), 1, Integer::sum);
				}
			}
			for (Map.Entry<Item, Integer> e : need.entrySet()) {
				// Items the old road hands back are counted as if already carried, one item at a
				// time.
				int have = carried(player, e.getKey()) + back.getOrDefault(e.getKey(), 0);
				if (have < e.getValue()) {
					return Component.translatable("message.vettura.road.no_material");
				}
			}
		}
		// Remove all old pieces first, then lay the new ones.
		for (RoadPieces.Piece p : old) pieces.remove(level, p, player);

		Component last = null;
		for (int i = 0; i < old.size(); i++) {
			RoadPieces.Link l = w.chain().get(i);
			RoadPieces.Leg leg = w.legs().get(i);
			// Ends that met the old leg's start or end now meet the new leg's.
			List<RoadSurvey.End> ends = new ArrayList<>();
			// Only ends that met the old leg's start or end are carried over, remapped to the new
			// leg's start or end. Any other end is dropped.
			for (RoadSurvey.End e : l.ends()) {
				if (e.sameEdge(l.leg().start().flip())) {
					ends.add(leg.start().flip());
				} else if (e.sameEdge(l.leg().end().flip())) {
					ends.add(leg.end().flip());
				}
			}
			BlockState road = l.leg().from().material();
			Map<BlockPos, BlockState> look = looks.get(i);
			// Laid with no template and no paint. The looks function falls back to the old leg's
			// material for any position missing from the map.
			Component result = bend(player, level, w.plans().get(i), road, ends, leg,
				null, 0, RoadMark.Paint.NONE, pos -> look.getOrDefault(pos, road));
			// A result that is not translatable gives an empty key, so it counts as a failure.
			String key = result.getContents() instanceof TranslatableContents t ? t.getKey() : "";
			// A result not ending in ".done" is kept. The last such message, partial or failed,
			// replaces the "widened" message.
			if (!key.endsWith(".done")) last = result;
		}
		return last != null ? last
			: Component.translatable("message.vettura.road.widened", w.width());
	}

	/** What each cell of {@code plan} is to carry, read from the world. */
	public static Map<BlockPos, BlockState> widenLooks(BlockGetter level, RoadPlan plan,
		BlockState road) {
		// One entry per cell, keyed by cell position.
		Map<BlockPos, BlockState> out = new HashMap<>();
		for (RoadPlan.Cell c : plan.cells) out.put(c.pos(), widenLook(level, c.pos(), road));
		return out;
	}

	public static BlockState widenLook(BlockGetter level, BlockPos pos, BlockState road) {
		// Scans from two above to two below, and the first block that is neither air nor
		// replaceable decides the material.
		for (int dy = 2; dy >= -2; dy--) {
			BlockPos q = pos.above(dy);
			BlockState s = level.getBlockState(q);
			if (s.isAir() || s.canBeReplaced()) continue;
			if (!(level.getBlockEntity(q) instanceof RoadShapeBlockEntity cell)) {
				// Natural ground gives the road material; any other usable block is kept.
				boolean natural = terrain(s) && !s.is(BlockTags.TERRACOTTA);
				// Natural ground, or a block unusable as material, gives `road`; for example grass
				// gives `road`, while placed terracotta or planks are kept.
				return natural || !material(s, level, q) ? road : s;
			}
			// For a road cell the layer under the centre is read first; without one the cell's own
			// material is used.
			RoadShapeBlockEntity.Layer at = cell.at(0.5, 0.5);
			// A road cell carries the material at its centre.
			if (at != null || cell.shape() != RoadShape.EMPTY || !cell.more().isEmpty()) {
				BlockState m = at != null ? at.material() : cell.material();
				// An air material means the cell carries nothing, so `road` is used.
				return m.isAir() ? road : m;
			}
		}
		return road;
	}

	/** What a ramp pass would put down, in materials, without laying anything. */
	public static Map<Item, Integer> rampCost(Level level, RoadPlan plan, BlockState fallback) {
		// Same top search and material choice as `ramp`, but it checks neither loading nor
		// affordability.
		Map<Item, Integer> out = new LinkedHashMap<>();
		for (RoadPlan.Cell cell : plan.cells) {
			BlockPos pos = cell.pos();
			if (!replaceable(level, pos)) continue;
			BlockPos top = null;
			for (int dy = 2; dy >= -2 && top == null; dy--) {
				if (RoadSurvey.top(level, pos.above(dy))) top = pos.above(dy);
			}
			BlockState look = (top != null && material(level.getBlockState(top), level, top))
				? level.getBlockState(top) : fallback;
			if (top != null && top.equals(pos) && !cell.shape().cut
				&& cell.shape().equals(RoadShape.FLAT_FULL)) continue; // already flat ground
			// With no top the count is 1. Otherwise it is the gap between cell and top, plus 1
			// when the cell is above the top. A cell at y 70 over a top at y 66 counts 3 + 1 = 4,
			// while a top at y 71 counts 0.
			int n = top == null ? 1 : Math.max(0, pos.getY() - top.getY() - 1)
				+ (pos.getY() > top.getY() ? 1 : 0);
			if (n > 0) out.merge(look.getBlock().asItem(), n, Integer::sum);
		}
		return out;
	}

	/**
	 * How far from each end of {@code plan} the cells over existing road reach, as
	 * distances along the plan; {@code NaN} for an end that meets no road.
	 */
	public static double[] meets(BlockGetter level, RoadPlan plan, @Nullable RoadPieces pieces) {
		// Slots are indexed by whole distance from each end, capped at `MEET_REACH` or the plan
		// length. A plan of length 10 gives n = 10 and 11 slots per end.
		double len = plan.length();
		int n = (int) Math.ceil(Math.min(MEET_REACH, len));
		boolean[] start = new boolean[n + 1];
		boolean[] end = new boolean[n + 1];
		for (RoadPlan.Cell c : plan.cells) {
			double t = c.tMid();
			// A short plan can have a cell near both ends, and such a cell is recorded in both
			// arrays.
			boolean nearStart = t < MEET_REACH;
			boolean nearEnd = len - t < MEET_REACH;
			if (!nearStart && !nearEnd) continue;
			if (over(level, c.pos(), c.shape(), pieces) == Over.NONE) continue;
			// The floor of the distance is clamped into [0, n], so a cell exactly at `MEET_REACH`
			// lands in the last slot.
			if (nearStart) start[Math.min(n, Math.max(0, (int) Math.floor(t)))] = true;
			if (nearEnd) end[Math.min(n, Math.max(0, (int) Math.floor(len - t)))] = true;
		}
		return new double[]{run(start, true, len), run(end, false, len)};
	}

	/** How far a run of met cells from one end reaches, allowing one-cell gaps. */
	private static double run(boolean[] over, boolean fromStart, double len) {
		// A run must start in slot 0 or slot 1; otherwise the end meets no road.
		if (!over[0] && !(over.length > 1 && over[1])) return Double.NaN;
		int k = 0;
		// The run grows while the next slot, or the one after it, is set, so single gaps are
		// bridged. For [T, F, T, T, F, F], k climbs to 3, giving a reach of 4 from the start or
		// len − 4 from the end.
		while (k + 1 < over.length
			&& (over[k + 1] || (k + 2 < over.length && over[k + 2]))) k++;
		double d = k + 1;
		return fromStart ? d : len - d;
	}

	/** The stretch of a plan, by distance along it, that lies between the roads it meets. */
	static final class Joins {
		/**
		 * Distances along the plan. Without a join they are −1 and len + 1, so every cell counts
		 * as lying between them.
		 */
		private final double from;
		private final double to;

		private Joins(double from, double to) {
			this.from = from;
			this.to = to;
		}

		/** Whether this cell lies between the joins, so a road under it is crossed. */
		boolean crossing(RoadPlan.Cell cell) {
			// Both bounds are strict, so a cell exactly at `from` or `to` is treated as meeting
			// the other road, not crossing it.
			return cell.tMid() > from && cell.tMid() < to;
		}
	}

	/**
	 * Sums fractional dye counts per item and rounds each one up at the end.
	 */
	private static Map<Item, Integer> dyes(RoadPlan plan, @Nullable RoadTemplate template,
		RoadMark.Paint paint) {
		Map<Item, Double> sum = new LinkedHashMap<>();
		double length = plan.length();
		if (template != null) {
			// `rounds` is how many template repeats the plan covers, rounded up. A length of 20
			// with a template length of 8 gives 3.
			double rounds = Math.ceil(length / template.length);
			for (RoadTemplate.Mark m : template.marks()) {
				// Marks running along the road cost a dye per 8 blocks of plan. Line marks cost
				// their span minus one (at least 1) per repeat, divided by 8. Any other mark costs
				// one per repeat.
				double n = m.along() ? length / 8.0
					: m.line() ? Math.max(1.0, m.y1() - m.y0() - 1.0) * rounds / 8.0 : rounds;
				sum.merge(RoadMark.dye(m.id()), n, Double::sum);
			}
		} else {
			for (RoadMark.Line l : paint.lines()) {
				sum.merge(RoadMark.dye(l.id()), length / 8.0, Double::sum);
			}
			for (RoadMark.Stamp s : paint.stamps()) {
				sum.merge(RoadMark.dye(s.id()), 1.0, Double::sum);
			}
		}
		Map<Item, Integer> out = new LinkedHashMap<>();
		// The small tolerance keeps a sum that rounding nudged just past a whole number from
		// costing an extra dye. A plan of length 20 with one painted line costs ceil(2.5) = 3.
		sum.forEach((item, n) -> out.put(item, (int) Math.ceil(n - 1e-6)));
		return out;
	}

	/** The dyes the markings of this plan would cost. */
	public static Map<Item, Integer> markCost(BlockGetter level, RoadPlan plan,
		@Nullable RoadTemplate template, RoadMarkOptions marks) {
		// A template paints its own marks, so `marks` is used only without one. The meets are
		// found with null pieces, so only road-shape cells count as met road here.
		RoadMark.Paint paint = RoadMark.Paint.NONE;
		if (template == null && marks.any()) {
			double[] meet = meets(level, plan, null);
			paint = marks.paint(plan, meet[0], meet[1]);
		}
		return dyes(plan, template, paint);
	}

	/** Where {@code plan} runs up against an existing road at either end. */
	static Joins joins(BlockGetter level, RoadPlan plan, @Nullable RoadPieces pieces) {
		// Only cells whose midpoint lies within 1.5 of an end are tested.
		double len = plan.length();
		boolean atFrom = false;
		boolean atTo = false;
		for (RoadPlan.Cell c : plan.cells) {
			boolean nearFrom = c.tMid() <= 1.5;
			boolean nearTo = len - c.tMid() <= 1.5;
			// Only cells near an end not yet found to meet a road are tested.
			if ((!nearFrom || atFrom) && (!nearTo || atTo)) continue;
			// Each end is marked once any cell near it sits over road.
			if (over(level, c.pos(), c.shape(), pieces) == Over.NONE) continue;
			atFrom |= nearFrom;
			atTo |= nearTo;
		}
		// A met end moves the crossing bound inward by the plan's `half` for that end plus 2. An
		// unmet end leaves the bound outside the plan.
		return new Joins(atFrom ? plan.half(false) + 2 : -1,
			atTo ? len - plan.half(true) - 2 : len + 1);
	}

	/**
	 * Counts with fill turned on.
	 */
	public static Map<Item, Integer> bendCost(Level level, RoadPlan plan, BlockState material) {
		return bendCost(level, plan, material, true);
	}

	/** What laying this plan with one material would cost. */
	public static Map<Item, Integer> bendCost(Level level, RoadPlan plan, BlockState material,
		boolean fill) {
		// The bill is for a single item, so one counter is enough.
		int n = 0;
		Joins joins = joins(level, plan, null);
		for (RoadPlan.Cell cell : plan.cells) {
			BlockPos pos = cell.pos();
			if (!replaceable(level, pos)) continue;
			Over over = over(level, pos, cell.shape(), null);
			// Covered cells outside the crossing stretch cost nothing, the same as in `bend`.
			if (over == Over.COVERED && !joins.crossing(cell)) continue;
			if (over != Over.NONE) {
				if (!level.getBlockState(pos).is(material.getBlock())) n++;
				continue;
			}
			// An untouched cell pays for its bed below and, unless the block is already the
			// material, for itself.
			n += bedDepth(level, pos, fill);
			if (!level.getBlockState(pos).is(material.getBlock())) n++;
		}
		Map<Item, Integer> out = new LinkedHashMap<>();
		if (n > 0) out.put(material.getBlock().asItem(), n);
		return out;
	}

	/**
	 * The plainest overload: no ends, no leg, no template.
	 */
	public static Component bend(ServerPlayer player, ServerLevel level, RoadPlan plan,
		BlockState road) {
		return bend(player, level, plan, road, List.of(), null);
	}

	/**
	 * Adds ends and leg, with no template.
	 */
	public static Component bend(ServerPlayer player, ServerLevel level, RoadPlan plan,
		BlockState road, List<RoadSurvey.End> ends, @Nullable RoadPieces.Leg leg) {
		return bend(player, level, plan, road, ends, leg, null, 0);
	}

	/**
	 * Adds a template and phase, with no paint.
	 */
	public static Component bend(ServerPlayer player, ServerLevel level, RoadPlan plan,
		BlockState road, List<RoadSurvey.End> ends, @Nullable RoadPieces.Leg leg,
		@Nullable RoadTemplate template, double phase) {
		return bend(player, level, plan, road, ends, leg, template, phase, RoadMark.Paint.NONE);
	}

	/**
	 * Works out the paint from {@code marks} when no template is given, then builds. A
	 * template paints its own marks.
	 */
	public static Component bend(ServerPlayer player, ServerLevel level, RoadPlan plan,
		BlockState road, List<RoadSurvey.End> ends, @Nullable RoadPieces.Leg leg,
		@Nullable RoadTemplate template, double phase, RoadMarkOptions marks) {
		// Here the meets use the level's pieces, so plain blocks from earlier roads count as met
		// road.
		RoadMark.Paint paint = RoadMark.Paint.NONE;
		if (template == null && marks.any()) {
			double[] meet = meets(level, plan, RoadPieces.of(level));
			paint = marks.paint(plan, meet[0], meet[1]);
		}
		return bend(player, level, plan, road, ends, leg, template, phase, paint);
	}

	/**
	 * Lays with a ready paint and without a looks function.
	 */
	public static Component bend(ServerPlayer player, ServerLevel level, RoadPlan plan,
		BlockState road, List<RoadSurvey.End> ends, @Nullable RoadPieces.Leg leg,
		@Nullable RoadTemplate template, double phase, RoadMark.Paint paint) {
		return bend(player, level, plan, road, ends, leg, template, phase, paint, null);
	}

	/**
	 * Lays a plan as a road, from {@code template} if one is given.
	 *
	 * <p>{@code looks} picks the material of each cell; without it every cell uses
	 * {@code road}.
	 */
	public static Component bend(ServerPlayer player, ServerLevel level, RoadPlan plan,
		BlockState road, List<RoadSurvey.End> ends, @Nullable RoadPieces.Leg leg,
		@Nullable RoadTemplate template, double phase, RoadMark.Paint paint,
		@Nullable Function<BlockPos, BlockState> looks) {
		// Validation comes first, so a rejected plan changes nothing.
		Component wrong = problem(level, plan);
		if (wrong != null) return wrong;

		Work work = new Work(player, level);

		// The dyes for the markings must be affordable up front, and are charged with the blocks.
		Map<Item, Integer> dyes = dyes(plan, template, paint);
		// Dyes are checked up front, then added to `used`, so later `afford` calls see them as
		// already spent. They are taken only in `finish`.
		if (!work.afford(dyes)) return Component.translatable("message.vettura.road.no_dye");
		if (!work.free) dyes.forEach((item, n) -> work.used.merge(item, n, Integer::sum));

		int done = 0;
		boolean ranOut = false;
		RoadPieces pieces = RoadPieces.of(level);
		// Joins use the pieces store here, unlike the cost methods.
		Joins joins = joins(level, plan, pieces);

		for (RoadPlan.Cell cell : plan.cells) {
			BlockPos pos = cell.pos();
			if (!level.isLoaded(pos) || !replaceable(level, pos)) continue;

			// `laid` returns −1 when the player cannot pay, which stops the build. A return of 0
			// is a covered cell that adds nothing.
			if (template != null) {
				int r = laid(work, level, pieces, cell, template, phase, plan, joins);
				if (r < 0) { ranOut = true; break; }
				done += r;
				continue;
			}

			RoadShape shape = cell.shape();
			// Without `looks`, every cell uses `road`.
			BlockState material = looks != null ? looks.apply(pos) : road;
			List<RoadMark> marks = RoadMark.marks(plan, cell, paint, phase);
			// Read before any change, to decide later whether the cell costs anything.
			BlockState was = level.getBlockState(pos);
			RoadShapeBlockEntity onto = null;

			Over over = over(level, pos, shape, pieces);
			// Inside the stretch between the joins, any existing road is crossed, whether it is
			// covered or not.
			if (over != Over.NONE && joins.crossing(cell)) {
				// Crossing another road.
				boolean costs = !was.is(material.getBlock());
				if (!work.afford(material, costs ? 1 : 0)) { ranOut = true; break; }
				// The new single layer goes over whatever the cell already holds; `cross` also
				// clears above it.
				work.cross(pos, List.of(new RoadShapeBlockEntity.Layer(shape, material)),
					costs ? material : null);
				work.mark(pos, shape, material, marks);
				work.cells.add(pos);
				done++;
				continue;
			}
			// Outside the crossing stretch a covered cell is left as it is, and it is not counted.
			if (over == Over.COVERED) continue;
			if (over == Over.EDGE) {
				// Another layer on an existing road cell.
				onto = (RoadShapeBlockEntity) level.getBlockEntity(pos);
				// An added layer is always charged one block, even if it is the same material.
				if (!work.afford(material, 1)) { ranOut = true; break; }
				int layers = onto.more().size();
				work.onto(pos, onto, shape, material, true);
				// Only when the stack really grew are the marks rebuilt, with the new count of
				// extra layers in their second field, which ties them to the layer just added.
				if (onto.more().size() > layers) {
					// The marks belong to the layer just added.
					List<RoadMark> own = new ArrayList<>();
					for (RoadMark m : marks) {
						own.add(new RoadMark(m.id(), onto.more().size(), m.at()));
					}
					work.mark(pos, shape, material, own);
				}
				work.cells.add(pos);
				done++;
				continue;
			}

			// A cut cell set into solid ground keeps that ground beside it.
			BlockState ground = shape.cut && !was.isAir() && !was.canBeReplaced()
				&& !was.is(VetturaBlocks.ROAD_SHAPE.get())
				&& material(was, level, pos) && lowest(shape) >= 248 ? was : null;
			// Cut cells whose corners are all at least 248 keep the original block as `ground`;
			// the bed then lists each position to fill below the cell.
			List<BlockPos> below = new ArrayList<>();
			int depth = bedDepth(level, pos, work.fill, pieces);
			for (int dy = 1; dy <= depth; dy++) below.add(pos.below(dy));
			// With nothing below and no bed, the cell is turned into a slab of its own shape.
			if (floats(level, pos, work.fill, pieces)) shape = shape.slab(shape);

			// The cell is free when the block already there is the material.
			boolean cellCosts = !was.is(material.getBlock());
			if (!work.afford(material, below.size() + (cellCosts ? 1 : 0))) {
				ranOut = true;
				break;
			}

			// Two blocks up when the shape reaches past one block.
			int top = shape.top() > 264 ? 2 : 1;
			// Terrain beside a cut cell is left as detail parts only when ground was kept.
			List<RoadShape> beside = ground != null
				? RoadShapeBlockEntity.groundParts(shape, List.of()) : null;
			// Clears from 1 up to `top` + 3, then `cutOpen` continues from there. A one-block
			// cell clears 1 to 3 above and opens from 4. With keep set, nothing above is touched.
			if (!work.keep) work.clearOver(pos, 1, top + CLEAR_HEIGHT, beside);

			// Bed blocks under a cut cell become full-height cut shapes; otherwise they are plain
			// blocks.
			RoadShape fill = shape.cut ? shape.withHeights(new int[]{256, 256, 256, 256}) : null;
			for (BlockPos p : below) work.place(p, fill, material, null, true);
			work.place(pos, shape, material, ground, cellCosts);
			work.mark(pos, shape, material, marks);
			work.cells.add(pos);
			done++;
		}

		// Template points are placed only when the whole road was laid.
		if (template != null && !ranOut) {
			// Points come after all cells, so the crossed columns are already known.
			points(work, level, plan, template, phase);
		}
		// A build that ran out records its cells but no ends or leg; `finish` decides this.
		return work.finish(done, plan.cells.size(), ranOut, road, ends, leg);
	}

	/** Every template point along {@code plan}, with its position and turned state. */
	public static void forPoints(RoadPlan plan, RoadTemplate t, double phase,
		BiConsumer<Vec3, BlockState> each) {
		// Each point repeats every `t.length` along the plan, shifted by `phase`.
		double len = plan.length();
		for (RoadTemplate.Point p : t.points()) {
			// The half-block offset places the point at the middle of its template row.
			double first = p.r() + 0.5 - phase;

			// The start is shifted by whole template lengths into [0, len). A first value of −3
			// with length 8 becomes 5, and 10 becomes 2.
			for (double at = first + Math.ceil(-first / t.length) * t.length;
				at < len; at += t.length) {
				// Guards against a start left just below zero.
				if (at < 0) continue;
				// The second argument is the sideways offset from the centre line, measured to the
				// middle of column `c`.
				double[] q = plan.point(at, t.width / 2.0 - p.c() - 0.5);
				// A null point ends the whole walk, for every remaining point.
				if (q == null) return;
				// Points whose spot falls outside the plan's area are skipped.
				if (!plan.on(q[0], q[2])) continue;

				int raise = t.column(p.c(), p.r(), true).raise();
				// Height is snapped to 1/256 of a block, then raised by the column's raise and the
				// object's own height above the datum. The datum is lowered by one more when
				// raised.
				double y = (Math.round(q[1] * 256) + raise) / 256.0
					+ (p.obj().y() - (t.datum + 1 + (raise > 0 ? 1 : 0)));
				// The dominant direction component picks a quarter-turn. For example (0.9, 0.1)
				// gives 1, (−0.9, 0.1) gives 3, and a dominant positive second component gives 2,
				// otherwise 0.
				int facing = Math.abs(q[3]) > Math.abs(q[4]) ? (q[3] > 0 ? 1 : 3) : (q[4] > 0 ? 2 : 0);
				each.accept(new Vec3(q[0], y, q[2]), RoadTemplate.turned(p.obj().state(), facing));
			}
		}
	}

	/** Places the template's points as copies on the road. */
	private static void points(Work work, ServerLevel level, RoadPlan plan, RoadTemplate t,
		double phase) {
		forPoints(plan, t, phase, (at, state) -> {
			// The small upward nudge keeps a height that sits exactly on a block boundary from
			// rounding into the block below.
			BlockPos pos = BlockPos.containing(at.x, at.y + 0.001, at.z);
			if (!level.isLoaded(pos) || !replaceable(level, pos)) return;
			// Not on columns where this road crossed another.
			if (work.crossed.contains(ChunkPos.asLong(pos.getX(), pos.getZ()))) return;
			// Only on a road cell or in open space.
			BlockState was = level.getBlockState(pos);
			// An occupied spot that is not a road cell is skipped, as are spots on columns where
			// this road crossed another.
			if (!(level.getBlockEntity(pos) instanceof RoadShapeBlockEntity)
				&& !was.isAir() && !was.canBeReplaced()) return;
			Item item = state.getBlock().asItem();
			// In survival, a point with no item or one the player cannot pay for is skipped alone;
			// the rest still place.
			if (!work.free && (item == Items.AIR
				|| !work.afford(Map.of(item, 1)))) return;
			// The offset is relative to the block's horizontal centre and its bottom face.
			work.placeCopy(pos, new RoadShapeBlockEntity.Copy(state,
				(float) (at.x - pos.getX() - 0.5), (float) (at.y - pos.getY()),
				(float) (at.z - pos.getZ() - 0.5)));
		});
	}

	/**
	 * Lays one cell from a template. Returns the number of cells laid, or -1 when the
	 * player cannot pay for it.
	 */
	private static int laid(Work work, ServerLevel level, RoadPieces pieces, RoadPlan.Cell cell,
		RoadTemplate template, double phase, RoadPlan plan, Joins joins) {
		BlockPos pos = cell.pos();
		RoadTemplate.Laid laid = template.lay(cell, phase, plan);
		List<RoadShapeBlockEntity.Layer> layers = laid.layers();
		// The last layer is the surface, used for the cost and for charging.
		RoadShapeBlockEntity.Layer rest = layers.get(layers.size() - 1);
		BlockState was = level.getBlockState(pos);
		Over over = over(level, pos, cell.shape(), pieces);
		if (over != Over.NONE && joins.crossing(cell)) {
			boolean costs = !was.is(rest.material().getBlock());
			// A crossing is charged only when the block there differs from the surface.
			if (costs && !work.afford(Map.of(rest.material().getBlock().asItem(), 1))) return -1;
			work.cross(pos, layers, costs ? rest.material() : null);
			// Crossing marks attach to the first layer.
			work.mark(pos, layers.get(0).shape(), layers.get(0).material(), laid.marks());
			work.cells.add(pos);
			return 1;
		}
		// Covered cells outside the crossing stretch are neither laid nor counted.
		if (over == Over.COVERED) return 0;
		if (over == Over.EDGE) {
			// Details on this cell, and those above it by height.
			List<RoadShapeBlockEntity.Layer> own = new ArrayList<>();
			// The TreeMap keeps upper detail levels ordered by height.
			Map<Integer, List<RoadShapeBlockEntity.Layer>> upper = new TreeMap<>();
			Set<BlockState> looks = new HashSet<>();
			for (RoadTemplate.Placed d : laid.details()) {
				if (d.dy() == 0) {
					own.add(d.layer());
				} else {
					upper.computeIfAbsent(d.dy(), k -> new ArrayList<>()).add(d.layer());
				}
				if (!d.layer().material().isAir()) looks.add(d.layer().material());
			}
			// Levels that cannot be replaced, or that are occupied while keep is set, get no
			// details.
			upper.keySet().removeIf(dy -> !replaceable(level, pos.above(dy))
				|| work.keep && !open(level, pos.above(dy)));
			// The bill is one surface block plus one per distinct detail material.
			Map<Item, Integer> need = new HashMap<>();
			need.merge(rest.material().getBlock().asItem(), 1, Integer::sum);
			for (BlockState l : looks) need.merge(l.getBlock().asItem(), 1, Integer::sum);
			if (!work.afford(need)) return -1;
			// Detail materials are charged right away; the surface is charged through `join`
			// below.
			for (BlockState l : looks) work.charge(l);
			List<RoadShapeBlockEntity.Layer> add = layers;
			// A cell over open space without a bed gets slab versions of its layers.
			if (floats(level, pos, work.fill, pieces)) {
				add = new ArrayList<>();
				for (RoadShapeBlockEntity.Layer l : layers) {
					add.add(new RoadShapeBlockEntity.Layer(l.shape().slab(cell.shape()), l.material()));
				}
			}
			work.join(pos, (RoadShapeBlockEntity) level.getBlockEntity(pos), add, own, rest.material());
			// Upper details join an existing road cell at that height, or they create a new one.
			upper.forEach((dy, list) -> {
				BlockPos at = pos.above(dy);
				if (level.getBlockEntity(at) instanceof RoadShapeBlockEntity road) {
					work.join(at, road, List.of(), list, null);
				} else {
					work.placeDetails(at, list);
				}
			});
			work.cells.add(pos);
			return 1;
		}

		RoadShape shape = cell.shape();
		// A cut cell set into solid ground keeps that ground beside it.
		BlockState ground = shape.cut && !was.isAir() && !was.canBeReplaced()
			&& !was.is(VetturaBlocks.ROAD_SHAPE.get())
			&& material(was, level, pos) && lowest(shape) >= 248 ? was : null;

		// The bed: the template's own column, then its last solid block as filler.
		List<BlockState> under = laid.column().under();
		BlockState filler = null;
		for (BlockState s : under) if (!s.isAir()) filler = s;
		if (filler == null) filler = rest.material();
		List<BlockPos> below = new ArrayList<>();
		List<BlockState> bed = new ArrayList<>();
		// The bed reaches whichever is deeper: the template's own open column or the fill depth.
		int depth = templateBedDepth(level, pos, under, work.fill, pieces);
		for (int dy = 1; dy <= depth; dy++) {
			BlockPos p = pos.below(dy);
			BlockState b = dy - 1 < under.size() ? under.get(dy - 1) : filler;
			// Air entries in the bed leave that position untouched and unpaid.
			if (!b.isAir()) {
				below.add(p);
				// Bed states are turned to the cell's facing.
				bed.add(RoadTemplate.turned(b, laid.facing()));
			}
		}

		// Objects standing above the road.
		List<BlockPos> objectAt = new ArrayList<>();
		List<BlockState> objects = new ArrayList<>();
		int high = 0;
		for (RoadTemplate.Obj o : laid.column().above()) {
			// The height is rounded to the nearest block from the cell top plus the object's
			// offset.
			BlockPos p = new BlockPos(pos.getX(), Mth.floor(pos.getY() + laid.top() + o.over() + 0.5),
				pos.getZ());
			// Objects do not overwrite solid blocks, occupied spots while keep is set, or road
			// this build has not touched.
			if (replaceable(level, p) && (!work.keep || open(level, p)) && !work.road(p)) {
				BlockState s = RoadTemplate.turned(o.state(), laid.facing());
				// Item-less objects are placed only in creative, where nothing is charged.
				if (!work.free && s.getBlock().asItem() == Items.AIR) continue;
				objectAt.add(p);
				objects.add(s);
				// `high` tracks the tallest object above the cell, for how far to clear.
				high = Math.max(high, p.getY() - pos.getY());
			}
		}

		// Details on this cell, and those above it by height.
		List<RoadShapeBlockEntity.Layer> own = new ArrayList<>();
		// The same split as the edge case, but levels holding untouched road are also dropped.
		Map<Integer, List<RoadShapeBlockEntity.Layer>> upper = new TreeMap<>();
		Set<BlockState> looks = new HashSet<>();
		for (RoadTemplate.Placed d : laid.details()) {
			if (d.dy() == 0) {
				own.add(d.layer());
			} else {
				upper.computeIfAbsent(d.dy(), k -> new ArrayList<>()).add(d.layer());
			}
			if (!d.layer().material().isAir()) looks.add(d.layer().material());
		}
		upper.keySet().removeIf(dy -> !replaceable(level, pos.above(dy))
			|| work.keep && !open(level, pos.above(dy)) || work.road(pos.above(dy)));

		// The whole bill for this cell before anything is placed.
		Map<Item, Integer> need = new HashMap<>();
		// The surface is charged only when the block there differs from it.
		if (!was.is(rest.material().getBlock())) {
			need.merge(rest.material().getBlock().asItem(), 1, Integer::sum);
		}
		for (BlockState b : bed) need.merge(b.getBlock().asItem(), 1, Integer::sum);
		for (BlockState o : objects) need.merge(o.getBlock().asItem(), 1, Integer::sum);
		for (BlockState l : looks) need.merge(l.getBlock().asItem(), 1, Integer::sum);
		// All of the cell's costs are checked together, so a cell is either fully laid or not
		// started.
		if (!work.afford(need)) return -1;
		for (BlockState l : looks) work.charge(l);

		// `top` becomes 2 if any layer rises above 264.
		int top = 1;
		for (RoadShapeBlockEntity.Layer l : layers) {
			if (l.shape().top() > 264) top = 2;
		}
		// Beside parts come from the first layer's shape and the layers stacked on it.
		List<RoadShape> beside = ground != null
			? RoadShapeBlockEntity.groundParts(layers.get(0).shape(), layers.subList(1, layers.size()))
			: null;
		// The cleared height also reaches past the tallest object. With `top` 1 and `high` 6, it
		// clears from 1 to 7 and then opens a cutting.
		if (!work.keep) work.clearOver(pos, 1, Math.max(top + CLEAR_HEIGHT, high + 1), beside);

		RoadShape fill = shape.cut ? shape.withHeights(new int[]{256, 256, 256, 256}) : null;
		for (int i = 0; i < below.size(); i++) {
			BlockState b = bed.get(i);
			// Bed blocks usable as material get the cut fill shape when the cell is cut; others
			// are placed plain.
			work.place(below.get(i), material(b, level, below.get(i)) ? fill : null, b, null, true);
		}
		if (floats(level, pos, work.fill, pieces)) {
			List<RoadShapeBlockEntity.Layer> slabs = new ArrayList<>();
			for (RoadShapeBlockEntity.Layer l : layers) {
				slabs.add(new RoadShapeBlockEntity.Layer(l.shape().slab(shape), l.material()));
			}
			layers = slabs;
		}
		// The surface is recorded as a cost only when the block there differs from it.
		work.placeLayers(pos, layers, ground,
			!was.is(rest.material().getBlock()) ? rest.material() : null, own);
		work.mark(pos, layers.get(0).shape(), layers.get(0).material(), laid.marks());
		// Upper details merge with any terrain layers that clearing left at the same position, so
		// neither is lost.
		upper.forEach((dy, list) -> {
			List<RoadShapeBlockEntity.Layer> all = new ArrayList<>(list);
			all.addAll(work.kept.getOrDefault(pos.above(dy), List.of()));
			work.placeDetails(pos.above(dy), all);
		});
		// Objects are placed last, so their neighbour-based state update sees the finished road
		// and details.
		for (int i = 0; i < objects.size(); i++) {
			work.place(objectAt.get(i), null,
				Block.updateFromNeighbourShapes(objects.get(i), level, objectAt.get(i)), null, true);
		}
		work.cells.add(pos);
		return 1;
	}

	/**
	 * Three results from `over`, which picks whether a cell is laid fresh, skipped or crossed, or
	 * gets another layer.
	 */
	public enum Over {
		/** No road of ours to build over. */
		NONE,
		/** Already covered by road. */
		COVERED,
		/** A road cell that can take another layer. */
		EDGE
	}

	/** What is already at a cell relative to {@code shape}. */
	public static Over over(BlockGetter level, BlockPos pos, RoadShape shape,
		@Nullable RoadPieces pieces) {
		// An existing road cell is compared by the height at its centre.
		if (level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road) {
			RoadShapeBlockEntity.Layer at = road.at(0.5, 0.5);
			RoadShape old = at != null ? at.shape() : road.shape();
			// Heights more than half a block apart mean the old cell is a different road level, so
			// it is treated as nothing to build over.
			if (Math.abs(old.height(0.5, 0.5) - shape.height(0.5, 0.5)) > 0.5) return Over.NONE;
			// A cell whose shape leaves nothing uncovered is already fully covered.
			if (road.uncovered(shape).isEmpty()) return Over.COVERED;
			// A full stack of layers takes no more.
			return road.more().size() + 1 >= 8 ? Over.COVERED : Over.EDGE;
		}
		// Without a pieces store, plain blocks never count as road.
		if (pieces == null) return Over.NONE;
		BlockState was = level.getBlockState(pos);
		// A plain block counts only if it is usable as material and the new shape's centre height
		// is within half a block of a full block.
		if (!material(was, level, pos) || Math.abs(1 - shape.height(0.5, 0.5)) > 0.5) return Over.NONE;
		// A full block of ours, still as it was placed.
		RoadPieces.Piece piece = pieces.at(pos);
		// A piece may own the position as bed rather than as a cell, and that gives NONE.
		if (piece == null || !piece.cells().contains(pos)) return Over.NONE;
		RoadPieces.Spot spot = piece.spots().get(pos);
		// A block changed since it was placed is no longer treated as road.
		return spot != null && was.equals(spot.placed()) ? Over.COVERED : Over.NONE;
	}

	/**
	 * The lowest of the four corner heights.
	 */
	private static int lowest(RoadShape s) {
		return Math.min(Math.min(s.corner(0), s.corner(1)), Math.min(s.corner(2), s.corner(3)));
	}

	/** Why {@code plan} cannot be built, or {@code null} if it can. */
	@Nullable
	public static Component problem(BlockGetter level, RoadPlan plan) {
		// The first failing check decides the message, and the block check runs last because it
		// reads the world for every cell.
		if (plan.tooLong) {
			return Component.translatable("message.vettura.road.too_long", 32768);
		}
		if (plan.tight()) {
			return Component.translatable("message.vettura.road.tight");
		}
		if (plan.cells.isEmpty()) {
			return Component.translatable("message.vettura.road.nothing_changed");
		}
		if (plan.anySteep()) {
			return Component.translatable("message.vettura.road.steep");
		}
		// Checked before anything is placed, so a road that will not fit builds
		// none of itself.
		for (RoadPlan.Cell c : plan.cells) {
			// Any single blocked cell stops the whole plan.
			if (!replaceable(level, c.pos())) {
				return Component.translatable("message.vettura.road.blocked");
			}
		}
		return null;
	}

	/** One build: what it changed, what it costs, and what the player carries. */
	private static final class Work {
		/**
		 * The player who pays and whose planner settings are read.
		 */
		final ServerPlayer player;
		final ServerLevel level;
		/**
		 * True in creative mode, where nothing is checked or charged.
		 */
		final boolean free;
		/** Whether to fill down to the ground under the road, read from the held planner. */
		final boolean fill;
		/** Whether to keep what stands above the road instead of clearing it. */
		final boolean keep;
		/** Every block's state before it was touched, so a road can be undone. */
		final Map<BlockPos, BlockState> before = new LinkedHashMap<>();
		/**
		 * Saved block-entity data, only for positions that had one when first touched.
		 */
		final Map<BlockPos, CompoundTag> entities = new HashMap<>();
		/** The item paid for each block laid. */
		final Map<BlockPos, Item> cost = new HashMap<>();
		/**
		 * Items charged so far. They are taken from the player only in `finish`.
		 */
		final Map<Item, Integer> used = new HashMap<>();
		/**
		 * Inventory counts, read once per item on first use. Since nothing is taken until
		 * `finish`, `have` minus `used` is what remains.
		 */
		final Map<Item, Integer> have = new HashMap<>();
		/**
		 * Positions of this road's cells, as opposed to bed, objects and cleared blocks.
		 */
		final List<BlockPos> cells = new ArrayList<>();
		/** Columns, packed x and z, where this road crossed another. */
		final Set<Long> crossed = new HashSet<>();
		/**
		 * The level's piece store, read once for road and bed checks.
		 */
		final RoadPieces pieces;

		Work(ServerPlayer player, ServerLevel level) {
			this.player = player;
			this.level = level;
			this.pieces = RoadPieces.of(level);
			this.free = player.getAbilities().instabuild;
			// Without a planner in hand the road is filled and nothing is kept.
			ItemStack held = player.getMainHandItem();
			boolean planner = held.is(VetturaItems.ROAD_PLANNER.get());
			// Fill defaults to on and keep to off when no planner is in the main hand.
			this.fill = !planner || RoadPlannerItem.fill(held);
			this.keep = planner && RoadPlannerItem.keep(held);
		}

		/**
		 * A count of zero or less always passes. The carried count is cached by item.
		 */
		boolean afford(BlockState block, int n) {
			if (free || n <= 0) return true;
			Item item = block.getBlock().asItem();
			int have = this.have.computeIfAbsent(item, i -> count(player, i));
			return have - used.getOrDefault(item, 0) >= n;
		}

		/**
		 * Charges one item without recording which position it paid for.
		 */
		void charge(BlockState block) {
			if (!free) used.merge(block.getBlock().asItem(), 1, Integer::sum);
		}

		/** Whether the whole bill can be met; an item-less entry never can. */
		boolean afford(Map<Item, Integer> need) {
			// Creative passes before the AIR check, so item-less entries fail only in survival.
			if (free) return true;
			for (Map.Entry<Item, Integer> e : need.entrySet()) {
				if (e.getKey() == Items.AIR) return false;
				int have = this.have.computeIfAbsent(e.getKey(), i -> count(player, i));
				if (have - used.getOrDefault(e.getKey(), 0) < e.getValue()) return false;
			}
			return true;
		}

		/** Places a stack of layers, as a plain block when it is a single flat full one. */
		void placeLayers(BlockPos p, List<RoadShapeBlockEntity.Layer> layers,
			@Nullable BlockState ground, @Nullable BlockState costs,
			List<RoadShapeBlockEntity.Layer> details) {
			// Saved before any change, so undoing restores the original block.
			save(p);
			if (costs != null && !free) {
				Item item = costs.getBlock().asItem();
				// `cost` keeps the last charge at a position, while `used` counts every charge.
				cost.put(p.immutable(), item);
				used.merge(item, 1, Integer::sum);
			}
			RoadShapeBlockEntity.Layer first = layers.get(0);
			// A single flat full layer that is not cut and has no details is set as the plain
			// material block.
			if (layers.size() == 1 && details.isEmpty() && !first.shape().cut
				&& first.shape().equals(RoadShape.FLAT_FULL)) {
				level.setBlock(p, first.material(), Block.UPDATE_ALL);
				return;
			}
			// Anything else becomes a road-shape block whose block entity carries the layers,
			// ground and details.
			level.setBlock(p, VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), Block.UPDATE_ALL);
			if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) {
				road.set(layers, ground, details);
			}
		}

		/**
		 * Details are placed uncharged; callers charge their materials.
		 */
		void placeDetails(BlockPos p, List<RoadShapeBlockEntity.Layer> details) {
			save(p);
			level.setBlock(p, VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), Block.UPDATE_ALL);
			if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) {
				road.setDetails(details);
			}
		}

		/** Lays {@code layers} over what is already at {@code p}, where this road crosses another. */
		void cross(BlockPos p, List<RoadShapeBlockEntity.Layer> layers,
			@Nullable BlockState costs) {
			// The existing layers come from a road cell, or from the plain block there treated as
			// one flat full layer.
			BlockState ground = null;
			List<RoadShapeBlockEntity.Layer> old;
			if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) {
				old = road.layers();
				ground = road.ground();
			} else {
				old = List.of(new RoadShapeBlockEntity.Layer(RoadShape.FLAT_FULL, level.getBlockState(p)));
			}
			boolean tall = false;
			for (RoadShapeBlockEntity.Layer l : layers) if (l.shape().top() > 264) tall = true;
			// Clears to `UNDER` + `CLEAR_HEIGHT`, which is 5, for a layer rising past 264,
			// otherwise to 4, and then opens a cutting. With keep set, nothing is cleared.
			if (!keep) clearOver(p, 1, (tall ? UNDER : 1) + CLEAR_HEIGHT, null);
			// The existing ground of a road cell is kept under the combined layers.
			placeLayers(p, RoadShapeBlockEntity.over(layers, old), ground, costs, List.of());
			// The column is recorded so template points skip it.
			crossed.add(ChunkPos.asLong(p.getX(), p.getZ()));
		}

		void onto(BlockPos p, RoadShapeBlockEntity road, RoadShape shape,
			BlockState material, boolean costs) {
			// The layer is added to the existing block entity rather than replacing the block.
			save(p);
			if (costs && !free) {
				Item item = material.getBlock().asItem();
				cost.put(p.immutable(), item);
				used.merge(item, 1, Integer::sum);
			}
			road.add(shape, material);
		}

		void join(BlockPos p, RoadShapeBlockEntity road, List<RoadShapeBlockEntity.Layer> layers,
			List<RoadShapeBlockEntity.Layer> details, @Nullable BlockState costs) {
			// Saved first, like every other write.
			save(p);
			if (costs != null && !free) {
				Item item = costs.getBlock().asItem();
				cost.put(p.immutable(), item);
				used.merge(item, 1, Integer::sum);
			}
			road.join(layers, details);
		}

		/** Adds a copy, creating an empty road cell for it where there is none. */
		void placeCopy(BlockPos p, RoadShapeBlockEntity.Copy copy) {
			// Saved before the cell may be created.
			save(p);
			// A fresh cell records the copy's item as the cost of its position; a copy on an
			// existing cell is only charged.
			if (!(level.getBlockEntity(p) instanceof RoadShapeBlockEntity)) {
				level.setBlock(p, VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), Block.UPDATE_ALL);
				if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) road.setDetails(List.of());
				if (!free) {
					Item item = copy.state().getBlock().asItem();
					cost.put(p.immutable(), item);
					used.merge(item, 1, Integer::sum);
				}
			} else {
				charge(copy.state());
			}
			if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) {
				road.addCopy(copy);
			}
		}

		/** Adds marks to the road cell at {@code p}, turning the block into one if needed. */
		void mark(BlockPos p, RoadShape shape, BlockState material, List<RoadMark> marks) {
			// With no marks the block is left as it is, even when it is plain.
			if (marks.isEmpty()) return;
			// A plain block is turned into a road cell with the given shape and material, so it
			// can carry marks.
			if (!(level.getBlockEntity(p) instanceof RoadShapeBlockEntity)) {
				save(p);
				level.setBlock(p, VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), Block.UPDATE_ALL);
				if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) {
					road.set(shape, material);
				}
			}
			// New marks come first, ahead of any already on the cell.
			if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) {
				List<RoadMark> all = new ArrayList<>(marks);
				all.addAll(road.marks());
				road.setMarks(all);
			}
		}

		void place(BlockPos p, @Nullable RoadShape shape, BlockState material,
			@Nullable BlockState ground, boolean costs) {
			// Saved before the charge and the write.
			save(p);
			if (costs && !free) {
				Item item = material.getBlock().asItem();
				cost.put(p.immutable(), item);
				used.merge(item, 1, Integer::sum);
			}
			// No shape, or a flat full shape that is not cut, is set as a plain block.
			if (shape == null || (!shape.cut && shape.equals(RoadShape.FLAT_FULL))) {
				level.setBlock(p, material, Block.UPDATE_ALL);
			} else {
				level.setBlock(p, VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), Block.UPDATE_ALL);
				if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) {
					road.set(shape, material, ground);
				}
			}
		}

		/** Records {@code pos} the first time it is touched. */
		void save(BlockPos pos) {
			// Only the first touch is recorded, so `before` holds the original rather than an
			// intermediate state.
			if (before.containsKey(pos)) return;
			BlockEntity be = level.getBlockEntity(pos);
			before.put(pos.immutable(), level.getBlockState(pos));
			if (be != null) {
				entities.put(pos.immutable(), be.saveWithFullMetadata(level.registryAccess()));
			}
		}

		/**
		 * Removal costs nothing but is still recorded, for undo.
		 */
		void remove(BlockPos p) {
			save(p);
			level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}

		/** Detail layers left in terrain cleared beside the road, by position. */
		final Map<BlockPos, List<RoadShapeBlockEntity.Layer>> kept = new HashMap<>();

		/** Clears above {@code p} from {@code from} up to {@code to}, then opens a cutting above. */
		void clearOver(BlockPos p, int from, int to, @Nullable List<RoadShape> beside) {
			// Air is skipped, and so are blocks that cannot be replaced, but untouched road that
			// is not bed stops the clearing and the cutting.
			for (int dy = from; dy < to; dy++) {
				BlockPos q = p.above(dy);
				if (level.getBlockState(q).isAir()) continue;
				// Stop at road that is not this piece's bed.
				if (road(q) && !bed(q)) return;
				// Clearing may leave terrain as detail parts beside the road instead of air.
				if (replaceable(level, q)) clear(q, beside);
			}
			// The cutting starts where the cleared headroom ends.
			cutOpen(p, to, beside);
		}

		/** Clears terrain upward from {@code dy} until it meets air, something else or road. */
		void cutOpen(BlockPos p, int dy, @Nullable List<RoadShape> beside) {
			// At most `CUT_HEIGHT` blocks are opened.
			for (int k = 0; k < CUT_HEIGHT; k++, dy++) {
				BlockPos q = p.above(dy);
				BlockState b = level.getBlockState(q);
				// Air or an unbreakable block ends the cutting.
				if (b.isAir() || !replaceable(level, q)) return;
				// A block that is not bed must be terrain and not road; bed blocks of other pieces
				// are cut through.
				if (!bed(q) && (!terrain(b) || road(q))) return;
				clear(q, beside);
			}
		}

		/** Road at {@code q} this build has not touched yet. */
		boolean road(BlockPos q) {
			// Blocks this build already touched are not treated as foreign road.
			return !before.containsKey(q) && roadBlock(level, q, pieces);
		}

		/** A block some piece placed under one of its own cells, not itself a cell. */
		boolean bed(BlockPos q) {
			// Blocks this build touched, air, unowned blocks and blocks changed since they were
			// placed are never bed.
			if (before.containsKey(q)) return false;
			BlockState s = level.getBlockState(q);
			if (s.isAir()) return false;
			RoadPieces.Piece piece = pieces.at(q);
			if (piece == null) return false;
			RoadPieces.Spot spot = piece.spots().get(q);
			if (spot == null || !spot.placed().equals(s)) return false;
			// Each piece's cell set is built once per build and then reused.
			Set<BlockPos> cells = cellsOf.computeIfAbsent(piece.id(), id -> new HashSet<>(piece.cells()));
			if (cells.contains(q)) return false;
			// Bed if one of the piece's cells stands within `BED_REACH` blocks above.
			for (int dy = 1; dy <= BED_REACH; dy++) {
				if (cells.contains(q.above(dy))) return true;
			}
			return false;
		}

		/** Cell sets per piece, built once per build. */
		private final Map<Long, Set<BlockPos>> cellsOf = new HashMap<>();

		/** Removes the block at {@code q}, or leaves solid terrain as detail layers beside the road. */
		void clear(BlockPos q, @Nullable List<RoadShape> beside) {
			// Beside parts are made only from terrain that is also usable as material; anything
			// else becomes air.
			BlockState b = level.getBlockState(q);
			if (beside != null && !beside.isEmpty() && terrain(b)
				&& material(b, level, q)) {
				List<RoadShapeBlockEntity.Layer> parts = new ArrayList<>();
				for (RoadShape s : beside) parts.add(new RoadShapeBlockEntity.Layer(s, b));
				// Recorded so template details placed at this position later keep these parts.
				kept.put(q.immutable(), parts);
				placeDetails(q, parts);
				return;
			}
			// Otherwise the block is removed and recorded.
			remove(q);
		}

		/**
		 * Records no ends or leg.
		 */
		Component finish(int done, int of, boolean ranOut, BlockState sound) {
			return finish(done, of, ranOut, sound, List.of(), null);
		}

		/**
		 * Takes the items, records the piece laid and reports.
		 *
		 * <p>A road cut short keeps what it laid but records no ends or leg.
		 */
		Component finish(int done, int of, boolean ranOut, BlockState sound,
			List<RoadSurvey.End> ends, @Nullable RoadPieces.Leg leg) {
			// With nothing laid, no items are taken and no piece is recorded.
			if (done == 0) {
				return Component.translatable(ranOut
					? "message.vettura.road.no_material"
					: "message.vettura.road.nothing_changed");
			}

			// Items are taken only now, after all placing.
			if (!free) used.forEach((item, n) -> take(player, item, n));

			Map<BlockPos, RoadPieces.Spot> spots = new LinkedHashMap<>();
			// One spot per touched position: the original state, saved entity data, the current
			// state, and the item paid there, or null if none was recorded.
			before.forEach((pos, was) -> spots.put(pos,
				new RoadPieces.Spot(was, entities.get(pos), level.getBlockState(pos), cost.get(pos))));
			// A build cut short records no ends or leg.
			RoadPieces.of(level).add(player.getUUID(), spots, cells,
				ranOut ? List.of() : ends, ranOut ? null : leg);

			// Played at the player's position with a slightly lowered pitch.
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
				sound.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1.0f, 0.9f);

			return ranOut
				? Component.translatable("message.vettura.road.partial", done, of)
				: Component.translatable("message.vettura.road.done");
		}
	}

	/**
	 * Air or a replaceable block, nothing else.
	 */
	static boolean open(BlockGetter level, BlockPos pos) {
		BlockState s = level.getBlockState(pos);
		return s.isAir() || s.canBeReplaced();
	}

	public static boolean replaceable(BlockGetter level, BlockPos pos) {
		BlockState s = level.getBlockState(pos);
		if (s.isAir() || s.canBeReplaced()) return true;
		// Unbreakable blocks have a negative destroy speed and are never replaced.
		if (s.getDestroySpeed(level, pos) < 0) return false;
		// Road cells are replaceable; other blocks with block entities are not.
		return !s.hasBlockEntity() || s.is(VetturaBlocks.ROAD_SHAPE.get());
	}

	/** How many of {@code item} the player carries in the main inventory and offhand. */
	public static int carried(Player player, Item item) {
		// Armour slots are not counted.
		int n = 0;
		for (ItemStack s : player.getInventory().items) if (s.is(item)) n += s.getCount();
		for (ItemStack s : player.getInventory().offhand) if (s.is(item)) n += s.getCount();
		return n;
	}

	/**
	 * Server-player form of `carried`, used by `Work` for its cached counts.
	 */
	private static int count(ServerPlayer player, Item item) {
		return carried(player, item);
	}

	/** Takes {@code n} of {@code item} from the player, offhand first. */
	static void take(ServerPlayer player, Item item, int n) {
		// Offhand first, then the main inventory, stopping once `n` reaches zero. Taking 10 with 4
		// in the offhand and 64 in one main stack empties the offhand and takes 6 from that stack.
		for (ItemStack s : player.getInventory().offhand) {
			if (n <= 0) return;
			if (!s.is(item)) continue;
			int k = Math.min(n, s.getCount());
			s.shrink(k);
			n -= k;
		}
		for (ItemStack s : player.getInventory().items) {
			if (n <= 0) return;
			if (!s.is(item)) continue;
			int k = Math.min(n, s.getCount());
			s.shrink(k);
			n -= k;
		}
	}

	/**
	 * Removes whichever piece owns the position.
	 */
	public static Component removeAt(ServerPlayer player, ServerLevel level, BlockPos pos) {
		RoadPieces pieces = RoadPieces.of(level);
		RoadPieces.Piece piece = pieces.at(pos);
		if (piece == null) return Component.translatable("message.vettura.road.not_piece");
		pieces.remove(level, piece, player);
		return Component.translatable("message.vettura.road.removed");
	}

	/**
	 * Removes the player's latest piece, found by UUID.
	 */
	public static Component undo(ServerPlayer player, ServerLevel level) {
		RoadPieces pieces = RoadPieces.of(level);
		RoadPieces.Piece piece = pieces.latest(player.getUUID());
		if (piece == null) return Component.translatable("message.vettura.road.nothing_to_undo");
		pieces.remove(level, piece, player);
		return Component.translatable("message.vettura.road.undone");
	}

	/**
	 * Without a pieces store, only road-shape blocks below stop the fill.
	 */
	static int bedDepth(BlockGetter level, BlockPos pos, boolean fill) {
		return bedDepth(level, pos, fill, null);
	}

	/** How many open blocks below {@code pos} are filled down to the ground; 0 when none is found. */
	static int bedDepth(BlockGetter level, BlockPos pos, boolean fill,
		@Nullable RoadPieces pieces) {
		// No fill, or road lying below, gives no bed.
		if (!fill || overRoad(level, pos, FILL_DEPTH, pieces)) return 0;
		// Counts the open blocks down to the first solid one. A solid block 4 below gives 3. No
		// solid block within `FILL_DEPTH` gives 0, so a cell over a deep drop gets no bed.
		for (int dy = 1; dy <= FILL_DEPTH; dy++) {
			BlockState s = level.getBlockState(pos.below(dy));
			if (!s.canBeReplaced() && !s.isAir()) return dy - 1;
		}
		return 0;
	}

	public static int templateBedDepth(BlockGetter level, BlockPos pos, List<BlockState> under,
		boolean fill) {
		return templateBedDepth(level, pos, under, fill, null);
	}

	/** The deeper of the template's own open bed column and the fill depth. */
	public static int templateBedDepth(BlockGetter level, BlockPos pos, List<BlockState> under,
		boolean fill, @Nullable RoadPieces pieces) {
		// Road below within the reach cancels the bed entirely.
		if (overRoad(level, pos, Math.max(under.size(), fill ? FILL_DEPTH : 0), pieces)) return 0;
		int own = 0;
		// Counts the open positions from the top down, up to the template's own column length.
		// Column length 3 with only the first two open gives 2.
		for (int dy = 1; dy <= under.size() && open(level, pos.below(dy)); dy++) own = dy;
		// A template with a deeper open column overrides a shallower fill.
		return Math.max(own, bedDepth(level, pos, fill, pieces));
	}

	/**
	 * Without a pieces store, only road-shape blocks count as road below.
	 */
	static boolean floats(BlockGetter level, BlockPos pos, boolean fill) {
		return floats(level, pos, fill, null);
	}

	/** Open below {@code pos} with no fill to stand on. */
	static boolean floats(BlockGetter level, BlockPos pos, boolean fill,
		@Nullable RoadPieces pieces) {
		// Open directly below and no bed to fill means the cell would hang, so it is laid as a
		// slab.
		BlockState s = level.getBlockState(pos.below());
		return (s.isAir() || s.canBeReplaced()) && bedDepth(level, pos, fill, pieces) == 0;
	}

	/** Whether the first solid block within {@code reach} below is road at least two blocks down. */
	static boolean overRoad(BlockGetter level, BlockPos pos, int reach,
		@Nullable RoadPieces pieces) {
		// Only the first solid block within `reach` matters.
		for (int dy = 1; dy <= reach; dy++) {
			BlockPos q = pos.below(dy);
			if (open(level, q)) continue;
			// Road counts only with at least two open blocks above it. Road 3 below counts, road 1
			// below does not.
			return dy - 1 >= 2 && roadBlock(level, q, pieces);
		}
		return false;
	}

	/** A road cell, or a block a piece placed that is still as it was placed. */
	static boolean roadBlock(BlockGetter level, BlockPos pos, @Nullable RoadPieces pieces) {
		// Air is never road.
		BlockState s = level.getBlockState(pos);
		if (s.isAir()) return false;
		// Road-shape blocks count whether or not any piece owns them.
		if (s.is(VetturaBlocks.ROAD_SHAPE.get())) return true;
		// Without a pieces store, plain blocks never count.
		if (pieces == null) return false;
		RoadPieces.Piece piece = pieces.at(pos);
		if (piece == null) return false;
		RoadPieces.Spot spot = piece.spots().get(pos);
		return spot != null && spot.placed().equals(s);
	}
}
