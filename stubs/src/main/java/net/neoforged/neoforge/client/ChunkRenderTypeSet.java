/* Stand-in skeleton for net.neoforged.neoforge.client.ChunkRenderTypeSet: not yet written. */
package net.neoforged.neoforge.client;

public class ChunkRenderTypeSet {
}
