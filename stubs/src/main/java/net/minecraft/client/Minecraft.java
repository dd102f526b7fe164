/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: the client singleton. The constructor
   makes the window, options, font, HUD, mouse and sound manager and becomes getInstance(); a
   launcher sets the world-side fields (player, level, gameMode ...) and the render-side parts through
   the setters, then calls tick() once per client tick. Each tick picks the crosshair target and, with
   no screen open, handles the key mappings: the perspective key, and the use and attack keys (NeoForge's
   InteractionKeyMappingTriggered, then the game mode's entity, block or item action). setScreen closes
   the old screen and inits the new one at the window's GUI-scaled size; execute runs a task now on the
   client thread or queues it for the next tick. Frames are drawn by a launcher, which reports each one:
   getFps is the count of frames drawn in the last whole second, as the game counts them. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    @Nullable
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final MouseHandler mouseHandler;
    private int frames;
    private int fps;
    private long lastSecond;
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    public ParticleEngine particleEngine;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    public Entity crosshairPickEntity;

    private final Window window;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(1.0F, 0.0F);
    private final SoundManager soundManager;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private int rightClickDelay;
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private IntegratedServer singleplayerServer;
    @Nullable
    private ClientPacketListener connection;
    private TextureManager textureManager;
    private ResourceManager resourceManager;
    private EntityRenderDispatcher entityRenderDispatcher;
    private BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private BlockRenderDispatcher blockRenderer;
    private ItemRenderer itemRenderer;
    private EntityModelSet entityModels;
    private ModelManager modelManager;
    private BlockColors blockColors;
    private ItemColors itemColors;
    private RenderBuffers renderBuffers;
    private RenderTarget mainRenderTarget;

    public Minecraft(File gameDirectory, int windowWidth, int windowHeight) {
        this.gameDirectory = gameDirectory;
        this.window = new Window(windowWidth, windowHeight);
        this.options = new Options();
        Map<ResourceLocation, FontSet> sets = new HashMap<>();
        this.font = new Font(id -> sets.computeIfAbsent(id, k -> new FontSet(null, k)), false);
        this.gui = new Gui(this);
        this.mouseHandler = new MouseHandler(this);
        this.soundManager = new SoundManager(options);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** One client tick: ClientTickEvent.Pre, queued tasks, the crosshair pick, the screen or else the key
     *  mappings, the game renderer's tick, the level's entities and the particles (unless paused), ticking sounds, then
     *  ClientTickEvent.Post. */
    public void tick() {
        if (rightClickDelay > 0) rightClickDelay--;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runAllTasks();
        if (gameRenderer != null) gameRenderer.pick(1.0F);
        if (screen != null) screen.tick();
        else if (player != null && gameMode != null) handleKeybinds();
        if (level != null && !isPaused() && gameRenderer != null) gameRenderer.tick();
        if (level != null && !isPaused()) level.tickEntities();
        if (particleEngine != null && !isPaused()) particleEngine.tick();
        soundManager.tick(isPaused());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) {
                // clicks while using an item are dropped
            }
            while (options.keyUse.consumeClick()) {
                // likewise
            }
        } else {
            while (options.keyAttack.consumeClick()) startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
        }
        if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) startUseItem();
    }

    /** The use key, for each hand in turn until one acts: the entity or block under the crosshair, else the held item. */
    private void startUseItem() {
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult instanceof EntityHitResult hit && hitResult.getType() == HitResult.Type.ENTITY) {
                // Only interact is tried here, whereas the game first tries interactAt with the
                // hit point and skips entities outside the world border.
                InteractionResult result = gameMode.interact(player, hit.getEntity(), hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
            } else if (hitResult instanceof BlockHitResult hit && hitResult.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = gameMode.useItemOn(player, hand, hit);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
                if (result == InteractionResult.FAIL) return;
            }
            if (!stack.isEmpty()) {
                InteractionResult result = gameMode.useItem(player, hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing()) player.swing(hand);
                    return;
                }
            }
        }
    }

    /** The attack key: the entity under the crosshair is attacked (blocks are not broken here). */
    private void startAttack() {
        if (hitResult == null) return;
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        // A miss here neither resets the attack strength ticker nor sets the miss-time cooldown,
        // whereas the game does both.
        if (!event.isCanceled() && hitResult instanceof EntityHitResult hit && hitResult.getType() == HitResult.Type.ENTITY) {
            gameMode.attack(player, hit.getEntity());
        }
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
    }

    public void setScreen(@Nullable Screen guiScreen) {
        // No ScreenEvent.Opening is posted, the mouse is neither grabbed nor released, and a null
        // screen stays null, whereas the game opens the title screen when there is no level or the
        // death screen for a dead player.
        if (screen != null) screen.removed();
        screen = guiScreen;
        if (guiScreen != null) {
            KeyMapping.releaseAll();
            guiScreen.added();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void execute(Runnable task) {
        // A task given on the client thread runs at once even from inside another running task,
        // whereas the game queues it in that case.
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        // Worked out on each call, whereas the game fixes it once per frame; unlike the game, an
        // open-to-LAN world still pauses here and an overlay never pauses.
        return hasSingleplayerServer() && screen != null && screen.isPauseScreen();
    }

    /** Frames drawn in the last whole second. */
    public int getFps() {
        return fps;
    }

    /** Stand-in only: the launcher drew a frame; counted per second of the clock as the game's loop counts. */
    public void frameDrawn() {
        frames++;
        // Wall-clock time, whereas the game counts by the monotonic Util.getMillis.
        long now = System.currentTimeMillis();
        if (lastSecond == 0L) lastSecond = now;
        while (now >= lastSecond + 1000L) {
            fps = frames;
            lastSecond += 1000L;
            frames = 0;
        }
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    public static boolean useFancyGraphics() {
        // Always true here, whereas the game answers from the graphics option and gives true only
        // at fancy or better.
        return true;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setTextureManager(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public void setEntityRenderDispatcher(EntityRenderDispatcher dispatcher) {
        this.entityRenderDispatcher = dispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public void setBlockEntityRenderDispatcher(BlockEntityRenderDispatcher dispatcher) {
        this.blockEntityRenderDispatcher = dispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public void setBlockRenderer(BlockRenderDispatcher blockRenderer) {
        this.blockRenderer = blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public void setItemRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public void setEntityModels(EntityModelSet entityModels) {
        this.entityModels = entityModels;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public void setModelManager(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public void setBlockColors(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public void setItemColors(ItemColors itemColors) {
        this.itemColors = itemColors;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public void setRenderBuffers(RenderBuffers renderBuffers) {
        this.renderBuffers = renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public void setMainRenderTarget(RenderTarget mainRenderTarget) {
        this.mainRenderTarget = mainRenderTarget;
    }
}
