/* Stand-in skeleton for net.neoforged.neoforge.network.handling.IPayloadHandler: not yet written. */
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler {
}
