/*
 * Holds the bench's current job code, its start game time and its length in ticks, saves them and
 * sends them to clients in view. WorkbenchMenu calls begin when a job starts and end with the same
 * start time when the job finishes or is cancelled. Both methods flip WORKING on this block and
 * its other half, then push the data. Clients receive the same tag that saveAdditional writes,
 * through getUpdatePacket, and onDataPacket reads it back with loadAdditional.
 */
package com.ixrebex.vettura.workbench;

import com.ixrebex.vettura.registry.VetturaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Stores what the Workbench is currently making, when it started and how long it takes.
 * Changes are saved and also sent to nearby clients so the bench model can show the job.
 */
public class WorkbenchBlockEntity extends BlockEntity
{
	/**
	 * Job codes kept in job and saved under "Job". WorkbenchRecipe.job picks WHEEL or PANEL, and
	 * zero, which is also what a missing tag reads as, means nothing is being made.
	 */
	public static final int IDLE = 0;
	public static final int WHEEL      = 1;
	public static final int PANEL      = 2;

	private int job      = IDLE;
	private long start;
	private int ticks;

	public WorkbenchBlockEntity(final BlockPos pos, final BlockState state)
	{
		super(VetturaBlocks.WORKBENCH_ENTITY.get(), pos, state);
	}

	public int       job()        { return job; }
	public long      start()      { return start; }
	public int       ticks()      { return ticks; }

	public void begin(final int job, final long start, final int ticks)
	{
		this.job = job; this.start = start; this.ticks = ticks;
		// Any code other than IDLE counts as working, so calling begin with IDLE also clears the
		// WORKING state.
		this.working(job != WorkbenchBlockEntity.IDLE);
		this.changed();
	}

	public void end(final long s)
	{
		// Only ends the job that was started at the given game time.
		if (this.job != WorkbenchBlockEntity.IDLE && this.start == s)
		{
			// Matching on start keeps an old end from clearing a newer job, for example when a
			// repeated job finishes and the menu ends the old start before begin records the new
			// one.
			this.job = WorkbenchBlockEntity.IDLE;
			this.working(false);
			this.changed();
		}
	}

	/**
	 * Sets WORKING on both halves of the bench, since each half picks its own model.
	 * Does nothing if the state already matches, to avoid needless block updates.
	 */
	private void working(final boolean on)
	{
		final Level level = this.level;
		if (level == null || level.isClientSide) return;

		final BlockState state = this.getBlockState();
		if (!state.hasProperty(WorkbenchBlock.WORKING)) return;
		if (state.getValue(WorkbenchBlock.WORKING) == on) return;

		// toOther gives the direction from this half to its partner. The partner is written only
		// if it is still the same block, so a neighbour that was broken or replaced is left alone.
		final BlockPos other = this.worldPosition.relative(WorkbenchBlock.toOther(state));

		level.setBlock(this.worldPosition, state.setValue(WorkbenchBlock.WORKING, on), Block.UPDATE_ALL);
		final BlockState theirs = level.getBlockState(other);
		if (theirs.is(state.getBlock()))
			level.setBlock(other, theirs.setValue(WorkbenchBlock.WORKING, on), Block.UPDATE_ALL);
	}

	/** SetChanged() only says "eventually save this". Clients nearby know nothing until we tell them. */
	private void changed()
	{
		this.setChanged();
		if (this.level != null && !this.level.isClientSide)
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
	}

	@Override
	protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries)
	{
		super.saveAdditional(tag, registries);
		tag.putInt("Job", this.job);
		tag.putLong("Start", this.start);
		tag.putInt("Ticks", this.ticks);
	}

	@Override
	protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries)
	{
		super.loadAdditional(tag, registries);
		this.job	= tag.getInt("Job");
		this.start	= tag.getLong("Start");
		this.ticks	= tag.getInt("Ticks");
	}

	@Override
	public CompoundTag getUpdateTag(final HolderLookup.Provider registries)
	{
		// Clients get the whole saved tag (job, start, ticks), so any field added to
		// saveAdditional reaches them as well.
		return this.saveWithoutMetadata(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket()
	{
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void onDataPacket(final Connection connection, final ClientboundBlockEntityDataPacket packet, final HolderLookup.Provider registries)
	{
		// An empty tag is ignored, so a packet without data does not reset the job fields to zero.
		if (!packet.getTag().isEmpty())
			this.loadAdditional(packet.getTag(), registries);
	}

	/**
	 * Render box reaching past this block, so the job is still drawn when only the other half of the bench is in view.
	 */
	public AABB renderBox()
	{
		// Worked example for a block at the origin: inflate spreads x and z from -1.2 to 2.2, and
		// expandTowards raises the top from 1 to 1.6.
		return new AABB(this.worldPosition).inflate(1.2, 0, 1.2).expandTowards(0, 0.6, 0);
	}
}
