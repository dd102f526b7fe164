/*
 * Stand-in for the client half of Minecraft's singleplayer start (Minecraft's constructor and
 * resource load, NeoForge's ClientModLoader, ClientPacketListener's login and the server's entity
 * tracker), not a part of Minecraft or NeoForge. load() makes the Minecraft instance and its
 * render-side parts, posts the client mod-bus registration events, runs the client setup and the
 * first client resource reload (with the block atlas stitched from the sources its atlases json
 * lists, and the block models that custom geometry loaders make baked from the blockstates and
 * model json). join() logs the player "Dev" in: a ClientLevel for the server's flat world, a
 * LocalPlayer whose connection is linked both ways with the server player's (commands run as that
 * player's, use/interact/attack/menu packets and menu screens go across), the
 * in-process payload network attached, ClientPlayerNetworkEvent.LoggingIn. tick() runs after each
 * server tick: changed blocks (with block entity data), server entities (paired as they join, synced
 * data, movement, riders, removal), the player's inventory, time and weather are sent to the client
 * as the chunk holders and tracker would; then Minecraft.tick(); then the local player's movement
 * goes to the server player; then one frame (camera, viewport events, level stages, entity and block
 * entity renderers into the recording buffers (after the placed blocks' baked models), the level
 * renderer's weather, hands and
 * the items held in them, HUD layers through a recording GuiGraphics, the open screen). There is no OpenGL or OpenAL context: a post that
 * throws from inside LWJGL is logged once per event and skipped.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.HashMap;
import java.util.Optional;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Client {
    private static final Logger LOGGER = LoggerFactory.getLogger(Client.class);
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    /** NeoForge's GUI layer manager lifts each layer this far above the last. */
    private static final float LAYER_Z = 200.0F;
    private static final List<RenderLevelStageEvent.Stage> STAGES = List.of(RenderLevelStageEvent.Stage.AFTER_SKY,
            RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_ENTITIES,
            RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
            RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_WEATHER,
            RenderLevelStageEvent.Stage.AFTER_LEVEL);

    public final Minecraft minecraft;
    /** The client resources: the mod's assets and the resource packs the mod offers. */
    public final MultiPackResourceManager resources;
    /** The HUD layers in draw order, as RegisterGuiLayersEvent left them. */
    public final List<RegisterGuiLayersEvent.Entry> guiLayers;
    /** The key mappings the mod registered. */
    public final List<KeyMapping> keyMappings;
    /** Cursor position in GUI pixels, handed to the open screen's render. */
    public int mouseX;
    public int mouseY;

    @Nullable
    private ClientLevel level;
    @Nullable
    private LocalPlayer player;
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private GuiGraphics gui;
    @Nullable
    private ServerLevel serverLevel;
    @Nullable
    private ServerPlayer serverPlayer;
    /** Server entity id to its tracked pair. */
    private final Map<Integer, Tracked> tracked = new LinkedHashMap<>();
    /** Client positions holding a block entity, for the block entity renderers. */
    private final Set<BlockPos> blockEntities = new LinkedHashSet<>();
    /** Client positions whose block came from the server, by section, for the block models (the compiled sections). */
    private final Map<Long, Set<BlockPos>> placed = new HashMap<>();
    /** Each compiled section's block models, drawn once into section-local vertices by render type. */
    private final Map<Long, Map<RenderType, List<BufferBuilder.RecordedVertex>>> sections = new HashMap<>();
    /** What needed OpenGL/OpenAL (event or renderer) to the mod handlers it failed in. */
    private final Map<String, Set<String>> noGl = new LinkedHashMap<>();
    private final Camera camera;
    private int frames;

    private Client(Minecraft minecraft, MultiPackResourceManager resources, List<RegisterGuiLayersEvent.Entry> guiLayers,
            List<KeyMapping> keyMappings) {
        this.minecraft = minecraft;
        this.resources = resources;
        this.guiLayers = guiLayers;
        this.keyMappings = keyMappings;
        this.camera = minecraft.gameRenderer.getMainCamera();
    }

    /** One server entity and its client copy (null when its type makes none). */
    private static final class Tracked {
        final Entity server;
        @Nullable
        final Entity copy;
        Vec3 pos;
        float yRot;
        float xRot;
        float yHeadRot;
        Vec3 motion;

        Tracked(Entity server, @Nullable Entity copy) {
            this.server = server;
            this.copy = copy;
            this.pos = server.position();
            this.yRot = server.getYRot();
            this.xRot = server.getXRot();
            this.yHeadRot = server.getYHeadRot();
            this.motion = server.getDeltaMovement();
        }
    }

    // ---- start ----

    /**
     * Makes the Minecraft instance and its parts, then posts the client registration events on the
     * mod bus, runs client setup and the first resource reload (shaders, the block atlas, reload
     * listeners, player render layers, sound engine).
     */
    static Client load(Path gameDir, IEventBus modBus) throws Exception {
        Minecraft mc = new Minecraft(gameDir.toFile(), WIDTH, HEIGHT);
        mc.getTimer().set(1.0F, 1.0F);
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                Launcher.packs(modBus, PackType.CLIENT_RESOURCES));
        mc.setResourceManager(resources);
        Language.inject(Language.loadFrom(resources));
        TextureManager textures = new TextureManager();
        mc.setTextureManager(textures);
        ModelManager models = new ModelManager();
        mc.setModelManager(models);
        BlockRenderDispatcher blocks = new BlockRenderDispatcher(models);
        mc.setBlockRenderer(blocks);
        ItemRenderer items = new ItemRenderer();
        mc.setItemRenderer(items);
        EntityModelSet modelSet = new EntityModelSet();
        mc.setEntityModels(modelSet);
        EntityRenderDispatcher entityRenderers = new EntityRenderDispatcher(items, blocks, modelSet);
        mc.setEntityRenderDispatcher(entityRenderers);
        mc.setBlockEntityRenderDispatcher(new BlockEntityRenderDispatcher(blocks, entityRenderers, modelSet));
        BlockColors blockColors = new BlockColors();
        mc.setBlockColors(blockColors);
        mc.setRenderBuffers(new RenderBuffers());
        mc.setMainRenderTarget(new MainTarget(WIDTH, HEIGHT));
        mc.gameRenderer = new GameRenderer();
        mc.levelRenderer = new LevelRenderer();
        mc.particleEngine = new ParticleEngine(null, textures);

        RegisterSpriteSourceTypesEvent spriteSources = modBus.post(new RegisterSpriteSourceTypesEvent());
        ModelEvent.RegisterGeometryLoaders geometry = modBus.post(new ModelEvent.RegisterGeometryLoaders());
        RegisterColorHandlersEvent.Block colours = modBus.post(new RegisterColorHandlersEvent.Block());
        colours.getColors().forEach((block, colour) -> blockColors.register(colour, block));
        ItemColors itemColors = new ItemColors();
        mc.setItemColors(itemColors);
        RegisterColorHandlersEvent.Item itemTints = modBus.post(new RegisterColorHandlersEvent.Item());
        itemTints.getColors().forEach((item, colour) -> itemColors.register(colour, item));
        RegisterClientReloadListenersEvent reloads = modBus.post(new RegisterClientReloadListenersEvent());
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderers.getEntityRenderers().forEach(Client::registerRenderer);
        renderers.getBlockEntityRenderers().forEach(Client::registerRenderer);
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent(mc.options));
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent());
        RegisterMenuScreensEvent screens = modBus.post(new RegisterMenuScreensEvent());
        screens.getScreens().forEach(Client::registerScreen);
        RegisterParticleProvidersEvent particles = modBus.post(new RegisterParticleProvidersEvent());
        particles.getSpriteSets().forEach((type, provider) -> registerParticle(mc.particleEngine, type, provider));
        modBus.post(new FMLClientSetupEvent()).runQueuedWork();

        Client client = new Client(mc, resources, List.copyOf(layers.getLayers()), List.copyOf(keys.getMappings()));
        // The first resource reload: shaders, the block atlas (the model manager's stitch, at vanilla's default
        // mipmap level 4), the sound events, the reload listeners, player render layers, the sound engine.
        client.post(modBus, new RegisterShadersEvent(resources), "RegisterShadersEvent");
        TextureAtlas blockAtlas = models.getAtlas(TextureAtlas.LOCATION_BLOCKS);
        blockAtlas.upload(SpriteLoader.create(blockAtlas).loadAndStitch(resources,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("blocks"), 4, spriteSources.getTypes()));
        bakeBlockModels(resources, models, geometry.getLoaders());
        mc.getSoundManager().reload(resources);
        for (PreparableReloadListener listener : reloads.getListeners()) {
            try {
                listener.reload(CompletableFuture::completedFuture, resources, InactiveProfiler.INSTANCE,
                        InactiveProfiler.INSTANCE, Runnable::run, mc::execute).join();
            } catch (RuntimeException | LinkageError e) {
                if (!client.noGl(e, "reload listener " + listener.getClass().getName())) throw e;
            }
        }
        modBus.post(new EntityRenderersEvent.AddLayers(entityRenderers.getSkinMap()));
        client.post(modBus, new SoundEngineLoadEvent(), "SoundEngineLoadEvent");
        return client;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerRenderer(Object type, Object provider) {
        if (type instanceof net.minecraft.world.entity.EntityType<?> entityType) {
            EntityRenderers.register((net.minecraft.world.entity.EntityType) entityType,
                    (net.minecraft.client.renderer.entity.EntityRendererProvider) provider);
        } else {
            BlockEntityRenderers.register((net.minecraft.world.level.block.entity.BlockEntityType) type,
                    (net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider) provider);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerScreen(Object type, Object factory) {
        MenuScreens.register((net.minecraft.world.inventory.MenuType) type, (MenuScreens.ScreenConstructor) factory);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerParticle(ParticleEngine engine, Object type, Object registration) {
        engine.register((net.minecraft.core.particles.ParticleType) type,
                (ParticleEngine.SpriteParticleRegistration) registration);
    }

    /**
     * The model bakery's part for blocks drawn by a custom geometry loader: each registered block's blockstates json
     * ("variants"; a list takes its first entry), each variant's model json, and a model that names a registered
     * loader is read by it and baked against the block atlas (its "textures" as the materials). Models made of
     * plain elements are not baked here, as the stand-in draws no vanilla block: such states keep the missing model.
     */
    private static void bakeBlockModels(MultiPackResourceManager resources, ModelManager models,
            Map<ResourceLocation, IGeometryLoader<?>> loaders) {
        TextureAtlas atlas = models.getAtlas(TextureAtlas.LOCATION_BLOCKS);
        Map<ResourceLocation, BakedModel> baked = new HashMap<>();
        for (var entry : BuiltInRegistries.BLOCK.entrySet()) {
            ResourceLocation id = entry.getKey().location();
            Block block = entry.getValue();
            Optional<Resource> states = resources.getResource(id.withPath("blockstates/" + id.getPath() + ".json"));
            if (states.isEmpty()) continue;
            try (Reader reader = states.get().openAsReader()) {
                JsonObject variants = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("variants");
                if (variants == null) continue;
                for (var v : variants.entrySet()) {
                    JsonElement e = v.getValue().isJsonArray() ? v.getValue().getAsJsonArray().get(0) : v.getValue();
                    ResourceLocation model = ResourceLocation.parse(e.getAsJsonObject().get("model").getAsString());
                    BakedModel m = baked.computeIfAbsent(model, k -> bakeModel(resources, atlas, loaders, k));
                    if (m != null) models.putBlockModel(block, variant(block, v.getKey()), m);
                }
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("The block model of {} does not load: {}", id, ex.toString());
            }
        }
    }

    @Nullable
    private static BakedModel bakeModel(MultiPackResourceManager resources, TextureAtlas atlas,
            Map<ResourceLocation, IGeometryLoader<?>> loaders, ResourceLocation model) {
        Optional<Resource> file = resources.getResource(model.withPath("models/" + model.getPath() + ".json"));
        if (file.isEmpty()) return null;
        try (Reader reader = file.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            IGeometryLoader<?> loader = json.has("loader") ? loaders.get(ResourceLocation.parse(json.get("loader").getAsString())) : null;
            if (loader == null) return null;
            JsonObject textures = json.has("textures") ? json.getAsJsonObject("textures") : new JsonObject();
            Gson gson = new Gson();
            IUnbakedGeometry<?> geometry = loader.read(json, gson::fromJson);
            IGeometryBakingContext context = name -> new Material(TextureAtlas.LOCATION_BLOCKS, textures.has(name)
                    ? ResourceLocation.parse(textures.get(name).getAsString()) : MissingTextureAtlasSprite.getLocation());
            return geometry.bake(context, new ModelBaker() {}, material -> atlas.getSprite(material.texture()),
                    new ModelState() {}, ItemOverrides.EMPTY);
        } catch (IOException | RuntimeException ex) {
            LOGGER.error("The model {} does not bake: {}", model, ex.toString());
            return null;
        }
    }

    /** A blockstates variant key ("facing=north,half=left", or "" for every state) as a test on the block's states. */
    private static Predicate<BlockState> variant(Block block, String key) {
        List<String[]> wants = new ArrayList<>();
        for (String pair : key.split(",")) {
            if (!pair.isEmpty()) wants.add(pair.split("=", 2));
        }
        return state -> {
            for (String[] want : wants) {
                Property<?> property = block.getStateDefinition().getProperty(want[0]);
                if (property == null || want.length < 2 || !valueName(state, property).equals(want[1])) return false;
            }
            return true;
        };
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** The integrated server this client owns. */
    IntegratedServer server(Path gameDir) {
        IntegratedServer server = new IntegratedServer(minecraft, gameDir);
        minecraft.setSingleplayerServer(server);
        return server;
    }

    /**
     * The login, as ClientPacketListener.handleLogin does it: the client level, the local player
     * with the server player's id and place, the in-process network, then LoggingIn. Server
     * entities are paired with client copies from here on, each as it joins the server level.
     */
    void join(Launcher.Game game) {
        ServerPlayer sp = game.player;
        this.serverLevel = game.level;
        this.serverPlayer = sp;
        GameProfile profile = sp.getGameProfile();
        connection = new ClientPacketListener(game.server.registryAccess(), game::command, sp.connection);
        sp.connection.client = connection;
        connection.getOnlinePlayers().add(new PlayerInfo(profile, false));
        level = new ClientLevel(connection, game.level.dimension(), new DimensionSpecialEffects.OverworldEffects());
        MultiPlayerGameMode gameMode = new MultiPlayerGameMode(connection);
        player = new LocalPlayer(minecraft, level, connection, profile);
        player.setId(sp.getId());
        player.setUUID(sp.getUUID());
        player.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        copyAbilities(sp, gameMode);
        player.getInventory().selected = sp.getInventory().selected;
        minecraft.setConnection(connection);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = gameMode;
        minecraft.particleEngine.setLevel(level);
        level.setGameTime(game.level.getGameTime());
        level.setDayTime(game.level.getDayTime());
        level.addEntity(player);
        tracked.put(sp.getId(), new Tracked(sp, player));
        LocalPlayer local = player;
        NetworkRegistry.attachClient(sp, () -> local, minecraft::execute);
        game.level.getChunkSource().watchBlockChanges();
        // The tracker pairs an entity as soon as it joins the server level.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EntityJoinLevelEvent.class, event -> {
            if (event.getLevel() == serverLevel && !tracked.containsKey(event.getEntity().getId())) {
                pair(event.getEntity());
            }
        });
        for (Entity e : game.level.getAllEntities()) {
            if (!tracked.containsKey(e.getId())) pair(e);
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player, new Connection()));
    }

    /** The client leaves: LoggingOut, and the network is detached. */
    void leave() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, player, new Connection()));
        NetworkRegistry.detachClient();
        if (serverPlayer != null && serverPlayer.connection != null) serverPlayer.connection.client = null;
    }

    private void copyAbilities(ServerPlayer from, MultiPlayerGameMode gameMode) {
        gameMode.setLocalMode(from.gameMode.getGameModeForPlayer());
        Abilities a = from.getAbilities(), b = player.getAbilities();
        b.invulnerable = a.invulnerable;
        b.flying = a.flying;
        b.mayfly = a.mayfly;
        b.instabuild = a.instabuild;
        b.mayBuild = a.mayBuild;
    }

    // ---- the client tick ----

    /** After a server tick: what the server sends, the client tick, what the client sends, one frame. */
    void tick() {
        if (level == null) return;
        sendBlocks();
        sendEntities();
        minecraft.tick();
        sendPlayer();
        frame();
    }

    /** Blocks changed on the server (with flag 2) and the block entity data their getUpdatePacket carries. */
    private void sendBlocks() {
        for (BlockPos pos : serverLevel.getChunkSource().takeChangedBlocks()) {
            BlockState state = serverLevel.getBlockState(pos);
            level.setBlock(pos, state, 19);
            placed.computeIfAbsent(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4),
                    s -> new LinkedHashSet<>()).add(pos.immutable());
            BlockEntity be = serverLevel.getBlockEntity(pos);
            BlockEntity mine = level.getBlockEntity(pos);
            if (mine == null) {
                blockEntities.remove(pos);
                continue;
            }
            blockEntities.add(pos);
            if (be != null && be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet
                    && packet.getType() == mine.getType()) {
                mine.onDataPacket(new Connection(), packet, level.registryAccess());
            }
        }
    }

    /** The tracker's part: pairing, riders, synced data, movement, removal; plus time and weather. */
    private void sendEntities() {
        level.setGameTime(serverLevel.getGameTime());
        level.setDayTime(serverLevel.getDayTime());
        level.setRainLevel(serverLevel.getRainLevel(1.0F));
        level.setThunderLevel(serverLevel.getRainLevel(1.0F) > 0 ? serverLevel.getThunderLevel(1.0F)
                / serverLevel.getRainLevel(1.0F) : 0.0F);
        if (serverPlayer.gameMode.getGameModeForPlayer() != minecraft.gameMode.getPlayerMode()) {
            copyAbilities(serverPlayer, minecraft.gameMode);
        }
        for (Entity e : serverLevel.getAllEntities()) {
            if (!tracked.containsKey(e.getId())) pair(e);
        }
        for (Tracked t : List.copyOf(tracked.values())) {
            if (serverLevel.getEntity(t.server.getId()) != t.server) {
                tracked.remove(t.server.getId());
                if (t.copy != null && t.copy != player) level.removeEntity(t.copy.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        for (Tracked t : List.copyOf(tracked.values())) {
            if (t.copy != null) ride(t);
        }
        sendInventory();
        for (Tracked t : List.copyOf(tracked.values())) {
            if (t.copy == null) continue;
            List<SynchedEntityData.DataValue<?>> dirty = t.server.getEntityData().packDirty();
            if (dirty != null) t.copy.getEntityData().assignValues(overTheWire(dirty));
            if (t.copy != player) move(t);
        }
    }

    /** The player's inventory menu broadcast: each slot the client holds otherwise is set to the server's. */
    private void sendInventory() {
        Inventory from = serverPlayer.getInventory(), to = player.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            if (!ItemStack.matches(from.getItem(i), to.getItem(i))) to.setItem(i, from.getItem(i).copy());
        }
    }

    /** A new client copy made from the entity's type, as the add-entity packet makes it, then its synced data. */
    private void pair(Entity e) {
        Entity copy = e.getType().create(level);
        if (copy == null) {
            tracked.put(e.getId(), new Tracked(e, null));
            return;
        }
        copy.setId(e.getId());
        copy.setUUID(e.getUUID());
        copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
        copy.setDeltaMovement(e.getDeltaMovement());
        if (copy instanceof LivingEntity living) {
            living.setYHeadRot(e.getYHeadRot());
            living.setYBodyRot(e.getYHeadRot());
        }
        tracked.put(e.getId(), new Tracked(e, copy));
        level.addEntity(copy);
        List<SynchedEntityData.DataValue<?>> values = e.getEntityData().getNonDefaultValues();
        if (values != null) copy.getEntityData().assignValues(overTheWire(values));
    }

    /** Synced values encoded and decoded as the entity data packet carries them. */
    private List<SynchedEntityData.DataValue<?>> overTheWire(List<SynchedEntityData.DataValue<?>> values) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        for (SynchedEntityData.DataValue<?> v : values) v.write(buf);
        buf.writeByte(255);
        List<SynchedEntityData.DataValue<?>> out = new ArrayList<>();
        for (int id; (id = buf.readUnsignedByte()) != 255; ) out.add(SynchedEntityData.DataValue.read(buf, id));
        return out;
    }

    /** The copy rides the copy of what the server entity rides, or nothing. */
    private void ride(Tracked t) {
        Entity vehicle = t.server.getVehicle();
        Tracked on = vehicle == null ? null : tracked.get(vehicle.getId());
        Entity want = on == null ? null : on.copy;
        if (t.copy.getVehicle() == want) return;
        if (want == null) t.copy.stopRiding();
        else t.copy.startRiding(want, true);
    }

    /** Position, rotation, ground and motion changes, for copies this client does not drive. */
    private void move(Tracked t) {
        Entity s = t.server, c = t.copy;
        boolean moved = !s.position().equals(t.pos), turned = s.getYRot() != t.yRot || s.getXRot() != t.xRot;
        t.pos = s.position();
        t.yRot = s.getYRot();
        t.xRot = s.getXRot();
        if (!c.isControlledByLocalInstance() && c.getControllingPassenger() != player) {
            if (moved && !c.isPassenger()) c.lerpTo(s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getXRot(), 3);
            else if (moved || turned) c.lerpTo(c.getX(), c.getY(), c.getZ(), s.getYRot(), s.getXRot(), 3);
            c.setOnGround(s.onGround());
        }
        if (s.getYHeadRot() != t.yHeadRot) {
            t.yHeadRot = s.getYHeadRot();
            c.setYHeadRot(s.getYHeadRot());
        }
        if (!s.getDeltaMovement().equals(t.motion)) {
            t.motion = s.getDeltaMovement();
            c.setDeltaMovement(t.motion);
        }
    }

    /** The local player's movement packet: where it is (unless riding) and where it looks, and its sneak key; a
     *  driver's vehicle move packet. */
    private void sendPlayer() {
        ServerPlayer sp = serverPlayer;
        if (player.isPassenger()) {
            sp.setYRot(player.getYRot());
            sp.setXRot(player.getXRot());
            Entity vehicle = player.getRootVehicle();
            if (vehicle.isControlledByLocalInstance()) sp.connection.handleMoveVehicle(new ServerboundMoveVehiclePacket(vehicle));
        } else {
            sp.absMoveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            sp.setOnGround(player.onGround());
        }
        sp.setYHeadRot(player.getYHeadRot());
        sp.setShiftKeyDown(player.isShiftKeyDown());
        sp.getInventory().selected = player.getInventory().selected;
        Tracked self = tracked.get(sp.getId());
        if (self != null) {
            self.pos = sp.position();
            self.yRot = sp.getYRot();
            self.xRot = sp.getXRot();
        }
    }

    // ---- the frame ----

    /** One rendered frame, as GameRenderer.render and LevelRenderer.renderLevel run it. */
    private void frame() {
        frames++;
        DeltaTracker delta = minecraft.getTimer();
        float partial = delta.getGameTimeDeltaPartialTick(true);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.clearDrawn();
        minecraft.mouseHandler.handleAccumulatedMovement();
        post(NeoForge.EVENT_BUS, new RenderFrameEvent.Pre(delta), "RenderFrameEvent.Pre");
        Entity viewer = minecraft.getCameraEntity();
        if (viewer != null) {
            minecraft.gameRenderer.pick(partial);
            renderLevel(viewer, partial, delta, buffers);
        }
        gui = new GuiGraphics(minecraft, buffers);
        if (level != null) renderGui(gui, delta);
        if (minecraft.screen != null) {
            try {
                minecraft.screen.render(gui, mouseX, mouseY, partial);
            } catch (RuntimeException | LinkageError e) {
                if (!noGl(e, "screen " + minecraft.screen.getClass().getSimpleName())) throw e;
            }
        }
        gui.flush();
        post(NeoForge.EVENT_BUS, new RenderFrameEvent.Post(delta), "RenderFrameEvent.Post");
        minecraft.frameDrawn();
    }

    /** The camera and viewport events, the level stages with entities and block entities between them, the hands. */
    private void renderLevel(Entity viewer, float partial, DeltaTracker delta, MultiBufferSource.BufferSource buffers) {
        CameraType view = minecraft.options.getCameraType();
        camera.setup(level, viewer, !view.isFirstPerson(), view.isMirrored(), partial);
        ViewportEvent.ComputeCameraAngles angles = post(NeoForge.EVENT_BUS, new ViewportEvent.ComputeCameraAngles(
                minecraft.gameRenderer, camera, partial, camera.getYRot(), camera.getXRot(), 0.0F),
                "ViewportEvent.ComputeCameraAngles");
        camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        double baseFov = minecraft.options.fov().get();
        ViewportEvent.ComputeFov fov = post(NeoForge.EVENT_BUS, new ViewportEvent.ComputeFov(minecraft.gameRenderer,
                camera, partial, baseFov, true), "ViewportEvent.ComputeFov");
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(fov.getFOV()),
                (float) WIDTH / HEIGHT, 0.05F, minecraft.gameRenderer.getRenderDistance() * 4.0F);
        Matrix4f view4 = new Matrix4f().rotateZ((float) Math.toRadians(angles.getRoll()))
                .rotate(camera.rotation().conjugate(new Quaternionf()));
        Frustum frustum = new Frustum(view4, projection);
        Vec3 cam = camera.getPosition();
        frustum.prepare(cam.x, cam.y, cam.z);
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.camera = camera;
        PoseStack pose = new PoseStack();
        pose.mulPose(view4);
        int stage = 0;
        stage = stages(stage, RenderLevelStageEvent.Stage.AFTER_SKY, pose, view4, projection, delta, frustum);
        renderBlocks(cam, pose, buffers, frustum);
        stage = stages(stage, RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, pose, view4, projection, delta, frustum);
        for (Entity e : level.entitiesForRendering()) {
            if (e == camera.getEntity() && !camera.isDetached()) continue;
            renderEntity(dispatcher, e, partial, frustum, cam, pose, buffers);
        }
        stage = stages(stage, RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, view4, projection, delta, frustum);
        BlockEntityRenderDispatcher beDispatcher = minecraft.getBlockEntityRenderDispatcher();
        for (BlockPos at : List.copyOf(blockEntities)) {
            BlockEntity be = level.getBlockEntity(at);
            if (be == null) continue;
            pose.pushPose();
            pose.translate(at.getX() - cam.x, at.getY() - cam.y, at.getZ() - cam.z);
            try {
                beDispatcher.render(be, partial, pose, buffers);
            } catch (RuntimeException | LinkageError ex) {
                if (!noGl(ex, "block entity renderer of " + be.getClass().getSimpleName())) throw ex;
            } finally {
                pose.popPose();
            }
        }
        stage = stages(stage, RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, pose, view4, projection, delta, frustum);
        if (minecraft.hitResult instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) {
            post(NeoForge.EVENT_BUS, new RenderHighlightEvent.Block(minecraft.levelRenderer, camera, block, delta, pose,
                    buffers), "RenderHighlightEvent.Block");
        }
        stage = stages(stage, RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, view4, projection, delta, frustum);
        minecraft.levelRenderer.renderLevel(delta, false, camera, minecraft.gameRenderer,
                minecraft.gameRenderer.lightTexture(), view4, projection);
        stages(stage, null, pose, view4, projection, delta, frustum);
        buffers.endBatch();
        if (view.isFirstPerson() && !minecraft.options.hideGui && !camera.isDetached() && player != null) {
            int light = dispatcher.getPackedLightCoords(player, partial);
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = player.getItemInHand(hand);
                RenderHandEvent event = post(NeoForge.EVENT_BUS, new RenderHandEvent(hand, new PoseStack(), buffers,
                        light, partial, held), "RenderHandEvent");
                // ItemInHandRenderer: a hand the event leaves to vanilla shows its item
                if (event.isCanceled() || held.isEmpty()) continue;
                try {
                    minecraft.getItemRenderer().renderStatic(held, hand == InteractionHand.MAIN_HAND
                            ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                            light, OverlayTexture.NO_OVERLAY, new PoseStack(), buffers, level, player.getId() + hand.ordinal());
                } catch (RuntimeException | LinkageError e) {
                    if (!noGl(e, "item renderer of " + held.getItem())) throw e;
                }
            }
            buffers.endBatch();
        }
    }

    /** Posts the stages from index {@code from} up to and including {@code last} (all when null); returns the next index. */
    private int stages(int from, @Nullable RenderLevelStageEvent.Stage last, PoseStack pose, Matrix4f view,
            Matrix4f projection, DeltaTracker delta, Frustum frustum) {
        int i = from;
        for (; i < STAGES.size(); i++) {
            RenderLevelStageEvent.Stage stage = STAGES.get(i);
            post(NeoForge.EVENT_BUS, new RenderLevelStageEvent(stage, minecraft.levelRenderer, pose, view, projection,
                    frames, delta, camera, frustum), "RenderLevelStageEvent " + stage);
            if (stage == last) return i + 1;
        }
        return i;
    }

    /**
     * The chunk layers' part for the blocks the server placed: the sections the level renderer marked dirty are
     * compiled again, then each compiled section in view is drawn from its vertices.
     */
    private void renderBlocks(Vec3 cam, PoseStack pose, MultiBufferSource.BufferSource buffers, Frustum frustum) {
        for (long section : minecraft.levelRenderer.takeDirtySections()) sections.put(section, compile(section));
        sections.forEach((section, layers) -> {
            BlockPos origin = SectionPos.of(section).origin();
            if (layers.isEmpty() || !frustum.isVisible(new AABB(origin).expandTowards(15, 15, 15))) return;
            pose.pushPose();
            pose.translate(origin.getX() - cam.x, origin.getY() - cam.y, origin.getZ() - cam.z);
            PoseStack.Pose at = pose.last();
            layers.forEach((type, vertices) -> {
                VertexConsumer out = buffers.getBuffer(type);
                for (BufferBuilder.RecordedVertex v : vertices) {
                    out.addVertex(at, v.x, v.y, v.z).setColor(v.color).setUv(v.u, v.v).setOverlay(v.overlay)
                            .setLight(v.light).setNormal(at, v.nx, v.ny, v.nz);
                }
            });
            pose.popPose();
        });
    }

    /**
     * A section's compile: each placed block in it whose state has a baked model is drawn through
     * BlockRenderDispatcher.renderBatched into its model's render types, with its block entity's model data.
     */
    private Map<RenderType, List<BufferBuilder.RecordedVertex>> compile(long section) {
        BlockRenderDispatcher blocks = minecraft.getBlockRenderer();
        BakedModel missing = minecraft.getModelManager().getMissingModel();
        RandomSource random = RandomSource.create();
        BlockPos origin = SectionPos.of(section).origin();
        Map<RenderType, BufferBuilder> layers = new LinkedHashMap<>();
        PoseStack pose = new PoseStack();
        for (BlockPos at : placed.getOrDefault(section, Set.of())) {
            BlockState state = level.getBlockState(at);
            BakedModel model = blocks.getBlockModel(state);
            if (model == missing || state.getRenderShape() != RenderShape.MODEL) continue;
            BlockEntity be = level.getBlockEntity(at);
            ModelData data = model.getModelData(level, at, state, be != null ? be.getModelData() : ModelData.EMPTY);
            pose.pushPose();
            pose.translate(at.getX() - origin.getX(), at.getY() - origin.getY(), at.getZ() - origin.getZ());
            try {
                random.setSeed(state.getSeed(at));
                for (RenderType type : model.getRenderTypes(state, random, data)) {
                    blocks.renderBatched(state, at, level, pose, layers.computeIfAbsent(type,
                            t -> new BufferBuilder(null, t.mode(), t.format())), true, random, data, type);
                }
            } catch (RuntimeException | LinkageError ex) {
                if (!noGl(ex, "block model of " + state.getBlock())) throw ex;
            } finally {
                pose.popPose();
            }
        }
        Map<RenderType, List<BufferBuilder.RecordedVertex>> out = new LinkedHashMap<>();
        layers.forEach((type, buffer) -> out.put(type, List.copyOf(buffer.recorded())));
        return out;
    }

    private void renderEntity(EntityRenderDispatcher dispatcher, Entity e, float partial, Frustum frustum, Vec3 cam,
            PoseStack pose, MultiBufferSource buffers) {
        EntityRenderer<? super Entity> renderer = dispatcher.getRenderer(e);
        if (!renderer.shouldRender(e, frustum, cam.x, cam.y, cam.z)) return;
        double x = Mth.lerp(partial, e.xOld, e.getX()), y = Mth.lerp(partial, e.yOld, e.getY()),
                z = Mth.lerp(partial, e.zOld, e.getZ());
        float yaw = Mth.lerp(partial, e.yRotO, e.getYRot());
        try {
            dispatcher.render(e, x - cam.x, y - cam.y, z - cam.z, yaw, partial, pose, buffers,
                    dispatcher.getPackedLightCoords(e, partial));
        } catch (RuntimeException | LinkageError ex) {
            if (!noGl(ex, "entity renderer of " + e.getType())) throw ex;
        }
    }

    /** The HUD as NeoForge's layer manager draws it: RenderGuiEvent.Pre, each layer between its own Pre and Post, Post. */
    private void renderGui(GuiGraphics graphics, DeltaTracker delta) {
        RenderGuiEvent.Pre pre = post(NeoForge.EVENT_BUS, new RenderGuiEvent.Pre(graphics, delta), "RenderGuiEvent.Pre");
        if (pre.isCanceled()) return;
        graphics.pose().pushPose();
        for (RegisterGuiLayersEvent.Entry layer : guiLayers) {
            RenderGuiLayerEvent.Pre layerPre = post(NeoForge.EVENT_BUS,
                    new RenderGuiLayerEvent.Pre(graphics, delta, layer.id(), layer.layer()), "RenderGuiLayerEvent.Pre");
            if (!layerPre.isCanceled()) {
                try {
                    layer.layer().render(graphics, delta);
                } catch (RuntimeException | LinkageError e) {
                    if (!noGl(e, "GUI layer " + layer.id())) throw e;
                }
                post(NeoForge.EVENT_BUS, new RenderGuiLayerEvent.Post(graphics, delta, layer.id(), layer.layer()),
                        "RenderGuiLayerEvent.Post");
            }
            graphics.pose().translate(0.0F, 0.0F, LAYER_Z);
        }
        graphics.pose().popPose();
        post(NeoForge.EVENT_BUS, new RenderGuiEvent.Post(graphics, delta), "RenderGuiEvent.Post");
    }

    // ---- no OpenGL, no OpenAL ----

    /** Posts the event; a throw from inside LWJGL (no GL or AL context here) is logged once and the post skipped. */
    private <E extends Event> E post(IEventBus bus, E event, String what) {
        try {
            return bus.post(event);
        } catch (RuntimeException | LinkageError e) {
            if (!noGl(e, what)) throw e;
            return event;
        }
    }

    /** Whether the throw came from inside LWJGL; if so it is noted against the mod handler it passed through. */
    private boolean noGl(Throwable e, String what) {
        String api = null;
        for (Throwable t = e; t != null && api == null; t = t.getCause()) {
            // A class whose natives failed to load is later "Could not initialize class org.lwjgl..."
            String message = String.valueOf(t.getMessage());
            if (t instanceof LinkageError && message.contains("lwjgl")) {
                api = message.contains("openal") ? "OpenAL" : "OpenGL";
                break;
            }
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith("org.lwjgl.openal")) {
                    api = "OpenAL";
                    break;
                }
                if (frame.getClassName().startsWith("org.lwjgl.")) {
                    api = "OpenGL";
                    break;
                }
            }
        }
        if (api == null) return false;
        // The outermost mod frame below the bus (or this class) is the handler or renderer reached; the
        // innermost made the call.
        String handler = "?", caller = null;
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().startsWith("net.neoforged.bus.") || frame.getClassName().startsWith("standin.")) break;
            if (frame.getClassName().startsWith("com.ixrebex.")) {
                handler = frame.getClassName().replace("com.ixrebex.vettura.", "") + "." + frame.getMethodName();
                if (caller == null) caller = handler;
            }
        }
        if (caller != null && !caller.equals(handler)) handler += " via " + caller;
        Set<String> handlers = noGl.computeIfAbsent(what, k -> new LinkedHashSet<>());
        if (handlers.isEmpty()) {
            LOGGER.warn("{} needs {}, which the stand-in does not have (in {}: {})", what, api, handler, e.toString());
        }
        handlers.add(handler + " (" + api + ")");
        return true;
    }

    // ---- what tests read ----

    @Nullable
    public ClientLevel level() {
        return level;
    }

    @Nullable
    public LocalPlayer player() {
        return player;
    }

    @Nullable
    public ClientPacketListener connection() {
        return connection;
    }

    /** The GuiGraphics the last frame drew the HUD and the screen with. */
    @Nullable
    public GuiGraphics gui() {
        return gui;
    }

    public Camera camera() {
        return camera;
    }

    /** The client copy of a server entity, or null. */
    @Nullable
    public Entity copyOf(Entity serverEntity) {
        Tracked t = tracked.get(serverEntity.getId());
        return t == null || t.server != serverEntity ? null : t.copy;
    }

    /** Each event or renderer that needed OpenGL/OpenAL, with the mod methods it failed in. */
    public Map<String, Set<String>> needsGl() {
        return noGl;
    }
}
