/*
 * Runs one workbench job at a time for the player who opened the menu, with the player's 36
 * inventory slots shown below it. make checks the index and the inventory, takes the inputs,
 * records the game-time start and tells the bench block entity. broadcastChanges, run on the
 * server as the menu updates, turns elapsed game time into progress, hands out the result and may
 * restart the job, while cancel and removed return the inputs. The recipe list is fixed when the
 * menu opens, so a recipe index means the same recipe on client and server.
 */
package com.ixrebex.vettura.workbench;

import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Workbench menu. Materials are taken from the player's inventory when a job starts
 * and given back if the job is cancelled or the menu is closed before it finishes.
 */
public class WorkbenchMenu extends AbstractContainerMenu
{
	/** Where the player's own inventory goes. */
	public static final int INV_X = 70;
	public static final int INV_Y = 156;

	private final BlockPos pos;

	/** The recipe list, sent to the client together with the menu. */
	private final List<WorkbenchRecipe> recipes;

	private final ContainerLevelAccess access;
	private final Player player;

	/** Which recipe is running (-1 = NONE) & how long it's been (ticks). It's Container Data, which gets synced anyway, so the bar fills itself. */
	private final DataSlot making = DataSlot.standalone(), elapsed = DataSlot.standalone(), duration = DataSlot.standalone();

	/** Game time at which the current job started. */
	private long start;
	/**
	 * When set, a finished job calls make again with the same recipe, which checks and takes the
	 * inputs anew.
	 */
	private boolean repeat;

	/** Client-side constructor, reading what the server wrote into buf. */
	public WorkbenchMenu(final int id, final Inventory inv, final RegistryFriendlyByteBuf buf)
	{
		this(id, inv, buf.readBlockPos(), WorkbenchRecipe.read(buf));
	}

	public WorkbenchMenu(final int id, final Inventory inv, final BlockPos pos, final List<WorkbenchRecipe> recipes)
	{
		super(VetturaMenus.WORKBENCH.get(), id);
		this.pos	= pos;
		this.recipes	= recipes;
		this.player	= inv.player;
		this.access	= ContainerLevelAccess.create(inv.player.level(), pos);

		// Set before the slot is registered, so both sides start with no job rather than recipe 0.
		this.making.set(-1);
		this.addDataSlot(this.making);
		this.addDataSlot(this.elapsed);
		this.addDataSlot(this.duration);

		// Menu slots 0 to 26 are inventory slots 9 to 35; for example row 1, column 2 is inventory
		// slot 20, drawn at x 106, y 174.
		for (int row = 0; row < 3; ++row)
			for (int col = 0; col < 9; ++col)
				this.addSlot(new Slot(inv, 9 + row * 9 + col, INV_X + col * 18, INV_Y + row * 18));

		// Menu slots 27 to 35 are the hotbar, inventory slots 0 to 8, in a row below the main
		// grid.
		for (int col = 0; col < 9; ++col)
			this.addSlot(new Slot(inv, col, INV_X + col * 18, 214));
	}

	public static void open(final ServerPlayer player, final BlockPos pos)
	{
		// The same list goes into the server menu and into the open data. write only drops recipes
		// from the end, so the client holds a prefix of this list and its indices still point at
		// the same recipes here.
		final List<WorkbenchRecipe> recipes = WorkbenchRecipe.all();

		player.openMenu(new SimpleMenuProvider((id, inv, p) -> new WorkbenchMenu(id, inv, pos, recipes),
				Component.translatable("block.vettura.workbench")),
				buf -> { buf.writeBlockPos(pos); WorkbenchRecipe.write(buf, recipes); });
	}

	public List<WorkbenchRecipe> recipes() { return this.recipes; }
	public BlockPos pos() { return this.pos; }

	public int making() { return this.making.get(); }
	public int elapsed() { return this.elapsed.get(); }
	public int duration() { return this.duration.get(); }

	// Counts matching items without extra components in the player's main inventory.
	public static int count(final Player player, final ItemStack item)
	{
		int n = 0;
		for (final ItemStack s : player.getInventory().items)
			if (ItemStack.isSameItem(s, item) && s.isComponentsPatchEmpty()) n += s.getCount();
		return n;
	}

	// Whether the player has all inputs of the recipe; always true in creative.
	public static boolean affords(final Player player, final WorkbenchRecipe r)
	{
		if (player.getAbilities().instabuild) return true;

		for (final ItemStack in : r.inputs())
			if (count(player, in) < in.getCount()) return false;

		return true;
	}

