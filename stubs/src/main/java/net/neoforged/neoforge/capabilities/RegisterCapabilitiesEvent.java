/* Stand-in skeleton for net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: not yet written. */
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent {
}
