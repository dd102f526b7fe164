/* Stand-in skeleton for net.neoforged.fml.common.Mod: not yet written. */
package net.neoforged.fml.common;

public @interface Mod {
}
