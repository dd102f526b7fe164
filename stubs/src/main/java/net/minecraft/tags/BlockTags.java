/* Stand-in skeleton for net.minecraft.tags.BlockTags: not yet written. */
package net.minecraft.tags;

public class BlockTags {
}
