/*
 * Holds one trunk's items as placed entries, each anchored at its top-left cell in a section, plus
 * an overflow list for stacks that found no room. All placement goes through fits, which checks
 * section bounds, the optional reserved rectangle and overlap with every other footprint. findSpot
 * scans for the first cell where fits passes, and insert first tops up matching unlocked entries
 * and then places the rest through findSpot. place itself checks nothing, so callers run fits or
 * findSpot first. save writes entries and then overflow, and load replays them: stacks whose saved
 * place still fits go back there, and the rest are placed anew or spilled.
 */
package com.ixrebex.vettura.vehicle.cargo;

import com.ixrebex.vettura.StackTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An item grid's contents, held as absolute placements: each item stores the section and cell
 * of its top-left corner. Stacks that find no room are kept in an overflow list.
 */
public final class GridStorage {

    /** One placed stack and where it sits on the grid. */
    public static final class Entry {
        /** The real stack; topping up grows it in place. */
        private ItemStack stack;
        /**
         * Index into the layout's sections.
         */
        private int section;
        /**
         * x and y are the top-left cell of the footprint within its section, counted from 0.
         */
        private int x;
        private int y;
        /**
         * When set, the footprint's width and height are swapped, unless the entry has a fixed
         * size.
         */
        private boolean rotated;
        /** Whether {@link GridStorage#insert} and {@link GridStorage#prune} leave this entry alone. Off by default. */
        private boolean locked;
        /**
         * The footprint this entry holds when it is not simply the stack's natural one turned.
         * Null when unset, and not saved.
         */
        @Nullable
        private ItemSizes.Size fixed;

        Entry(ItemStack stack, int section, int x, int y, boolean rotated) {
            this.stack = stack;
            this.section = section;
            this.x = x;
            this.y = y;
            this.rotated = rotated;
        }

        public ItemStack stack() { return stack; }

        public int section() { return section; }

        public int x() { return x; }

        public int y() { return y; }

        public boolean rotated() { return rotated; }

        /** @see GridStorage#lock(Entry) */
        public boolean locked() { return locked; }

        /** Replaces the stack held here, keeping the placement. */
        void setStack(ItemStack stack) {
            this.stack = stack;
        }
    }

    /** An area of cells that no item may be placed over. */
    public record Reserved(int section, int x, int y, int w, int h) {}

    /** A place an item can be dropped: which section, which cell, and whether turned. */
    public record Spot(int section, int x, int y, boolean rotated) {}

    private final GridLayout layout;
    /** Which side this grid lives on; passed to the item size lookup. */
    private final boolean client;
    /**
     * Order matters: at returns the first covering entry, insert tops up in this order, and save
     * writes in this order.
     */
    private final List<Entry> entries = new ArrayList<>();
    /** Stacks the grid had no room for, kept rather than deleted. */
    private final List<ItemStack> overflow = new ArrayList<>();

    /**
     * At most one blocked area; null means none. Only fits consults it, so at never reports it.
     */
    @Nullable private Reserved reserved;

    public GridStorage(GridLayout layout, boolean client) {
        this.layout = layout;
        this.client = client;
    }

    public GridLayout layout() {
        return layout;
    }

    public List<Entry> entries() {
        // A read-only live view; changes go through place, remove and prune.
        return Collections.unmodifiableList(entries);
    }

    public List<ItemStack> overflow() {
        return Collections.unmodifiableList(overflow);
    }

    public boolean isEmpty() {
        // Entries whose stacks have been emptied still count until prune removes them.
        return entries.isEmpty() && overflow.isEmpty();
    }

    @Nullable
    public Reserved reserved() {
        return reserved;
    }

    public void reserve(@Nullable Reserved reserved) {
        this.reserved = reserved;
    }

    /** The footprint a stack takes at the given rotation. */
    public ItemSizes.Size footprint(ItemStack stack, boolean rotated) {
        return ItemSizes.of(stack, client).turned(rotated);
    }

    /** The footprint this entry holds: its fixed size when it has one, else its natural one. */
    public ItemSizes.Size footprint(Entry entry) {
        // A fixed size is used exactly as stored and is not turned by the entry's rotation flag.
        return entry.fixed != null ? entry.fixed : footprint(entry.stack, entry.rotated);
    }

    /** The entry that covers the given cell, if one does. */
    @Nullable
    public Entry at(int section, int x, int y) {
        // Linear scan. Because place checks nothing, entries can overlap, and then the first one
        // in list order wins.
        for (Entry e : entries) {
            if (e.section != section) continue;
            ItemSizes.Size s = footprint(e);
            // Ranges are half-open: an entry at x=2 with width 2 covers cells 2 and 3 but not 4.
            if (x >= e.x && x < e.x + s.w() && y >= e.y && y < e.y + s.h()) return e;
        }
        return null;
    }

