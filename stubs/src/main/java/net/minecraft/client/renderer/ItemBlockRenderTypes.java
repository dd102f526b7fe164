/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ItemBlockRenderTypes: the chunk layer chosen per
   fluid, kept in a map (solid when unset). */
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    private static final Map<Fluid, RenderType> FLUIDS = new ConcurrentHashMap<>();

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        FLUIDS.put(fluid, type);
    }

    public static RenderType getRenderLayer(FluidState fluid) {
        return FLUIDS.getOrDefault(fluid.getType(), RenderType.solid());
    }
}
