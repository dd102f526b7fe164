/* Stand-in skeleton for net.neoforged.neoforge.network.handling.IPayloadContext: not yet written. */
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
