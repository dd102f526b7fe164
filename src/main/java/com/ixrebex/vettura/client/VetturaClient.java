/*
 * Registers the mod's client-side rendering and UI hooks on the mod event bus during client
 * startup: entity and block-entity renderers, a rider-legs layer for player renderers, fluid
 * render layers, menu screens, bucket tint colours and a particle provider. Each handler serves
 * one registration event, and they share no state. The setup handler also stores client callbacks
 * in static fields of PickupTruckEntity, so common-side code reaches them only through those
 * fields.
 */
package com.ixrebex.vettura.client;

import com.ixrebex.vettura.client.fx.ColdMistParticle;
import com.ixrebex.vettura.client.render.VehicleTexture;
import com.ixrebex.vettura.client.seat.RiderLegs;
import com.ixrebex.vettura.client.vehicle.CartonRenderer;
import com.ixrebex.vettura.client.vehicle.PickupTruckRenderer;
import com.ixrebex.vettura.client.vehicle.SeatViews;
import com.ixrebex.vettura.client.vehicle.VehiclePartRenderer;
import com.ixrebex.vettura.client.vehicle.VehicleSilly;
import com.ixrebex.vettura.client.vehicle.VehicleStorageScreen;
import com.ixrebex.vettura.client.workbench.WorkbenchRenderer;
import com.ixrebex.vettura.client.workbench.WorkbenchScreen;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.registry.VetturaFluids;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.registry.VetturaMenus;
import com.ixrebex.vettura.registry.VetturaParticles;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.model.DynamicFluidContainerModel;

/**
 * Client-only wiring: entity renderers, fluid layers, textures, screens and particles.
 * Everything registers on the mod bus, gated to the client.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VetturaClient {

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The PICKUP_T15 and generic VEHICLE entity types share PickupTruckRenderer, so changing
        // that renderer changes how both are drawn.
        event.registerEntityRenderer(VetturaEntities.PICKUP_T15.get(), PickupTruckRenderer::new);
        event.registerEntityRenderer(VetturaEntities.VEHICLE.get(), PickupTruckRenderer::new);
        event.registerEntityRenderer(VetturaEntities.VEHICLE_PART.get(), VehiclePartRenderer::new);
        event.registerEntityRenderer(VetturaEntities.CARTON.get(), CartonRenderer::new);
        event.registerBlockEntityRenderer(VetturaBlocks.WORKBENCH_ENTITY.get(), WorkbenchRenderer::new);
    }

    /** Add the rider-legs layer to the player renderer of every skin model. */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // getSkins yields the skin model names, and getSkin looks up the renderer for each one.
        for (var skin : event.getSkins()) {
            // Only player renderers get the layer.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new RiderLegs(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Hand the common-side entity its client-only callbacks.
        PickupTruckEntity.drawn = VehicleSilly::frame;
        PickupTruckEntity.viewTrim = SeatViews::trim;
        // enqueueWork runs this block on the main thread after the parallel setup phase, so the
        // render-layer map and the shader-pack registration are not touched from the setup worker.
        event.enqueueWork(() -> {
            // Still and flowing variants each need their own entry; diesel and petrol render
            // translucent while both crude oil variants render solid.
            ItemBlockRenderTypes.setRenderLayer(VetturaFluids.DIESEL.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(VetturaFluids.FLOWING_DIESEL.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(VetturaFluids.PETROL.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(VetturaFluids.CRUDE_OIL.get(), RenderType.solid());
            ItemBlockRenderTypes.setRenderLayer(VetturaFluids.FLOWING_CRUDE_OIL.get(), RenderType.solid());
            ItemBlockRenderTypes.setRenderLayer(VetturaFluids.FLOWING_PETROL.get(), RenderType.translucent());
            // Runs in the same main-thread task, after every fluid layer has been assigned.
            VehicleTexture.registerShaderPackMaps();
        });
    }

    @SubscribeEvent
    public static void menuScreens(RegisterMenuScreensEvent event) {
        // These factories build the client screen whenever the matching menu type is opened.
        event.register(VetturaMenus.WORKBENCH.get(),
                (menu, inventory, title) -> new WorkbenchScreen(menu, inventory, title));
        event.register(VetturaMenus.VEHICLE_STORAGE.get(),
                (menu, inventory, title) -> new VehicleStorageScreen(menu, inventory, title));
    }

    /** Tint the bucket contents with each fluid's own colour. */
    @SubscribeEvent
    public static void itemColours(RegisterColorHandlersEvent.Item event) {
        // DynamicFluidContainerModel.Colors tints the fluid layer of a dynamic bucket model with
        // the contained fluid's colour, and only these three buckets are registered for it.
        event.register(new DynamicFluidContainerModel.Colors(),
                VetturaItems.DIESEL_BUCKET.get(), VetturaItems.PETROL_BUCKET.get(), VetturaItems.CRUDE_OIL_BUCKET.get());
    }

    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        // registerSpriteSet hands the particle type's sprite set to the Provider constructor, so
        // the provider can pick sprites when it spawns particles.
        event.registerSpriteSet(VetturaParticles.COLD_MIST.get(), ColdMistParticle.Provider::new);
    }

    /**
     * The private constructor prevents instantiation, because the class only holds static event
     * handlers.
     */
    private VetturaClient() {
    }
}
