/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.ModelBaker: the baker handed to geometry
   baking; the mod only passes it along. */
package net.minecraft.client.resources.model;

public interface ModelBaker {
}
