/* Stand-in skeleton for net.neoforged.neoforge.common.ModConfigSpec: not yet written. */
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}
