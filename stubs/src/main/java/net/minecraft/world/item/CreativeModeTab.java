/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.CreativeModeTab: a titled tab with an icon whose item
   list is produced by its display-items generator. */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final CreativeModeTab.DisplayItemsGenerator displayItemsGenerator;
    @Nullable
    private List<ItemStack> displayItems;

    CreativeModeTab(final Component displayName, final Supplier<ItemStack> iconGenerator,
                    final CreativeModeTab.DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public static CreativeModeTab.Builder builder() {
        return new CreativeModeTab.Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ItemStack getIconItem() {
        // Calls the supplier on every call, where vanilla calls it once and keeps the stack.
        return iconGenerator.get();
    }

    public void buildContents(final CreativeModeTab.ItemDisplayParameters parameters) {
        final List<ItemStack> items = new ArrayList<>();
        // Keeps every stack, duplicates included, while vanilla throws when the same item and
        // components are added twice and skips items whose features are disabled.
        displayItemsGenerator.accept(parameters, items::add);
        displayItems = items;
    }

    public Collection<ItemStack> getDisplayItems() {
        // Vanilla returns an empty collection until buildContents runs, instead of building one
        // here with no features or registries.
        if (displayItems == null) buildContents(new ItemDisplayParameters(FeatureFlagSet.of(), false, null));
        return displayItems;
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private CreativeModeTab.DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        public CreativeModeTab.Builder title(final Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public CreativeModeTab.Builder icon(final Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public CreativeModeTab.Builder displayItems(final CreativeModeTab.DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output);
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions,
                                        @Nullable HolderLookup.Provider holders) {
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(final ItemLike item) {
            accept(new ItemStack(item));
        }
    }
}
