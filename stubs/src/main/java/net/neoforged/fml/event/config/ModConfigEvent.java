/* Stand-in skeleton for net.neoforged.fml.event.config.ModConfigEvent: not yet written. */
package net.neoforged.fml.event.config;

public class ModConfigEvent {
}
