/*
 * Builds the rain drop shader when the client registers shaders and keeps it in a static field
 * read through rain(). Each successful load replaces the field and notifies RainRenderer. A
 * construction failure is logged and leaves the field null.
 */
package com.ixrebex.vettura.client.rain;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;

/**
 * Registers the drop shader. When it fails to load, the failure is logged,
 * the program stays {@code null} and vanilla rain stays.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RainPrograms {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * volatile makes the assignment from the load callback visible to any thread calling rain().
     */
    private static volatile ShaderInstance rain;

    private RainPrograms() {
    }

    static ShaderInstance rain() {
        return rain;
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        try {
            // The program uses POSITION_TEX vertices. A failure while constructing it lands in the
            // catch below.
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("vettura", "afl_rain"),
                            DefaultVertexFormat.POSITION_TEX),
                    loaded -> {
                        // Runs on every load, including reloads, replacing the previous instance
                        // before RainRenderer is told.
                        rain = loaded;
                        RainRenderer.programChanged();
                    });
        } catch (Exception e) {
            // Cleared so that a failed reload drops any previously loaded program.
            rain = null;
            LOGGER.warn("AFL rain: no drop program ({}); vanilla rain stays", e.toString());
        }
    }
}
