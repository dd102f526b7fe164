/*
 * Registers the own afl_dynlit_solid program with the block vertex format and hands it out only
 * while dynamic lights are drawn this frame. The RegisterShadersEvent callback stores the loaded
 * instance in a volatile field that solid() reads.
 */
package com.ixrebex.vettura.client.light;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;

/**
 * Wlasny program {@code afl_dynlit_solid} dla drogi z dynamicznymi swiatlami.
 * Gdy sie nie zaladuje, droga zostaje przy programie Minecrafta.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DynamicLitPrograms {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile ShaderInstance solid;

    private DynamicLitPrograms() {
    }

    /** Program ze swiatlami, gdy sa rysowane; inaczej solid Minecrafta. */
    public static ShaderInstance solid() {
        // Reads the field once, so the check and the return use the same instance; outside drawn
        // frames, or after a failed load, Minecraft's solid shader is returned.
        ShaderInstance s = solid;
        return s != null && DynamicLights.drawing() ? s : GameRenderer.getRendertypeSolidShader();
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("vettura", "afl_dynlit_solid"),
                            DefaultVertexFormat.BLOCK),
                    loaded -> solid = loaded);
        } catch (Exception e) {
            // Any exception during construction or registration leaves solid null, so solid()
            // keeps falling back to Minecraft's shader.
            solid = null;
            LOGGER.warn("AFL dynamic lights: no road program ({}); the road keeps vanilla's", e.toString());
        }
    }
}
