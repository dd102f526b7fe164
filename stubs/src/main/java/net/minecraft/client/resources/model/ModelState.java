/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.ModelState: a model's bake transform; the
   mod only passes it along. */
package net.minecraft.client.resources.model;

public interface ModelState {
}
