/* Stand-in skeleton for net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent: not yet written. */
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent {
}
