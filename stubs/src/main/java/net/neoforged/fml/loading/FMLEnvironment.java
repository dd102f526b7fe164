/* Stand-in skeleton for net.neoforged.fml.loading.FMLEnvironment: not yet written. */
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
