/* Stand-in skeleton for net.neoforged.neoforge.network.registration.PayloadRegistrar: not yet written. */
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