    /**
     * Whether a stack's footprint, anchored at a cell, lies wholly inside the section and off the
     * reserved area and every other footprint. {@code ignore}, when given, is an entry left out of
     * the overlap test, such as the one being moved.
     */
    public boolean fits(ItemStack stack, int section, int x, int y, boolean rotated, @Nullable Entry ignore) {
        // An empty stack never fits, and neither does a section index outside the layout.
        if (stack.isEmpty() || section < 0 || section >= layout.size()) return false;
        GridLayout.Section sec = layout.section(section);
        ItemSizes.Size s = footprint(stack, rotated);
        // The far edge may equal the section size: a 2-wide footprint in a 4-wide section fits at
        // x=2 (2+2=4) but not at x=3 (3+2=5).
        if (x < 0 || y < 0 || x + s.w() > sec.w() || y + s.h() > sec.h()) return false;

        // The reserved area blocks placement just as an item does.
        Reserved r = reserved;
        // Rectangles that only touch edges do not overlap: with a reservation at x=0 and w=2, an
        // item at x=2 passes because 2 < 0+2 is false.
        if (r != null && r.section() == section
                && x < r.x() + r.w() && r.x() < x + s.w()
                && y < r.y() + r.h() && r.y() < y + s.h()) return false;

        for (Entry e : entries) {
            // ignore is compared by identity, so only that exact entry is skipped.
            if (e == ignore || e.section != section) continue;
            ItemSizes.Size o = footprint(e);
            if (x < e.x + o.w() && e.x < x + s.w()
                    && y < e.y + o.h() && e.y < y + s.h()) return false;
        }
        return true;
    }

    /**
     * Finds a place for a stack, trying every section in order and preferring it unturned.
     * Returns null when nothing fits anywhere.
     */
    @Nullable
    public Spot findSpot(ItemStack stack) {
        // The natural size only decides whether a turned attempt is worth making; for a square
        // footprint, turning gives the same shape.
        ItemSizes.Size size = ItemSizes.of(stack, client);
        for (int section = 0; section < layout.size(); section++) {
            GridLayout.Section sec = layout.section(section);
            // Rows are scanned top to bottom and cells left to right within each section, so the
            // result is the lowest section, then the topmost row, then the leftmost free cell.
            for (int y = 0; y < sec.h(); y++) {
                for (int x = 0; x < sec.w(); x++) {
                    if (fits(stack, section, x, y, false, null)) return new Spot(section, x, y, false);
                    // At each cell the unturned footprint is tried before the turned one, and both
                    // are tried before moving to the next cell.
                    if (size.w() != size.h() && fits(stack, section, x, y, true, null)) {
                        return new Spot(section, x, y, true);
                    }
                }
            }
        }
        return null;
    }

    /** Puts a stack down without checking anything; callers check with {@link #fits} first. */
    public Entry place(ItemStack stack, int section, int x, int y, boolean rotated) {
        // The stack is stored by reference, so later changes to it through the caller show up in
        // the entry.
        Entry e = new Entry(stack, section, x, y, rotated);
        entries.add(e);
        return e;
    }

    /** Puts a stack down with a fixed footprint and lock state instead of its natural one and unlocked. */
    public Entry place(ItemStack stack, int section, int x, int y, boolean rotated,
            ItemSizes.Size size, boolean locked) {
        // The fixed size replaces the natural footprint wherever footprint(Entry) is used,
        // including at and the overlap test in fits. Neither the fixed size nor the lock is
        // written by save.
        Entry e = place(stack, section, x, y, rotated);
        e.fixed = size;
        e.locked = locked;
        return e;
    }

    /** Excludes an entry from being topped up by {@link #insert} and removed by {@link #prune}. */
    public void lock(Entry entry) {
        entry.locked = true;
    }

    public void remove(Entry entry) {
        // Entry does not override equals, so removal matches this exact instance.
        entries.remove(entry);
    }

    /** Removes and returns a spilled stack, or {@link ItemStack#EMPTY} if the index is out of range. */
    public ItemStack takeOverflow(int index) {
        // An out-of-range index yields EMPTY instead of throwing.
        return index >= 0 && index < overflow.size() ? overflow.remove(index) : ItemStack.EMPTY;
    }

