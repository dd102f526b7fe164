/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level: a world held in memory (block states by position over a vanilla superflat floor, block entities, entities, time, weather, plain light). */
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    /**
     * Build range is fixed to the overworld's here; Minecraft reads minimum y and height from each
     * level's dimension type.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    /** The top of the superflat floor (grass). */
    private static final int FLOOR_TOP = -61;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;

    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    /** Highest y written in each column (key: ChunkPos-style packing of block x and z). */
    private final Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    /** Positions of blocks that give off light. */
    private final LongOpenHashSet lights = new LongOpenHashSet();
    private final Int2ObjectLinkedOpenHashMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float oRainLevel;
    private float thunderLevel;
    private float oThunderLevel;
    private final Holder<Biome> biome = Holder.direct(new Biome(0.8F, true));
    @Nullable
    private ChunkSource chunkSource;
    @Nullable
    private DamageSources damageSources;

    protected Level(final ResourceKey<Level> dimension, final RegistryAccess registryAccess, final boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.columnTop.defaultReturnValue(Integer.MIN_VALUE);
    }

    // Identity.

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public RandomSource getRandom() { return random; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public <T> HolderLookup<T> holderLookup(final ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess.lookupOrThrow(key);
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    @Override
    public @Nullable MinecraftServer getServer() { return null; }

    /**
     * Always NORMAL here, unlike Minecraft, which reads the difficulty from the level data.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    // Height.

    @Override
    public int getHeight() { return HEIGHT; }

    @Override
    public int getMinBuildHeight() { return MIN_Y; }

    // Blocks.

    /** What an untouched position holds: bedrock, two dirt, grass, then air. */
    private static BlockState flat(final int y) {
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y == MIN_Y + 1 || y == MIN_Y + 2) return Blocks.DIRT.defaultBlockState();
        if (y == FLOOR_TOP) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    private static long column(final int x, final int z) { return ChunkPos.asLong(x, z); }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        // Minecraft returns void air outside the build height; this stub returns plain air, so
        // checks for void air never match.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        final BlockState state = blocks.get(pos.asLong());
        return state != null ? state : flat(pos.getY());
    }

    @Override
    public FluidState getFluidState(final BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public boolean setBlockAndUpdate(final BlockPos pos, final BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean setBlock(final BlockPos pos, final BlockState state, final int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Stores the state; swaps block entities when the block changes (onRemove drops the old one, an
     * EntityBlock makes a new one), tells clients with flag 2 and lets neighbours reshape unless flag 16.
     */
    public boolean setBlock(final BlockPos pos, final BlockState state, final int flags, final int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        final BlockPos at = pos.immutable();
        final long key = at.asLong();
        final BlockState old = getBlockState(at);
        if (old == state) return false;
        if (state == flat(at.getY())) blocks.remove(key);
        else {
            blocks.put(key, state);
            final long col = column(at.getX(), at.getZ());
            if (at.getY() > columnTop.get(col)) columnTop.put(col, at.getY());
        }
        if (state.getLightEmission() > 0) lights.add(key);
        else lights.remove(key);
        final boolean moving = (flags & 64) != 0;
        if (!isClientSide) old.onRemove(this, at, state, moving);
        else if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) removeBlockEntity(at);
        if (!isClientSide && !moving) state.onPlace(this, at, old, false);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            final BlockEntity be = blockEntities.get(key);
            if (be != null && !be.isRemoved() && be.getType().isValid(state)) be.setBlockState(state);
            else {
                final BlockEntity made = entityBlock.newBlockEntity(at, state);
                if (made != null) setBlockEntity(made);
            }
        }
        // Flag 1 is not acted on: no neighborChanged calls are made, unlike Minecraft, which runs
        // updateNeighborsAt for it; only updateShape on the six neighbours happens below.
        if ((flags & 2) != 0) sendBlockUpdated(at, old, state, flags);
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (final Direction d : Direction.values()) {
                final BlockPos n = at.relative(d);
                final BlockState ns = getBlockState(n);
                final BlockState reshaped = ns.updateShape(d.getOpposite(), state, this, n, at);
                if (reshaped != ns) setBlock(n, reshaped, flags & ~33, recursionLeft - 1);
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(final BlockPos pos, final boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3 | (isMoving ? 64 : 0));
    }

    public boolean destroyBlock(final BlockPos pos, final boolean dropBlock) {
        final BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        final FluidState fluid = getFluidState(pos);
        if (dropBlock) Block.dropResources(state, this, pos, state.hasBlockEntity() ? getBlockEntity(pos) : null);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Clients are told of block changes here; the base level has no one to tell. */
    public void sendBlockUpdated(final BlockPos pos, final BlockState oldState, final BlockState newState, final int flags) {
    }

    @Override
    public int getHeight(final Heightmap.Types type, final int x, final int z) {
        final int top = Math.min(Math.max(columnTop.get(column(x, z)), FLOOR_TOP), MIN_Y + HEIGHT - 1);
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = top; y >= MIN_Y; y--)
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        return MIN_Y;
    }

    public boolean isLoaded(final BlockPos pos) { return !isOutsideBuildHeight(pos); }

    /** Every chunk is present: the flat world has no edge. */
    public boolean hasChunk(final int x, final int z) { return true; }

    public LevelChunk getChunk(final int x, final int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(final BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public ChunkSource getChunkSource() {
        if (chunkSource == null) {
            final Level self = this;
            chunkSource = new ChunkSource() {
                @Override public BlockGetter getLevel() { return self; }
            };
        }
        return chunkSource;
    }

    /**
     * One biome serves every position here; Minecraft looks biomes up per position.
     */
    public Holder<Biome> getBiome(final BlockPos pos) { return biome; }

    // Block entities.

    @Override
    public @Nullable BlockEntity getBlockEntity(final BlockPos pos) {
        final BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(final BlockEntity blockEntity) {
        final BlockPos pos = blockEntity.getBlockPos();
        final BlockState state = getBlockState(pos);
        if (!(state.getBlock() instanceof EntityBlock)) return;
        final BlockEntity old = blockEntities.put(pos.asLong(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.setBlockState(state);
        blockEntity.clearRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(final BlockPos pos) {
        final BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** Runs the ticker each block's EntityBlock gives for its block entity. */
    @SuppressWarnings("unchecked")
    protected void tickBlockEntities() {
        for (final BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            final BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) continue;
            final BlockEntityTicker<BlockEntity> ticker =
                    entityBlock.getTicker(this, state, (BlockEntityType<BlockEntity>) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // Entities.

    public boolean addFreshEntity(final Entity entity) {
        if (entity.isRemoved()) return false;
        final Entity sameId = entities.get(entity.getId()), sameUuid = byUuid.get(entity.getUUID());
        if (sameId != null && !sameId.isRemoved() || sameUuid != null && !sameUuid.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        byUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    public @Nullable Entity getEntity(final int id) {
        final Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    protected @Nullable Entity getEntityByUuid(final UUID id) {
        final Entity e = byUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** Every entity still in the level. */
    public Iterable<Entity> getAllEntities() {
        final List<Entity> out = new ArrayList<>(entities.size());
        for (final Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public List<Entity> getEntities(@Nullable final Entity except, final AABB box, final Predicate<? super Entity> predicate) {
        final List<Entity> out = new ArrayList<>();
        for (final Entity e : entities.values())
            if (e != except && !e.isRemoved() && box.intersects(e.getBoundingBox()) && predicate.test(e)) out.add(e);
        return out;
    }

    public List<Entity> getEntities(@Nullable final Entity except, final AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB box, final Predicate<? super T> predicate) {
        final List<T> out = new ArrayList<>();
        for (final Entity e : entities.values())
            if (type.isInstance(e) && !e.isRemoved() && box.intersects(e.getBoundingBox())) {
                final T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<? extends Player> players() {
        final List<Player> out = new ArrayList<>();
        for (final Entity e : entities.values()) if (e instanceof Player p && !e.isRemoved()) out.add(p);
        return out;
    }

    /**
     * Ticks every entity that rides nothing, then its passengers (rideTick, which places them on
     * their vehicle), and drops entities that have been removed.
     */
    protected void tickEntities() {
        for (final Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved()) continue;
            final Entity vehicle = e.getVehicle();
            if (vehicle != null) {
                if (!vehicle.isRemoved() && vehicle.hasPassenger(e)) continue;
                e.stopRiding();
            }
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            for (final Entity p : new ArrayList<>(e.getPassengers())) tickPassenger(e, p);
        }
        final List<Entity> gone = new ArrayList<>();
        for (final Entity e : entities.values()) if (e.isRemoved()) gone.add(e);
        for (final Entity e : gone) {
            entities.remove(e.getId());
            byUuid.remove(e.getUUID(), e);
            e.onRemovedFromLevel();
        }
    }

    private void tickPassenger(final Entity vehicle, final Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        passenger.rideTick();
        for (final Entity p : new ArrayList<>(passenger.getPassengers())) tickPassenger(passenger, p);
    }

    // Collisions.

    /** Block collision shapes, in world coordinates, that touch the box. */
    public Iterable<VoxelShape> getBlockCollisions(@Nullable final Entity entity, final AABB box) {
        final List<VoxelShape> out = new ArrayList<>();
        final int x0 = Mth.floor(box.minX) - 1, x1 = Mth.floor(box.maxX) + 1;
        final int y0 = Math.max(Mth.floor(box.minY) - 1, MIN_Y), y1 = Math.min(Mth.floor(box.maxY) + 1, MIN_Y + HEIGHT - 1);
        final int z0 = Mth.floor(box.minZ) - 1, z1 = Mth.floor(box.maxZ) + 1;
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    final BlockState state = getBlockState(p.set(x, y, z));
                    if (state.isAir()) continue;
                    final VoxelShape shape = state.getCollisionShape(this, p);
                    if (shape.isEmpty()) continue;
                    for (final AABB b : shape.toAabbs())
                        if (b.minX + x < box.maxX && b.maxX + x > box.minX && b.minY + y < box.maxY && b.maxY + y > box.minY
                                && b.minZ + z < box.maxZ && b.maxZ + z > box.minZ) {
                            out.add(shape.move(x, y, z));
                            break;
                        }
                }
        return out;
    }

    public boolean noCollision(final AABB box) { return noCollision(null, box); }

    /** No block shape and no collidable entity (other than the one asking) overlaps the box. */
    public boolean noCollision(@Nullable final Entity entity, final AABB box) {
        if (getBlockCollisions(entity, box).iterator().hasNext()) return false;
        for (final Entity e : entities.values())
            if (e != entity && !e.isRemoved() && e.canBeCollidedWith() && box.intersects(e.getBoundingBox())) return false;
        return true;
    }

    // Time and weather.

    public long getGameTime() { return gameTime; }

    /** A client level takes the server's game time (ClientLevel.setGameTime). */
    protected void setGameTime(final long time) { this.gameTime = time; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(final long time) { this.dayTime = time; }

    /**
     * Day time advances every tick here, unlike Minecraft, where it stops when the daylight-cycle
     * game rule is off; weather is not advanced, only its previous values are copied.
     */
    protected void tickTime() {
        gameTime++;
        dayTime++;
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
    }

    public float getRainLevel(final float partialTick) { return Mth.lerp(partialTick, oRainLevel, rainLevel); }

    public void setRainLevel(final float level) {
        final float l = Mth.clamp(level, 0.0F, 1.0F);
        oRainLevel = l;
        rainLevel = l;
    }

    public float getThunderLevel(final float partialTick) { return Mth.lerp(partialTick, oThunderLevel, thunderLevel) * getRainLevel(partialTick); }

    public void setThunderLevel(final float level) {
        final float l = Mth.clamp(level, 0.0F, 1.0F);
        oThunderLevel = l;
        thunderLevel = l;
    }

    public boolean isRaining() { return getRainLevel(1.0F) > 0.2; }

    /** Raining, nothing above that stops rain, and the biome has rain. */
    public boolean isRainingAt(final BlockPos pos) {
        if (!isRaining()) return false;
        if (pos.getY() < getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())) return false;
        return getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    /** Sunlight from 0 (night) to 1 (day), before weather: follows the sun's height over the day. */
    private float daylight(final float partialTick) {
        final double phase = ((dayTime % 24000L + partialTick) / 24000.0);
        // A plain sine of the day fraction stands in for Minecraft's time-of-day curve: day time 0
        // gives 0.5, 6000 gives 1 (clamped from 2.5), 18000 gives 0 (clamped from -1.5).
        return (float) Mth.clamp(0.5 + 2.0 * Math.sin(phase * 2.0 * Math.PI), 0.0, 1.0);
    }

    /** Sky brightness as a client sees it: 0.2 at night up to 1.0 at clear noon, dimmed by rain and thunder. */
    public float getSkyDarken(final float partialTick) {
        float b = daylight(partialTick);
        b *= 1.0F - getRainLevel(partialTick) * 5.0F / 16.0F;
        b *= 1.0F - getThunderLevel(partialTick) * 5.0F / 16.0F;
        return b * 0.8F + 0.2F;
    }

    /**
     * Minecraft's isDay compares its integer sky darkness (0 to 11) against 4; here the
     * client-style float brightness above 0.55 decides it.
     */
    public boolean isDay() { return getSkyDarken(0.0F) > 0.55F; }

    // Light.

    /** Sky light: 15 less what the column above takes; block light: brightest emitter less its block distance. */
    @Override
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        if (layer == LightLayer.SKY) {
            final int top = Math.min(Math.max(columnTop.get(column(pos.getX(), pos.getZ())), FLOOR_TOP), MIN_Y + HEIGHT - 1);
            int light = 15;
            // Only blocks straight above count, and each subtracts its light block value;
            // Minecraft's light engine also spreads sky light sideways, so a spot under an
            // overhang next to open sky is lit there but may read 0 here.
            for (int y = top; y >= pos.getY() && light > 0; y--) {
                final BlockState state = getBlockState(p.set(pos.getX(), y, pos.getZ()));
                if (!state.isAir()) light -= state.getLightBlock(this, p);
            }
            return Math.max(light, 0);
        }
        int best = getBlockState(pos).getLightEmission();
        final LongIterator it = lights.iterator();
        while (it.hasNext()) {
            final long k = it.nextLong();
            // Light reaches through anything: the loss is the taxicab distance alone, so an
            // emitter behind a solid wall still lights the position, unlike Minecraft's engine,
            // which spreads light block by block and is stopped by opaque blocks.
            final int d = Math.abs(BlockPos.getX(k) - pos.getX()) + Math.abs(BlockPos.getY(k) - pos.getY()) + Math.abs(BlockPos.getZ(k) - pos.getZ());
            if (d >= 15) continue;
            best = Math.max(best, getBlockState(p.set(BlockPos.getX(k), BlockPos.getY(k), BlockPos.getZ(k))).getLightEmission() - d);
        }
        return Math.max(0, Math.min(15, best));
    }

    // Effects: sounds, particles and level events are accepted and dropped.

    public void playSound(@Nullable final Player player, final double x, final double y, final double z, final SoundEvent sound,
                          final SoundSource source, final float volume, final float pitch) {
    }

    public void playSound(@Nullable final Player player, final BlockPos pos, final SoundEvent sound, final SoundSource source,
                          final float volume, final float pitch) {
    }

    public void addParticle(final ParticleOptions particle, final double x, final double y, final double z,
                            final double xSpeed, final double ySpeed, final double zSpeed) {
    }

    public void levelEvent(@Nullable final Player player, final int type, final BlockPos pos, final int data) {
    }

    public void levelEvent(final int type, final BlockPos pos, final int data) {
    }
}
