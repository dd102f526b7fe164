/*
 * The rain path for a shader pack that draws the mod's rain itself. It is on while a pack is in
 * use, the rain setting is on and the pack sets its AFL_RAIN option; vanilla rain is then left out
 * (RainVanillaMixin), RainRenderer keeps the column cache up for it, and WindshieldRenderer bakes
 * the glass water for it. Two textures are registered for the pack to sample: the rain columns
 * (128x129, RainColumns.uploadPack's layout) and the 2048x3072 glass map (GlassAtlas's layout).
 * Their storage is made by those uploads, whenever the registered texture's GL id is new. Each
 * frame, after the sky, the columns are uploaded and the glass water is simulated and baked. Any
 * runtime error switches the path off for the session and vanilla rain comes back.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.render.ShaderPackOption;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;

/**
 * Feeds a shader pack's own rain: the rain columns around the camera and the baked glass water of
 * the nearest trucks, under fixed texture ids.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class RainShaderPack {
    private static final Logger LOGGER = LogUtils.getLogger();

    static final ResourceLocation COLUMNS_ID = ResourceLocation.fromNamespaceAndPath("vettura", "dynamic/afl_rain_columns");
    static final ResourceLocation GLASS_ID = ResourceLocation.fromNamespaceAndPath("vettura", "dynamic/afl_glass_map");

    /** The shader pack option by which a pack says it draws the rain. */
    static final String OPTION = "AFL_RAIN";

    /** Trucks this close get their glass water baked, as far as WindshieldRenderer keeps water. */
    private static final double RANGE = 24.0;

    /** Set after a runtime error; nothing resets it, so the path stays off for the session. */
    private static boolean failed;
    /** Frame counter for the columns header; only its low byte is sent. */
    private static int frame;

    private RainShaderPack() {}

    /**
     * A texture whose storage is made by the uploads that fill it, so load does nothing and the
     * id is all the texture manager holds.
     */
    private static final class PackTexture extends AbstractTexture {
        @Override
        public void load(ResourceManager manager) {}
    }

    private static final PackTexture COLUMNS = new PackTexture();
    private static final PackTexture GLASS = new PackTexture();

    /** Whether a shader pack in use draws the rain, so this path replaces vanilla rain. */
    public static boolean active() {
        return !failed && VetturaClientConfig.rain() && ShaderCompat.shaderPackInUse()
                && ShaderPackOption.on(OPTION, "the pack draws the rain; off: vanilla rain");
    }

    /** Registers the columns and the glass map with the pack; on the render thread. */
    public static void register() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        ShaderCompat.registerForShaderPack(textures, COLUMNS_ID, COLUMNS);
        ShaderCompat.registerForShaderPack(textures, GLASS_ID, GLASS);
    }

    /**
     * Builds the built-in truck's panes and their glass map layout ahead of the first rainy
     * frame. Only where a shader pack mod is loaded; failures are logged and left to the bake.
     */
    public static void warmGlass() {
        if (!ModList.get().isLoaded("iris") && !ModList.get().isLoaded("oculus")) {
            return;
        }
        try {
            // The same pane array VehicleGlass hands out for the T15 layout, so the bake finds
            // this layout cached.
            GlassAtlas.of(TruckGlass.PANES);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("AFL glass water for the shader pack: could not prepare the glass ({})", e.toString());
        }
    }

    /** After the sky: the columns and the glass water for this frame, before the pack draws. */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !active()) {
            return;
        }
        try {
            // Registered again each frame: the manager may have dropped the ids on a reload.
            register();
            Vec3 cam = event.getCamera().getPosition();
            float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            RainRenderer.columns().uploadPack(COLUMNS.getId(), Mth.floor(cam.x), Mth.floor(cam.z), frame++);
            // One glass map slot per truck, nearest first; panes without water are left dry in
            // the map itself, so the per-pane answer is not needed here.
            WindshieldRenderer.packFrame(mc, level, cam, pt,
                    RainTrucks.near(level, cam, RANGE, GlassAtlas.SLOTS, pt), GLASS.getId());
        } catch (RuntimeException e) {
            failed = true;
            LOGGER.error("AFL rain for the shader pack: switched off after an error, vanilla rain is back", e);
        }
    }
}
