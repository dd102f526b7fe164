/* Stand-in for Minecraft 1.21.1's net.minecraft.tags.FluidTags (with NeoForge's public create): the fluid tag keys the mod tests against. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water");
    public static final TagKey<Fluid> LAVA = create("lava");

    private FluidTags() {
    }

    /** NeoForge's addition: a fluid tag key for any id. */
    public static TagKey<Fluid> create(final ResourceLocation name) {
        return TagKey.create(Registries.FLUID, name);
    }

    private static TagKey<Fluid> create(final String name) {
        return create(ResourceLocation.withDefaultNamespace(name));
    }
}
