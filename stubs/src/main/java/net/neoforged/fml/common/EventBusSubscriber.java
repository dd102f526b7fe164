/* Stand-in skeleton for net.neoforged.fml.common.EventBusSubscriber: not yet written. */
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
