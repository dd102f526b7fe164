/* Stand-in skeleton for net.neoforged.fml.loading.FMLPaths: not yet written. */
package net.neoforged.fml.loading;

public class FMLPaths {
}
