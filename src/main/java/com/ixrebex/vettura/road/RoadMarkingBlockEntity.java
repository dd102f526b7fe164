/*
 * Stores up to 8 road marks for one marking block and keeps clients in step. On the server
 * setMarks keeps an immutable copy and triggers a block update. getUpdateTag and getUpdatePacket
 * send the full saved marks. On the client onDataPacket passes them to loadAdditional, which
 * reloads them and asks for new model data. getModelData gives the renderer the marks and the
 * block state below.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.registry.VetturaBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Holds the road marks painted above a road block. */
public class RoadMarkingBlockEntity extends BlockEntity {

	/** Model data: the marks to draw, and the road block below (for its texture). */
	public static final ModelProperty<List<RoadMark>> MARKS = new ModelProperty<>();
	/**
	 * Null when the entity has no level.
	 */
	public static final ModelProperty<BlockState> UNDER = new ModelProperty<>();

	/**
	 * Always an immutable list, never null.
	 */
	private List<RoadMark> marks = List.of();

	public RoadMarkingBlockEntity(BlockPos pos, BlockState state) {
		super(VetturaBlocks.ROAD_MARKING_ENTITY.get(), pos, state);
	}

	public List<RoadMark> marks() { return marks; }

	/** Replaces the marks (at most 8) and pushes the new appearance to players. */
	public void setMarks(List<RoadMark> all) {
		// Marks past the eighth are dropped; an unchanged list skips the save and the update.
		var next = List.copyOf(all.size() > 8 ? all.subList(0, 8) : all);
		if (next.equals(marks)) return;
		marks = next;
		setChanged();
		// Send the change to clients so the model is rebuilt.
		if (level != null && !level.isClientSide) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		var list = new ListTag();
		for (var m : marks) list.add(m.save());
		tag.put("Marks", list);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		var read = new ArrayList<RoadMark>();
		var list = tag.getList("Marks", Tag.TAG_COMPOUND);
		// Reading stops at 8; entries RoadMark.load returns null for are skipped.
		for (int i = 0; i < list.size() && read.size() < 8; i++) {
			var m = RoadMark.load(list.getCompound(i));
			if (m != null) read.add(m);
		}
		marks = List.copyOf(read);

		// On the client, refresh the model data and re-render the block.
		if (level != null && level.isClientSide) {
			// Rebuilds the model from the newly loaded marks.
			requestModelDataUpdate();
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
		}
	}

	@Override
	public ModelData getModelData() {
		return ModelData.builder()
				.with(MARKS, marks)
				.with(UNDER, level != null ? level.getBlockState(worldPosition.below()) : null)
				.build();
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

	@Override
	public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
							 HolderLookup.Provider registries) {
		// An empty tag leaves the current marks unchanged.
		if (!packet.getTag().isEmpty()) loadAdditional(packet.getTag(), registries);
	}
}
