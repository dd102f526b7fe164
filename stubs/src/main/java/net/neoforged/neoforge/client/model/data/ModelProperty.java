/* Stand-in skeleton for net.neoforged.neoforge.client.model.data.ModelProperty: not yet written. */
package net.neoforged.neoforge.client.model.data;

public class ModelProperty {
}
