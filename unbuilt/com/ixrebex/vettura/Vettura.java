/*
 * Sets the mod up when it is constructed. Each deferred register is handed to the mod event bus,
 * and the network payloads and capabilities are hooked onto the same bus. Then the vehicle packs
 * load, and the client and server configs are registered. The settings screen, road markings and
 * pack meshes are added on the client only. id builds names in the mod's namespace.
 */
package com.ixrebex.vettura;

import com.ixrebex.vettura.client.VetturaSettingsEntry;
import com.ixrebex.vettura.client.road.RoadMarkings;
import com.ixrebex.vettura.client.vehicle.PackMeshesOnDemand;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaCapabilities;
import com.ixrebex.vettura.registry.VetturaCreativeTabs;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.registry.VetturaFluids;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.registry.VetturaMenus;
import com.ixrebex.vettura.registry.VetturaParticles;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.vehicle.pack.VehiclePacks;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * The mod's entry point: registers its content, network, capabilities, vehicle packs
 * and configs, and on the client its settings screen, road markings and pack meshes.
 */
@Mod(Vettura.MOD_ID)
public final class Vettura {
    public static final String MOD_ID = "vettura";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every deferred register has to be on the bus before its registration event fires, which is
     * why they are all attached here in the constructor.
     */
    public Vettura(IEventBus modBus, ModContainer container) {
        VetturaFluids.FLUID_TYPES.register(modBus);
        VetturaFluids.FLUIDS.register(modBus);
        VetturaBlocks.BLOCKS.register(modBus);
        VetturaBlocks.BLOCK_ENTITIES.register(modBus);
        VetturaItems.ITEMS.register(modBus);
        VetturaMenus.MENUS.register(modBus);
        VetturaEntities.ENTITY_TYPES.register(modBus);
        VetturaSounds.SOUNDS.register(modBus);
        VetturaParticles.PARTICLES.register(modBus);
        VetturaCreativeTabs.TABS.register(modBus);
        // register runs now, while payloads and the capabilities wait for their events on the mod
        // bus.
        VetturaNetwork.register();
        modBus.addListener(VetturaNetwork::payloads);
        modBus.addListener(VetturaCapabilities::register);

        VehiclePacks.load();

        // The client file belongs to each game install and the server file to each server. The two
        // specs are declared in their own classes.
        container.registerConfig(ModConfig.Type.CLIENT,
                VetturaClientConfig.SPEC, "vettura-client.toml");
        container.registerConfig(ModConfig.Type.SERVER,
                VetturaConfig.SPEC, "vettura-server.toml");
        // The client-only classes are reached only behind this check, so a dedicated server never
        // loads them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            VetturaSettingsEntry.registerConfigScreen(container);
            RoadMarkings.register(modBus);
            PackMeshesOnDemand.register();
        }
    }

    /**
     * For example, id("seat") gives vettura:seat.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
