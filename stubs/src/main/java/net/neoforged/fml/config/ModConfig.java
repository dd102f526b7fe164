/* Stand-in skeleton for net.neoforged.fml.config.ModConfig: not yet written. */
package net.neoforged.fml.config;

public class ModConfig {
}
