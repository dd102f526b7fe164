/* Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponents: the item component types the mod uses, registered into BuiltInRegistries.DATA_COMPONENT_TYPE under their vanilla ids. */
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents");
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = register("writable_book_content");
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content");

    private DataComponents() {
    }

    /**
     * Each type is built with no codec, unlike the game, whose types here carry save and network
     * codecs.
     */
    private static <T> DataComponentType<T> register(final String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, DataComponentType.<T>builder().build());
    }
}
