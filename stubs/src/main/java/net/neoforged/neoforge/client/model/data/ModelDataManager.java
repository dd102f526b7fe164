/* Stand-in skeleton for net.neoforged.neoforge.client.model.data.ModelDataManager: not yet written. */
package net.neoforged.neoforge.client.model.data;

public class ModelDataManager {
}
