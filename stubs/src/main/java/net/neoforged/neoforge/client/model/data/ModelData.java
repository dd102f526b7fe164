/* Stand-in skeleton for net.neoforged.neoforge.client.model.data.ModelData: not yet written. */
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}
