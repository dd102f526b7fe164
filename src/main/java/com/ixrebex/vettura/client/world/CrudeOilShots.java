/*
 * Drives a step-by-step sequence from the client tick: each tick either counts down wait or runs
 * the step for stage, and each step sets the next stage and how many ticks to wait. Changes to the
 * world run on the integrated server thread through server.execute, while screenshots are taken on
 * the client, so the waits give the server and the renderer time to catch up. The survey step
 * stores the nearest pool top and the first seep in static fields, and later steps read them to
 * choose which shots to take. Stages run 0, 1, 2, 5, 6 and 7, then 3 only when both a pool and a
 * seep exist, and the default branch ends the run.
 */
package com.ixrebex.vettura.client.world;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.vehicle.fuel.FuelBucketItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Surveys and photographs the crude oil in the world: an underground pool, a surface seep, and a showcase of
 * crude oil, diesel and petrol slabs with a run of animation frames. Along the way it logs how many crude oil
 * sources were found and whether the oil features are registered and reach the nearby biomes.
 * Runs only with {@code VETTURA_OIL_SHOTS} set in a singleplayer world, and closes the game when done.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class CrudeOilShots {

    /** Radius of the survey, in chunks. */
    private static final int RADIUS = 8;

    /**
     * Current step; it is -1 once the game has been told to stop, which makes tick ignore every
     * later event.
     */
    private static int stage;
    /**
     * Ticks left to skip before the next step runs; each skipped tick lowers it by one.
     */
    private static int wait;
    /**
     * Index of the next animation frame, from 0 to 63.
     */
    private static int frame;
    /**
     * Nearest underground pool top from the survey, or null; written on the server thread and read
     * on the client thread.
     */
    private static BlockPos found;
    /**
     * First crude oil source found within two blocks of the surface, or null; once set it is kept.
     */
    private static BlockPos seep;

    private CrudeOilShots() {
    }

    /**
     * Called after every client tick; every step runs from here.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Returns at once when the variable is unset or once stage is -1, so in a normal game
        // nothing below ever runs.
        if (System.getenv("VETTURA_OIL_SHOTS") == null || stage < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // Waits until the player has existed for 40 ticks in a singleplayer world; without an
        // integrated server nothing happens.
        if (mc.player == null || mc.level == null || server == null || mc.player.tickCount < 40) {
            return;
        }
        // Keeps the game running when the window loses focus, and closes any open screen such as
        // the pause menu so that screenshots show the world.
        mc.options.pauseOnLostFocus = false;
        if (mc.screen != null) {
            mc.setScreen(null);
        }
        // The UUID is captured here because the server tasks look the player up by it rather than
        // using the client-side player.
        UUID id = mc.player.getUUID();
        // A step runs only after wait reaches 0, so setting wait to n spends n ticks doing
        // nothing.
        if (wait > 0) {
            wait--;
            return;
        }
        switch (stage) {
            case 0 -> { // Survey: a far point that shifts with the clock, reached in creative flight with night vision.
                // The seconds count modulo 500, times 64, adds 0 to 31936 blocks, so x lands
                // between 40000 and 71936; for example, 123 gives 40000 + 7872 = 47872, so each
                // run starts at a different spot within that window.
                long start = 40_000L + System.currentTimeMillis() / 1000 % 500 * 64;
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    if (p == null) return;
                    p.setGameMode(GameType.CREATIVE);
                    p.getAbilities().flying = true;
                    p.onUpdateAbilities();
                    p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 12000, 0, false, false));
                    p.teleportTo(p.serverLevel(), start, 120, 0, 0, 0);
                });
                stage = 1;
                // About 15 seconds at 20 ticks per second, for the chunks around the new spot to
                // load before they are scanned.
                wait = 300;
            }
            case 1 -> {
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    if (p == null) return;
                    ServerLevel level = p.serverLevel();
                    // Shifting right by 4 gives the chunk coordinate; for example, block x 47872
                    // is in chunk 2992.
                    int cx = p.getBlockX() >> 4;
                    int cz = p.getBlockZ() >> 4;
                    int chunks = 0;
                    int underground = 0;
                    int surface = 0;
                    double bestPool = Double.MAX_VALUE;
                    BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                            // Only chunks that are already loaded are counted and scanned, so
                            // chunks reports how many of the 17 by 17 grid were present.
                            if (!level.hasChunk(cx + dx, cz + dz)) {
                                continue;
                            }
                            chunks++;
                            LevelChunk chunk = level.getChunk(cx + dx, cz + dz);
                            // Scans from the bottom of the world up to y 119 only.
                            for (int y = level.getMinBuildHeight(); y < 120; y++) {
                                for (int x = 0; x < 16; x++) {
                                    for (int z = 0; z < 16; z++) {
                                        scan.set((cx + dx) * 16 + x, y, (cz + dz) * 16 + z);
                                        BlockState s = chunk.getBlockState(scan);
                                        // Only source blocks of crude oil count; flowing oil is
                                        // skipped.
                                        if (!s.is(VetturaBlocks.CRUDE_OIL.get()) || !s.getFluidState().isSource()) {
                                            continue;
                                        }
                                        // WORLD_SURFACE gives the y just above the highest non-air
                                        // block, so a source within two blocks below it is counted
                                        // as surface, and the first such source becomes seep.
                                        boolean atSurface = level.getHeight(Heightmap.Types.WORLD_SURFACE, scan.getX(), scan.getZ()) <= y + 2;
                                        if (atSurface) {
                                            surface++;
                                            if (seep == null) {
                                                seep = scan.immutable();
                                            }
                                        } else {
                                            underground++;
                                        }
                                        // A pool top is an underground crude oil source with air right above it.
                                        if (!atSurface && chunk.getBlockState(scan.above()).isAir()) {
                                            // Squared distance from the player's position is
                                            // enough to compare which pool top is nearest.
                                            double d = scan.distSqr(p.blockPosition());
                                            if (d < bestPool) {
                                                bestPool = d;
                                                found = scan.immutable();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Vettura.LOGGER.info("oil shots: {} chunks round x {} z {}: {} crude oil sources underground, {} at the surface; nearest pool top {}, a seep {}",
                            chunks, p.getBlockX(), p.getBlockZ(), underground, surface, found, seep);
                    // Checks whether the underground placed feature is registered and whether it
                    // appears in the generation settings of the biome 80 blocks below the player.
                    var placed = level.registryAccess().registryOrThrow(Registries.PLACED_FEATURE);
                    var pool = placed.getHolder(ResourceKey.create(Registries.PLACED_FEATURE,
                            ResourceLocation.fromNamespaceAndPath("vettura", "crude_oil_underground")));
                    var biome = level.getBiome(p.blockPosition().below(80));
                    boolean reaches = pool.isPresent() && biome.value().getGenerationSettings().hasFeature(pool.get().value());
                    Vettura.LOGGER.info("oil shots: placed feature registered {}, biome {} has it {}",
                            pool.isPresent(), biome.unwrapKey(), reaches);
                    var seepFeature = placed.getHolder(ResourceKey.create(Registries.PLACED_FEATURE,
                            ResourceLocation.fromNamespaceAndPath("vettura", "crude_oil_seep")));
                    TagKey<Biome> seepBiomes = TagKey.create(Registries.BIOME,
                            ResourceLocation.fromNamespaceAndPath("vettura", "has_crude_oil_seep"));
                    // Keyed by biome id in the order first seen; putIfAbsent keeps a single entry
                    // per biome.
                    Map<Object, Boolean> seepBiomeSeen = new LinkedHashMap<>();
                    // Steps of 2 probe a 9 by 9 grid of chunk centres at surface height rather
                    // than every chunk.
                    for (int dx = -RADIUS; dx <= RADIUS; dx += 2) {
                        for (int dz = -RADIUS; dz <= RADIUS; dz += 2) {
                            BlockPos probe = new BlockPos((cx + dx) * 16 + 8, 0, (cz + dz) * 16 + 8);
                            var b = level.getBiome(probe.atY(level.getHeight(Heightmap.Types.WORLD_SURFACE, probe.getX(), probe.getZ())));
                            if (b.is(seepBiomes)) {
                                seepBiomeSeen.putIfAbsent(b.unwrapKey().map(k -> k.location()).orElse(null),
                                        seepFeature.isPresent() && b.value().getGenerationSettings().hasFeature(seepFeature.get().value()));
                            }
                        }
                    }
                    Vettura.LOGGER.info("oil shots: seep feature registered {}; seep biomes round here and whether they have it: {}",
                            seepFeature.isPresent(), seepBiomeSeen);
                    var lakeFeature = level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE)
                            .getOptional(ResourceLocation.fromNamespaceAndPath("vettura", "crude_oil_lake"));
                    // Places the configured lake 100 blocks below the player, which is y 20 when
                    // flying at 120, and logs the block two below that spot, whatever the survey
                    // found.
                    BlockPos spot = p.blockPosition().below(100);
                    boolean manual = lakeFeature.isPresent() && lakeFeature.get().place(level, level.getChunkSource().getGenerator(),
                            level.getRandom(), spot);
                    Vettura.LOGGER.info("oil shots: crude_oil_lake placed by hand at {}: {}; block there now {}",
                            spot, manual, level.getBlockState(spot.below(2)));
                    // Prefers the pool top over the seep.
                    BlockPos at = found != null ? found : seep;
                    if (at != null) {
                        // Take a bucket from it and log what it holds, then put the block back.
                        BlockState s = level.getBlockState(at);
                        if (s.getBlock() instanceof BucketPickup pickup) {
                            // Picking up removes the fluid and returns a filled bucket; the saved
                            // state is set back right after, so the shot still shows the oil.
                            ItemStack bucket = pickup.pickupBlock(null, level, at, s);
                            Vettura.LOGGER.info("oil shots: a bucket there takes {} ({} L); the block left: {}",
                                    bucket.getItem(), FuelBucketItem.litres(bucket),
                                    level.getBlockState(at));
                            level.setBlock(at, s, 3);
                        }
                        // Puts the player half a block in, 1.1 above and half a block north of the
                        // source, pitched 55 degrees down to look at it.
                        p.teleportTo(level, at.getX() + 0.5, at.getY() + 1.1, at.getZ() - 0.5, 0, 55);
                    }
                });
                // Stage 3 is skipped here; it is reached only from stage 7.
                stage = 2;
                wait = 120;
            }
            case 2 -> {
                // The first pass hides the GUI and waits 5 ticks so that the next frame renders
                // without it; the second pass takes the shot. The GUI stays hidden for every later
                // shot.
                if (!mc.options.hideGui) {
                    mc.options.hideGui = true;
                    wait = 5;
                    return;
                }
                // Names the shot after the pool when one was found, otherwise after the seep; with
                // neither, no shot is taken.
                if (found != null || seep != null) {
                    Screenshot.grab(mc.gameDirectory, found != null ? "vettura_oil_pool.png" : "vettura_oil_seep.png",
                            mc.getMainRenderTarget(), m -> {
                            });
                }
                stage = 5;
                wait = 5;
            }
            case 3 -> {
                // Reached only after the frames, when both a pool and a seep exist and the player
                // has been moved over the seep.
                Screenshot.grab(mc.gameDirectory, "vettura_oil_seep.png", mc.getMainRenderTarget(), m -> {
                });
                // Stage 4 has no branch of its own, so after 20 ticks the default branch stops the
                // game.
                stage = 4;
                wait = 20;
            }
            case 5 -> {
                server.execute(() -> { // Noon, and a slab of each oil on a stone floor high in the air.
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    if (p == null) return;
                    ServerLevel level = p.serverLevel();
                    // 6000 is noon.
                    level.setDayTime(6000);
                    // The slab row sits at y 200, 40 blocks south of the player.
                    BlockPos c = new BlockPos(p.getBlockX(), 200, p.getBlockZ() + 40);
                    for (int dx = -7; dx <= 7; dx++) {
                        for (int dz = -3; dz <= 3; dz++) {
                            level.setBlock(c.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
                            // The rows with dz from -1 to 1 get three 3 by 3 slabs: crude oil at
                            // dx -1 to 1, diesel at -6 to -4 and petrol at 4 to 6. Everything
                            // else, including the outer rows at dz 2 and 3, becomes smooth stone
                            // on the stone floor at y 199.
                            BlockState fill = Math.abs(dz) > 1 ? null
                                    : Math.abs(dx) <= 1 ? VetturaBlocks.CRUDE_OIL.get().defaultBlockState()
                                    : dx >= -6 && dx <= -4 ? VetturaBlocks.DIESEL.get().defaultBlockState()
                                    : dx >= 4 && dx <= 6 ? VetturaBlocks.PETROL.get().defaultBlockState() : null;
                            level.setBlock(c.offset(dx, 0, dz), fill != null ? fill : Blocks.SMOOTH_STONE.defaultBlockState(), 3);
                        }
                    }
                    // A notch in the rim in front of the crude oil slab.
                    level.setBlock(c.offset(0, 0, -2), Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(c.offset(0, 0, -3), Blocks.AIR.defaultBlockState(), 3);
                    // The camera sits 6.5 blocks above and 10.5 north of the centre, facing south
                    // and pitched 30 degrees down across the slabs.
                    p.teleportTo(level, c.getX() + 0.5, c.getY() + 6.5, c.getZ() - 10.5, 0, 30);
                });
                stage = 6;
                // 240 ticks for the built blocks to reach the client and render.
                wait = 240;
            }
            case 6 -> {
                Screenshot.grab(mc.gameDirectory, "vettura_oil_show.png", mc.getMainRenderTarget(), m -> {
                });
                stage = 7;
                // Resets the frame counter before the animation run.
                frame = 0;
                wait = 2;
            }
            case 7 -> {
                Screenshot.grab(mc.gameDirectory, String.format("vettura_oil_anim_%02d.png", frame),
                        mc.getMainRenderTarget(), m -> {
                        });
                // With wait set to 1, one tick passes idle between grabs, so frames 00 to 63 are
                // taken every second tick: 64 shots in about 128 ticks.
                if (++frame < 64) {
                    wait = 1;
                    return;
                }
                if (found != null && seep != null) {
                    // The pool got the first shot; now fly over the seep for one of its own.
                    final BlockPos seepPos = seep;
                    // Places the player 8 blocks above and 8 north of the seep, pitched 40 degrees
                    // down.
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayer(id);
                        if (p != null) p.teleportTo(p.serverLevel(), seepPos.getX() + 0.5, seepPos.getY() + 8,
                                seepPos.getZ() - 8, 0, 40);
                    });
                    stage = 3;
                    wait = 120;
                } else {
                    // With only one of the two found, the first shot already covered it, so the
                    // run ends.
                    stage = 4;
                    wait = 20;
                }
            }
            default -> {
                // Setting -1 before stopping keeps the check at the top from running any step
                // again while the game shuts down.
                stage = -1;
                mc.stop();
            }
        }

    }
}