    /**
     * Puts an incoming stack into the grid: topping up any unlocked entries already holding the
     * same item first, then placing whatever is left. Takes from {@code stack} whatever it places
     * or joins; whatever it cannot take, it leaves.
     *
     * <p>{@code true} when it took any part of the stack.
     */
    public boolean insert(ItemStack stack) {
        // Kept so the result can report whether any part of the stack was taken.
        int before = stack.getCount();

        for (Entry e : entries) {
            if (stack.isEmpty()) break;
            // Locked entries are never topped up, and only stacks with the same item and the same
            // components merge.
            if (e.locked || !ItemStack.isSameItemSameComponents(e.stack, stack)) continue;
            // Room is capped at 64 even when the item allows more. For example, an entry holding
            // 60 of an item that stacks to 64 has room 4, so an incoming 10 gives 4 and keeps 6.
            int room = Math.min(e.stack.getMaxStackSize(), 64) - e.stack.getCount();
            // Room can be zero or negative when the entry is full or holds more than the cap, so
            // such entries are skipped.
            if (room <= 0) continue;
            int moved = Math.min(room, stack.getCount());
            e.stack.grow(moved);
            stack.shrink(moved);
        }

        // Each new spot receives at most one full stack, split off the incoming stack, so the loop
        // ends either when the stack is used up or when findSpot finds no room.
        while (!stack.isEmpty()) {
            Spot spot = findSpot(stack);
            // Whatever cannot be placed stays in the caller's stack; insert never adds to
            // overflow.
            if (spot == null) break;
            // Unlike topping up, this uses the item's own maximum. For example, 100 items that
            // stack to 64 become a 64 in the first spot and a 36 in the next.
            int moved = Math.min(stack.getMaxStackSize(), stack.getCount());
            place(stack.split(moved), spot.section(), spot.x(), spot.y(), spot.rotated());
        }
        // True when at least one item was taken, even if some of the stack was left behind.
        return stack.getCount() < before;
    }

    /** Removes every emptied entry except locked ones, and every empty overflow stack. */
    public void prune() {
        // Locked entries stay even when empty, which keeps their cells held.
        entries.removeIf(e -> !e.locked && e.stack.isEmpty());
        overflow.removeIf(ItemStack::isEmpty);
    }

    /** Every stack on the grid, placed entries first and overflow after. */
    public List<ItemStack> stacks() {
        // The stacks are the live objects, not copies, so changes to them change the grid.
        List<ItemStack> out = new ArrayList<>(entries.size() + overflow.size());
        for (Entry e : entries) out.add(e.stack);
        out.addAll(overflow);
        return out;
    }

    /**
     * Writes the non-empty stacks as a list, each carrying a running {@code Slot} number and its
     * placement in {@code GridSec}/{@code GridX}/{@code GridY} (and {@code GridRot} when turned).
     * {@code GridOverflow} marks a stack from the overflow list.
     */
    public ListTag save() {
        ListTag list = new ListTag();
        int slot = 0;
        for (Entry e : entries) {
            // Empty entries are skipped, so slot numbers count only the stacks that are written.
            if (e.stack.isEmpty()) continue;
            CompoundTag tag = StackTags.save(e.stack);
            // Section, x and y always fit a byte, since the layout allows at most 32 sections, 16
            // columns and 32 rows.
            tag.putByte("Slot", (byte) slot++);
            tag.putByte("GridSec", (byte) e.section);
            tag.putByte("GridX", (byte) e.x);
            tag.putByte("GridY", (byte) e.y);
            // GridRot is written only when true; load reads a missing GridRot as false.
            if (e.rotated) tag.putBoolean("GridRot", true);
            list.add(tag);
        }
        // Overflow stacks carry no placement, only the flag, so load always sends them through
        // findSpot.
        for (ItemStack stack : overflow) {
            if (stack.isEmpty()) continue;
            CompoundTag tag = StackTags.save(stack);
            tag.putByte("Slot", (byte) slot++);
            tag.putBoolean("GridOverflow", true);
            list.add(tag);
        }
        return list;
    }

    /**
     * Reads a list back. Stacks whose recorded place no longer fits, or that have none, are
     * placed wherever there is room, and spill into the overflow list when there is none.
     */
    public static GridStorage load(GridLayout layout, @Nullable ListTag list, boolean client) {
        GridStorage storage = new GridStorage(layout, client);
        // A null list yields an empty grid.
        if (list == null) return storage;

        // Stacks without a usable place are held back until every saved placement is restored, so
        // they cannot take cells that later saved stacks recorded.
        List<ItemStack> homeless = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ItemStack stack = StackTags.load(tag);
            if (stack.isEmpty()) continue;

            // A stack counts as placed only when it is not flagged as overflow and has a numeric
            // GridX.
            if (!tag.getBoolean("GridOverflow") && tag.contains("GridX", Tag.TAG_ANY_NUMERIC)) {
                int section = tag.getByte("GridSec");
                int x = tag.getByte("GridX");
                int y = tag.getByte("GridY");
                boolean rotated = tag.getBoolean("GridRot");
                // The fit check rejects a saved place that lies outside the current layout or
                // overlaps a stack loaded earlier, for example after the layout has shrunk. The
                // reservation is not yet set on a new storage, so it plays no part here.
                if (storage.fits(stack, section, x, y, rotated, null)) {
                    storage.place(stack, section, x, y, rotated);
                    continue;
                }
            }
            homeless.add(stack);
        }

        // Held-back stacks are tried in their saved order, each placed whole without splitting,
        // and go to overflow when no spot remains.
        for (ItemStack stack : homeless) {
            Spot spot = storage.findSpot(stack);
            if (spot != null) storage.place(stack, spot.section(), spot.x(), spot.y(), spot.rotated());
            else storage.overflow.add(stack);
        }
        return storage;
    }
}
