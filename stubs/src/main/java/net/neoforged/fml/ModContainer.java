/* Stand-in skeleton for net.neoforged.fml.ModContainer: not yet written. */
package net.neoforged.fml;

public class ModContainer {
}
