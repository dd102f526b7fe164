/* Stand-in skeleton for net.minecraft.client.resources.model.ModelState: not yet written. */
package net.minecraft.client.resources.model;

public interface ModelState {
}
