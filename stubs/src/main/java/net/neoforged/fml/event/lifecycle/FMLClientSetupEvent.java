/* Stand-in skeleton for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: not yet written. */
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
