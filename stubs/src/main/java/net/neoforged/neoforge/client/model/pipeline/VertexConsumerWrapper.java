/* Stand-in skeleton for net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper: not yet written. */
package net.neoforged.neoforge.client.model.pipeline;

public class VertexConsumerWrapper {
}
