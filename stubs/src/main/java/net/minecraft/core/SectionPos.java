/* Stand-in skeleton for net.minecraft.core.SectionPos: not yet written. */
package net.minecraft.core;

public class SectionPos {
}