	/** START the job. Rejected if you already have one, if it doesn't exist, & if the player doesn't HAVE the inventory. */
	public void make(final int index, final boolean again)
	{
		// One job per menu, and an index from the client that falls outside the list is ignored.
		if (this.making.get() >= 0 || index < 0 || index >= this.recipes.size()) return;
		final WorkbenchRecipe r = this.recipes.get(index);
		if (!affords(this.player, r)) return;

		// Creative players pay nothing here and get nothing back in cancel.
		if (!this.player.getAbilities().instabuild)
			for (final ItemStack in : r.inputs()) this.take(in);

		final Level level = this.player.level();
		this.start    = level.getGameTime();
		this.repeat   = again;
		this.making.set(index);
		this.elapsed.set(0);
		this.duration.set(r.ticks());

		// Show the bench as working.
		if (level.getBlockEntity(this.pos) instanceof final WorkbenchBlockEntity bench)
			bench.begin(r.job(), this.start, r.ticks());

		level.playSound(null, this.pos, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 0.5F, 1.1F);
	}

	/** Quit that work, and give each material back. */
	public void cancel()
	{
		final int index = this.making.get();
		if (index < 0) return;

		this.making.set(-1);
		this.elapsed.set(0);

		if (!this.player.getAbilities().instabuild)
			for (final ItemStack in : this.recipes.get(index).inputs())
				this.player.getInventory().placeItemBackInInventory(in.copy());

		// Passing this menu's start means end clears the bench only if the bench still shows this
		// menu's job.
		if (this.player.level().getBlockEntity(this.pos) instanceof final WorkbenchBlockEntity bench)
			bench.end(this.start);
	}

	/** Removes the input's items from the player's inventory. */
	private void take(final ItemStack input)
	{
		int left = input.getCount();
		for (final ItemStack s : this.player.getInventory().items)
		{
			if (left <= 0) break;
			if (!ItemStack.isSameItem(s, input) || !s.isComponentsPatchEmpty()) continue;

			final int n = Math.min(left, s.getCount());
			s.shrink(n);
			left -= n;
		}
	}

	/**
	 * Progress is measured in game time since the job started.
	 * A finished job hands out its result and starts again if repeat is on.
	 */
	@Override
	public void broadcastChanges()
	{
		final int index = this.making.get();
		if (index >= 0 && !this.player.level().isClientSide)
		{
			final WorkbenchRecipe r = this.recipes.get(index);
			final Level level = this.player.level();

			// Example: with 80 ticks, a start of 1000 and a game time of 1050, done is 50; at 1090
			// it is clamped to 80 and the job finishes. The max with zero keeps a start later than
			// the current time from going negative.
			final int done = (int) Math.min(r.ticks(), Math.max(0, level.getGameTime() - this.start));
			this.elapsed.set(done);

			if (done >= r.ticks())
			{
				// making must be -1 before the restart below, or make would reject the restart as
				// already busy.
				this.making.set(-1);
				this.elapsed.set(0);

				// Give the result; drop it above the bench if the inventory is full.
				final ItemStack out = r.result().copy();
				// add shrinks out by whatever fit, so only the remainder is dropped.
				if (!this.player.getInventory().add(out) && !out.isEmpty())
					Block.popResource(level, this.pos.above(), out);

				level.playSound(null, this.pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.35F, 1.3F);

				// end gets the old start before make overwrites it for the next run.
				if (level.getBlockEntity(this.pos) instanceof final WorkbenchBlockEntity bench)
					bench.end(this.start);

				// If the player can no longer afford the recipe, make returns early and the bench
				// stays idle.
				if (this.repeat) this.make(index, true);
			}
		}
		super.broadcastChanges();
	}

	/**
	 * Closing the menu cancels a running job and returns its materials.
	 */
	@Override
	public void removed(final Player player)
	{
		super.removed(player);
		// A job that has already finished has making at -1, so cancel then gives nothing back.
		if (!player.level().isClientSide) this.cancel();
	}

	@Override
	public boolean stillValid(final Player player)
	{
		return stillValid(this.access, player, VetturaBlocks.WORKBENCH.get());
	}


	// Shift-clicking moves a stack between the main inventory and the hotbar.
	@Override
	public ItemStack quickMoveStack(final Player player, final int index)
	{
		final Slot slot = this.slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		final ItemStack stack = slot.getItem();
		final ItemStack was   = stack.copy();

		// Menu indices below 27 are the main inventory and move to the hotbar (27 to 35); hotbar
		// stacks move to the main inventory.
		if (index < 27 ? !this.moveItemStackTo(stack, 27, 36, false)
		               : !this.moveItemStackTo(stack,  0, 27, false))
			return ItemStack.EMPTY;

		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		if (stack.getCount() == was.getCount()) return ItemStack.EMPTY;

		slot.onTake(player, stack);
		return was;
	}
}
