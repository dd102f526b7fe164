/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.loot.parameters.LootContextParam: a typed key into LootParams. */
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

public class LootContextParam<T> {
    private final ResourceLocation name;

    public LootContextParam(final ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    @Override
    public String toString() { return "<parameter " + name + ">"; }
}
