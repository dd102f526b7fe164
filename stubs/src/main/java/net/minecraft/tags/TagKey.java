/* Stand-in skeleton for net.minecraft.tags.TagKey: not yet written. */
package net.minecraft.tags;

public class TagKey {
}
