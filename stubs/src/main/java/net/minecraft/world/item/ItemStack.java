/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemStack: an item with a count, damage and a patched
   map of data components; copies, splits and merges as the game does, and saves to / loads from
   {id, count, components} NBT (the custom-data components and damage) and the network. */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private static final String DAMAGE_KEY = "minecraft:damage";

    /** Any stack, empty ones included, as the saved NBT compound (empty compound for an empty stack). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
        (buf, stack) -> buf.writeNbt(stack.saveOptional(buf.registryAccess())),
        buf -> {
            // Only the saved NBT crosses the network here, so anything save drops is lost; the
            // game's codec sends the count, item and whole component patch.
            final CompoundTag tag = buf.readNbt();
            return tag == null ? EMPTY : parseOptional(buf.registryAccess(), tag);
        });

    @Nullable
    private final Item item;
    private int count;
    private int damage;
    private final PatchedDataComponentMap components;

    public ItemStack(final ItemLike item) {
        this(item, 1);
    }

    public ItemStack(final ItemLike item, final int count) {
        this(item == null ? null : item.asItem(), count, new PatchedDataComponentMap(DataComponentMap.EMPTY));
    }

    private ItemStack(@Nullable final Item item, final int count, final PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    private ItemStack(final Void nothing) {
        this(null, 0, new PatchedDataComponentMap(DataComponentMap.EMPTY));
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(final Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(final int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(final int amount) {
        setCount(count + amount);
    }

    public void shrink(final int amount) {
        grow(-amount);
    }

    public ItemStack split(final int amount) {
        final int taken = Math.min(amount, getCount());
        final ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        final ItemStack copy = new ItemStack(item, count, components.copy());
        copy.damage = damage;
        return copy;
    }

    public ItemStack copyWithCount(final int count) {
        if (isEmpty()) return EMPTY;
        final ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    // ---- durability ----

    public boolean isDamageableItem() {
        return !isEmpty() && getItem().maxDamage > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(final int damage) {
        if (this != EMPTY) this.damage = Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public int getMaxDamage() {
        return getItem().maxDamage;
    }

    /** Wears the stack by amount; a stack worn out loses one item and starts fresh. Creative players do no wear. */
    public void hurtAndBreak(final int amount, final LivingEntity entity, final EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || entity.level().isClientSide) return;
        if (entity instanceof Player player && player.getAbilities().instabuild) return;
        // Unlike the game, wear here is not reduced by enchantments, and no break notice reaches
        // the entity when the stack wears out.
        final int worn = damage + amount;
        if (worn >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        } else {
            damage = worn;
        }
    }

    public boolean isBarVisible() {
        return getItem().isBarVisible(this);
    }

    public int getBarWidth() {
        return getItem().getBarWidth(this);
    }

    public int getBarColor() {
        return getItem().getBarColor(this);
    }

    // ---- data components ----

    @Override
    public DataComponentMap getComponents() {
        return components;
    }

    @Nullable
    public <T> T set(final DataComponentType<? super T> type, @Nullable final T value) {
        return this == EMPTY ? null : components.set(type, value);
    }

    @Nullable
    public <T> T remove(final DataComponentType<? extends T> type) {
        return this == EMPTY ? null : components.remove(type);
    }

    @Nullable
    public <T> T update(final DataComponentType<T> type, final T fallback, final UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    /** True when the stack carries nothing beyond its item's defaults. */
    public boolean isComponentsPatchEmpty() {
        return !components.isPatched() && damage == 0;
    }

    public static boolean isSameItem(final ItemStack a, final ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(final ItemStack a, final ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(final ItemStack a, final ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- names and tooltips ----

    public Component getHoverName() {
        // The game returns a custom name component first when one is set; this stub always asks
        // the item.
        return getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId();
    }

    public boolean hasFoil() {
        // In the game a glint-override component decides before the item is asked; here only the
        // item answers.
        return getItem().isFoil(this);
    }

    public List<Component> getTooltipLines(final Item.TooltipContext context, @Nullable final Player player,
                                           final TooltipFlag flag) {
        // Only the name and the item's own hover text go in; the game also adds lines from
        // components and attributes, and the item id with advanced tooltips.
        final List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    // ---- use ----

    public InteractionResult useOn(final UseOnContext context) {
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult interactLivingEntity(final Player player, final LivingEntity target,
                                                  final InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    public ItemStack finishUsingItem(final Level level, final LivingEntity user) {
        return getItem().finishUsingItem(this, level, user);
    }

    public void inventoryTick(final Level level, final Entity entity, final int slot, final boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public int getUseDuration(final LivingEntity user) {
        return getItem().getUseDuration(this, user);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void onUseTick(final Level level, final LivingEntity user, final int remaining) {
        getItem().onUseTick(level, user, this, remaining);
    }

    public void releaseUsing(final Level level, final LivingEntity user, final int timeLeft) {
        getItem().releaseUsing(this, level, user, timeLeft);
    }

    // ---- saving ----

    public Tag save(final HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(final HolderLookup.Provider registries, final Tag prefix) {
        final CompoundTag tag = (CompoundTag) prefix;
        // An empty stack gives back the prefix tag unchanged here, where the game throws an
        // IllegalStateException.
        if (isEmpty()) return tag;
        final ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        tag.putString("id", String.valueOf(id));
        tag.putInt("count", count);
        final CompoundTag saved = new CompoundTag();
        // Only CustomData-valued components and the damage are written; the game's codec writes
        // every patched component.
        for (final DataComponentType<?> type : components.keySet()) {
            final ResourceLocation typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (typeId != null && components.get(type) instanceof CustomData data) saved.put(typeId.toString(), data.copyTag());
        }
        if (damage > 0) saved.putInt(DAMAGE_KEY, damage);
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    public Tag saveOptional(final HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(final HolderLookup.Provider registries, final Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        final ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null) return Optional.empty();
        final Item air = Items.AIR; // reading Items registers the vanilla items
        final Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == air) return Optional.empty();
        // The count is taken as stored, with none of the 1 to 99 range check the game's codec
        // applies.
        final ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
        if (compound.contains("components")) {
            final CompoundTag saved = compound.getCompound("components");
            stack.damage = Math.max(0, saved.getInt(DAMAGE_KEY));
            // Only the custom data and block entity data components are read back, matching what
            // save keeps.
            for (final DataComponentType<CustomData> type : List.of(DataComponents.CUSTOM_DATA, DataComponents.BLOCK_ENTITY_DATA)) {
                final ResourceLocation typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (typeId != null && saved.get(typeId.toString()) instanceof CompoundTag data) {
                    stack.set(type, CustomData.of(data));
                }
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(final HolderLookup.Provider registries, final CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
