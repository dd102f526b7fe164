/*
 * Stand-in for FML's mod loading and the game's start, not a part of Minecraft or NeoForge: it
 * does what they would do for this one mod and no more. Once Weaving has set up Mixin for the side
 * (main is reached through Weaving.main), it builds the mod's bus and container,
 * constructs the @Mod class, registers every @EventBusSubscriber class on its bus and side (found
 * by scanning the compiled classes but the mixins, as FML does), posts the registration, payload, capability and
 * config events, loads the mod's language files (on a dedicated server; a client loads its own from
 * its resources), offers data packs (registering the damage types and features they define) and runs the reload
 * listeners, registers commands, and starts a flat level with one operator player who logs in.
 * The game then ticks 20 times a second (each tick first reads again any config file changed on
 * disk, as NeoForge's watcher would); lines typed on standard input run as that player's
 * commands. The game folder is the first argument
 * (default run/); `--client` starts a singleplayer client instead of a dedicated server: Client
 * makes Minecraft and posts the client registration events before the integrated server starts,
 * logs the player in on the client side, and after each server tick runs the client tick and a frame.
 * The game ends at the end of input, when the server halts, or when Minecraft is stopped.
 */
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Launcher {
    /** The root package of the mod whose classes are scanned. */
    private static final String MOD_PACKAGE = "com/ixrebex/vettura/";
    /** Registries filled first, in the game's order: later ones refer to these. */
    private static final List<ResourceKey<?>> FIRST = List.of(NeoForgeRegistries.Keys.FLUID_TYPES,
            Registries.SOUND_EVENT, Registries.FLUID, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM,
            Registries.PARTICLE_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU);

    private static Game game;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        boolean client = Arrays.asList(args).contains("--client");
        Path dir = Path.of(Arrays.stream(args).filter(a -> !a.startsWith("--")).findFirst().orElse("run"));
        Game g = start(dir, client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // end of input either way
            }
            lines.add("\0");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (g.running()) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("\0")) {
                    g.stop();
                    break;
                }
                if (!line.isBlank()) g.command(line.strip());
            }
            if (!g.running()) break;
            g.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.exit(0);
    }

    /** Loads the mod and starts the game once per JVM; later calls return the same game. */
    public static synchronized Game start(Path gameDir, Dist dist) throws Exception {
        if (game != null) return game;
        Weaving.weave(dist);
        Path dir = gameDir.toAbsolutePath().normalize();
        Files.createDirectories(dir);
        FMLPaths.loadAbsolutePaths(dir);
        FMLEnvironment.dist = dist;
        // Vanilla content registers itself when these classes load.
        Object[] vanilla = {Blocks.AIR, Items.AIR};

        ModContainer container = new ModContainer("vettura");
        IEventBus modBus = container.getEventBus();
        List<Class<?>> classes = scan();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) {
                c.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            }
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }

        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(DeferredRegister.registryKeys());
        keys.sort(Comparator.comparingInt(k -> FIRST.contains(k) ? FIRST.indexOf(k) : FIRST.size()));
        for (ResourceKey<? extends Registry<?>> key : keys) modBus.post(new RegisterEvent(key));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        container.loadConfigs(dir.resolve("config"));
        // A client start makes the client (and posts its registration events) before its integrated server.
        Client client = dist == Dist.CLIENT ? Client.load(dir, modBus) : null;
        // A dedicated server has no client resources; NeoForge gives it the mods' own language files.
        if (client == null) Language.inject(Language.loadFrom(new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                modResources())));

        MinecraftServer server = client != null ? client.server(dir) : new MinecraftServer(dir, true);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        reload(modBus, server);
        Commands commands = new Commands(dist == Dist.CLIENT ? Commands.CommandSelection.INTEGRATED
                : Commands.CommandSelection.DEDICATED, null);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));

        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(
                "Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        player.connection = new ServerGamePacketListenerImpl(server, player);
        player.moveTo(0.5, level.getSharedSpawnPos().getY(), 0.5, 0f, 0f);
        if (dist == Dist.CLIENT) server.setSingleplayerProfile(player.getGameProfile());
        else server.getPlayerList().op(player.getGameProfile());
        level.addFreshEntity(player);
        game = new Game(server, level, player, commands, vanilla, client);
        game.configs = () -> container.reloadChangedConfigs(dir.resolve("config"));
        if (client != null) client.join(game);
        server.getPlayerList().placeNewPlayer(player);
        Weaving.report();
        System.out.println("Started " + (dist == Dist.CLIENT ? "a singleplayer client" : "a dedicated server")
                + " in " + dir + (ModList.get().isLoaded("vettura") ? " with Vettura loaded" : " without Vettura"));
        return game;
    }

    /** The mod's own resources, then the packs of this type that the mod offers through AddPackFindersEvent. */
    static List<PackResources> packs(IEventBus modBus, PackType type) throws Exception {
        List<PackResources> packs = new ArrayList<>(modResources());
        List<RepositorySource> sources = new ArrayList<>();
        modBus.post(new AddPackFindersEvent(type, sources::add));
        for (RepositorySource source : sources) source.loadPacks(pack -> packs.add(pack.open()));
        return packs;
    }

    /** The mod's own resources (the folder holding its META-INF/neoforge.mods.toml), as one pack. */
    private static List<PackResources> modResources() throws URISyntaxException {
        URL marker = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (marker == null || !marker.getProtocol().equals("file")) return List.of();
        Path root = Path.of(marker.toURI()).getParent().getParent();
        return List.of(new PathPackResources(new PackLocationInfo("mod/vettura", Component.literal("Vettura"),
                PackSource.BUILT_IN, java.util.Optional.empty()), root));
    }

    /** The data packs the mod offers, then every reload listener over them and the mod's own data. */
    private static void reload(IEventBus modBus, MinecraftServer server) throws Exception {
        List<PackResources> packs = packs(modBus, PackType.SERVER_DATA);
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        try (MultiPackResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, packs)) {
            dataRegistries(manager, server);
            for (PreparableReloadListener listener : event.getListeners()) {
                listener.reload(CompletableFuture::completedFuture, manager, InactiveProfiler.INSTANCE,
                        InactiveProfiler.INSTANCE, Runnable::run, server).join();
            }
        }
    }

    /** The data-driven registries the data packs fill (data/<namespace>/<registry path>/<name>.json), as the game
     *  loads them with the world: damage types, configured features, then the placed features that name them. Of the
     *  feature types only the game's lake is read (its fluid and barrier each a simple state provider's state); the
     *  stand-in places no other, so other configured features are left out with a warning. */
    @SuppressWarnings("unchecked")
    private static void dataRegistries(MultiPackResourceManager manager, MinecraftServer server) throws IOException {
        var access = server.registryAccess();
        for (ResourceKey<? extends Registry<?>> registry : List.of(Registries.DAMAGE_TYPE, Registries.CONFIGURED_FEATURE,
                Registries.PLACED_FEATURE)) {
            Registry<Object> entries = (Registry<Object>) access.registryOrThrow(registry);
            String folder = registry.location().getPath();
            for (var entry : manager.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
                String path = entry.getKey().getPath();
                ResourceKey<Object> key = ResourceKey.create(entries.key(), entry.getKey().withPath(
                        path.substring(folder.length() + 1, path.length() - ".json".length())));
                if (entries.getHolder(key).isPresent()) continue;
                com.google.gson.JsonObject json;
                try (BufferedReader reader = entry.getValue().openAsReader()) {
                    json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                }
                Object value = null;
                if (registry == Registries.DAMAGE_TYPE) {
                    value = new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString(),
                            json.get("exhaustion").getAsFloat());
                } else if (registry == Registries.PLACED_FEATURE) {
                    value = access.registryOrThrow(Registries.CONFIGURED_FEATURE)
                            .getHolder(net.minecraft.resources.ResourceLocation.parse(json.get("feature").getAsString()))
                            .map(net.minecraft.world.level.levelgen.placement.PlacedFeature::new).orElse(null);
                } else if (json.get("type").getAsString().equals("minecraft:lake")) {
                    var states = new net.minecraft.world.level.block.state.BlockState[2];
                    for (int i = 0; i < 2; i++) {
                        // {"Name": ..., "Properties": {...}} as the NBT form of a block state
                        var state = json.getAsJsonObject("config").getAsJsonObject(i == 0 ? "fluid" : "barrier")
                                .getAsJsonObject("state");
                        var tag = new net.minecraft.nbt.CompoundTag();
                        var properties = new net.minecraft.nbt.CompoundTag();
                        tag.putString("Name", state.get("Name").getAsString());
                        if (state.has("Properties")) state.getAsJsonObject("Properties").entrySet()
                                .forEach(p -> properties.putString(p.getKey(), p.getValue().getAsString()));
                        tag.put("Properties", properties);
                        states[i] = net.minecraft.nbt.NbtUtils.readBlockState(
                                net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), tag);
                    }
                    value = new net.minecraft.world.level.levelgen.feature.ConfiguredFeature<>(
                            net.minecraft.world.level.levelgen.feature.Feature.LAKE,
                            new net.minecraft.world.level.levelgen.feature.LakeFeature.Configuration(states[0], states[1]));
                }
                if (value != null) Registry.registerForHolder(entries, key, value);
                else System.err.println("Not loaded, as the stand-in does not place it: " + key);
            }
        }
    }

    /** Every class of the mod but its mixins (which only Mixin reads), loaded but not initialised. */
    private static List<Class<?>> scan() throws IOException, URISyntaxException, ClassNotFoundException {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = Launcher.class.getClassLoader();
        for (URL url : java.util.Collections.list(loader.getResources(MOD_PACKAGE))) {
            if (!url.getProtocol().equals("file")) continue;
            Path root = Path.of(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    if (rel.startsWith("mixin/")) continue;
                    String name = (MOD_PACKAGE + rel).replace('/', '.').replaceAll("\\.class$", "");
                    Class<?> c = Class.forName(name, false, loader);
                    if (!c.isSynthetic() && !c.isAnonymousClass() && !Modifier.isPrivate(c.getModifiers())) out.add(c);
                }
            }
        }
        return out;
    }

    /** The running game: its server, level and player, the player's commands, and on a client start the client. */
    public static final class Game {
        public final MinecraftServer server;
        public final ServerLevel level;
        public final ServerPlayer player;
        public final Commands commands;
        /** The singleplayer client (Minecraft, LocalPlayer, ClientLevel, last frame); null on a dedicated server. */
        public final Client client;
        private volatile boolean running = true;

        Game(MinecraftServer server, ServerLevel level, ServerPlayer player, Commands commands, Object[] vanilla,
                Client client) {
            this.server = server;
            this.level = level;
            this.player = player;
            this.commands = commands;
            this.client = client;
        }

        /** Runs a typed line as the player's command; feedback goes to standard output. */
        public int command(String line) {
            return command(player, line);
        }

        /** Runs a line as the given player's command, with that player's operator level. */
        public int command(ServerPlayer player, String line) {
            CommandSourceStack source = new CommandSourceStack(new PlayerSource(player), player.position(),
                    new Vec2(player.getXRot(), player.getYRot()), player.serverLevel(), player.getPermissionLevel(),
                    player.getGameProfile().getName(), player.getDisplayName(), server, player);
            int result = commands.performPrefixedCommand(source, line);
            server.runAllTasks();
            return result;
        }

        /** Config files changed on disk are read again, as NeoForge's file watcher does. */
        private ConfigWatch configs = () -> {};

        /** One game tick of the server (after reading again any config file changed on disk), then the client's. */
        public void tick() {
            try {
                configs.reload();
            } catch (IOException e) {
                System.err.println("Config files not read again: " + e);
            }
            server.tickServer(() -> true);
            if (client != null) client.tick();
        }

        public void tick(int ticks) {
            for (int i = 0; i < ticks; i++) tick();
        }

        /** Until stopped, the server halts, or (on a client start) Minecraft is stopped, which ends the game's main loop. */
        public boolean running() {
            return running && server.isRunning() && (client == null || client.minecraft.isRunning());
        }

        public void stop() {
            running = false;
            if (client != null) client.leave();
            server.getPlayerList().remove(player);
            level.getDataStorage().save();
        }
    }

    private interface ConfigWatch {
        void reload() throws IOException;
    }

    /** Feedback for the player's commands, printed. */
    private record PlayerSource(ServerPlayer player) implements CommandSource {
        @Override
        public void sendSystemMessage(Component message) {
            player.sendSystemMessage(message);
        }

        @Override
        public boolean acceptsSuccess() {
            return true;
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    }
}
