/* Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: the server's level; its tick advances time and ticks entities, riders and block entities. */
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final LongOpenHashSet forcedChunks = new LongOpenHashSet();
    /** Just above the superflat grass. */
    private final BlockPos spawnPos = new BlockPos(0, -60, 0);

    /** Saved data goes to <game dir>/data. */
    public ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(FMLPaths.GAMEDIR.get().resolve("data").toFile(), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public Difficulty getDifficulty() { return server.getWorldData().getDifficulty(); }

    /** One game tick: time, then every entity not riding (its riders after it), then block entities. */
    public void tick(final BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored. Minecraft's tick also runs weather, scheduled block and fluid
        // ticks, raids and chunk ticking.
        tickTime();
        tickEntities();
        tickBlockEntities();
    }

    @Override
    public void sendBlockUpdated(final BlockPos pos, final BlockState oldState, final BlockState newState, final int flags) {
        chunkSource.blockChanged(pos);
    }

    // Players and entities.

    @Override
    public List<ServerPlayer> players() { return getPlayers(p -> true); }

    public List<ServerPlayer> getPlayers(final Predicate<? super ServerPlayer> predicate) {
        final List<ServerPlayer> out = new ArrayList<>();
        for (final Entity e : getAllEntities()) if (e instanceof ServerPlayer p && predicate.test(p)) out.add(p);
        return out;
    }

    public @Nullable Entity getEntity(final UUID id) { return getEntityByUuid(id); }

    /** Adds the entity and all its riders, unless any of them is already in the level. */
    public boolean tryAddFreshEntityWithPassengers(final Entity entity) {
        final List<Entity> all = new ArrayList<>();
        collect(entity, all);
        for (final Entity e : all) if (getEntityByUuid(e.getUUID()) != null) return false;
        for (final Entity e : all) addFreshEntity(e);
        return true;
    }

    private static void collect(final Entity entity, final List<Entity> out) {
        out.add(entity);
        for (final Entity p : entity.getPassengers()) collect(p, out);
    }

    public <T extends ParticleOptions> int sendParticles(final T type, final double x, final double y, final double z, final int count,
                                                         final double xDist, final double yDist, final double zDist, final double speed) {
        // Nothing is sent and 0 is returned, while Minecraft sends particle packets to nearby
        // players and returns how many were sent to.
        return 0;
    }

    // World state.

    public void setWeatherParameters(final int clearTime, final int weatherTime, final boolean raining, final boolean thundering) {
        // clearTime and weatherTime are ignored, while Minecraft stores them in the level data as
        // weather durations.
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    /** Records the forced chunk; returns whether that changed anything. */
    public boolean setChunkForced(final int x, final int z, final boolean forced) {
        final long key = ChunkPos.asLong(x, z);
        // The chunk is only recorded, while Minecraft also loads it and saves the forced set.
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** Every loaded position ticks its entities. */
    public boolean isPositionEntityTicking(final BlockPos pos) { return isLoaded(pos); }

    /**
     * A fixed position is used, while Minecraft reads the spawn from the level data.
     */
    public BlockPos getSharedSpawnPos() { return spawnPos; }
}
