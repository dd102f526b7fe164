/*
 * Mod entry point: NeoForge builds this class with the mod event bus and the mod container. The
 * constructor attaches every content registry to that bus, sets up the network, and adds the
 * payload and capability listeners. It then loads the vehicle packs, hooks TACZ bullet hits only
 * when that mod is present, and registers the client and server config specs. On the client alone
 * it wires the settings screen, road markings and on-demand pack meshes.
 */
package com.ixrebex.vettura;

import com.ixrebex.vettura.client.VetturaSettingsEntry;
import com.ixrebex.vettura.client.road.RoadMarkings;
import com.ixrebex.vettura.client.vehicle.PackMeshesOnDemand;
import com.ixrebex.vettura.compat.tacz.TaczVehicleHits;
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
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * The annotation value must match the mod id in the mod's metadata, so it reads the same constant
 * that id() uses for every name.
 */
@Mod(Vettura.MOD_ID)
public final class Vettura {

    public static final String MOD_ID = "vettura";
    /**
     * One shared logger for the whole mod, made once when the class loads.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once at mod construction, before any registry or config is loaded, so nothing here may
     * read config values yet.
     */
    public Vettura(IEventBus bus, ModContainer container) {
        VetturaFluids.FLUID_TYPES.register(bus);
        VetturaFluids.FLUIDS.register(bus);
        VetturaBlocks.BLOCKS.register(bus);
        VetturaBlocks.BLOCK_ENTITIES.register(bus);
        VetturaItems.ITEMS.register(bus);
        VetturaMenus.MENUS.register(bus);
        VetturaEntities.ENTITY_TYPES.register(bus);
        VetturaSounds.SOUNDS.register(bus);
        VetturaParticles.PARTICLES.register(bus);
        VetturaCreativeTabs.TABS.register(bus);
        VetturaNetwork.register();
        // These two listeners run only when the bus later posts their events, not during this
        // constructor.
        bus.addListener(VetturaNetwork::payloads);
        bus.addListener(VetturaCapabilities::register);

        // Load the vehicle packs.
        VehiclePacks.load();

        // Bullet hits on vehicles, only with TACZ loaded.
        if (ModList.get().isLoaded("tacz")) {
            // Kept behind the isLoaded check so the TACZ hook is never set up in a game without
            // that mod.
            TaczVehicleHits.register();
        }

        // The client and server config files.
        container.registerConfig(ModConfig.Type.CLIENT, VetturaClientConfig.SPEC, "vettura-client.toml");
        // The two specs go to separate files; every getter in both config classes checks isLoaded
        // first, because the values are not readable until NeoForge loads these files.
        container.registerConfig(ModConfig.Type.SERVER, VetturaConfig.SPEC, "vettura-server.toml");

        // Client-only setup.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Guarded by the physical side, so these client classes are never set up on a
            // dedicated server.
            VetturaSettingsEntry.registerConfigScreen(container);
            RoadMarkings.register(bus);
            PackMeshesOnDemand.register();
        }
    }

    /**
     * Example: id("wheel") gives vettura:wheel; a path with characters a resource location does
     * not allow makes the call throw.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
