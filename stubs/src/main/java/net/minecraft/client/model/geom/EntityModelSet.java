/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.EntityModelSet: the baked entity model registry,
   only passed along here (no layers are loaded). */
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
