/* Stand-in for Minecraft 1.21.1's net.minecraft.tags.BlockTags: the vanilla block tag keys the mod tests against. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only these keys are declared in this stub, while vanilla BlockTags declares many more block
 * tags.
 */
public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");

    private BlockTags() {
    }

    private static TagKey<Block> create(final String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
