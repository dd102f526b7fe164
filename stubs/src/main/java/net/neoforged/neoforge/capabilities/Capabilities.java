/* Stand-in skeleton for net.neoforged.neoforge.capabilities.Capabilities: not yet written. */
package net.neoforged.neoforge.capabilities;

public class Capabilities {
}
