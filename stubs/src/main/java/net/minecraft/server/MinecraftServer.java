/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: the game server of an
 * in-process run. A launcher makes one (which becomes ServerLifecycleHooks' current server), adds
 * its levels and calls tickServer once per tick. Tasks handed to execute run at once on the server
 * thread, or are queued for the next tick from any other thread or from inside a queued task.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements Executor {
    private final Path serverDirectory;
    private final boolean dedicated;
    private final PlayerList playerList;
    private final List<ServerLevel> levels = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RegistryAccess registryAccess;
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private int runningTasks;
    private int tickCount;
    @Nullable
    private GameProfile singleplayerProfile;
    private final WorldData worldData = new PrimaryLevelData();

    public MinecraftServer(Path serverDirectory, boolean dedicated) {
        this.serverDirectory = serverDirectory;
        this.dedicated = dedicated;
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.playerList = new PlayerList(this);
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    /** Adds a level; the first one added is the overworld (launcher hook). */
    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    public ServerLevel overworld() {
        return levels.isEmpty() ? null : levels.get(0);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        for (ServerLevel level : levels) {
            if (level.dimension().equals(dimension)) return level;
        }
        return null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void setSingleplayerProfile(@Nullable GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    /** Whether the profile is the owner of this single-player world; never on a dedicated server. */
    public boolean isSingleplayerOwner(GameProfile profile) {
        return !dedicated && singleplayerProfile != null && profile.getName().equals(singleplayerProfile.getName());
    }

    /** A profile's operator level: 4 for an operator (or the single-player owner), 0 otherwise. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        worldData.setDifficulty(difficulty);
    }

    /** Asks the server to stop; a launcher stops ticking once isRunning turns false. */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread() && runningTasks == 0) task.run();
        else tasks.add(task);
    }

    /** One server tick: the queued tasks, ServerTickEvent.Pre, every level's tick, then ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Runs the queued tasks, including ones they queue in turn. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runningTasks++;
            try {
                task.run();
            } finally {
                runningTasks--;
            }
        }
    }
}
