/* Stand-in skeleton for net.neoforged.fml.ModList: not yet written. */
package net.neoforged.fml;

public class ModList {
}
