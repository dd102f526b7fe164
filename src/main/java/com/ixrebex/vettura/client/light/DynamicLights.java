/*
 * Collects spotlights and occluders once per frame from registered providers and delivers them by
 * one of three routes: uniforms for own and patched shaders through bind(), uploads to a shader
 * pack through ShaderPackLights, or a conversion into Vextris types. At the AFTER_SKY stage,
 * begin() resets the shared Lights, asks every Provider, updates the occupancy grid, packs the
 * data into off-heap buffers sorted by occluder, and sets inLevel. bind() then uploads into each
 * program at most once per frame stamp, and AFTER_LEVEL clears inLevel. A runtime error from a
 * provider turns enabled off.
 */
package com.ixrebex.vettura.client.light;

import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vextris.client.light.ShaderLights;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Wspolny mechanizm swiatel dynamicznych. {@link Provider} zbiera swiatla i
 * przeslony na klatke, a dane ida do wlasnych shaderow, do shader-packa albo
 * przez Vextris.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class DynamicLights {
    /** Najwiecej swiatel na klatke. */
    public static final int MAX_LIGHTS = 24;
    /**
     * The occluders array holds four floats per occluder; once it is full, further occluders
     * overwrite the last slot.
     */
    public static final int MAX_OCCLUDERS = 8;
    /** Liczba floatow na jedno swiatlo w {@link #LIGHT_DATA}. */
    private static final int LIGHT_FLOATS = 24;

    /** Zrodlo swiatel: dopisuje swiatla i przeslony na klatke. */
    @FunctionalInterface
    public interface Provider {
        /**
         * Positions handed to Lights are absolute world coordinates; Lights stores them relative
         * to the camera it was reset with.
         */
        void collect(Lights out, ClientLevel level, Vec3 camera, float partialTick);
    }

    /** Swiatla i przeslony jednej klatki, wzgledem kamery. */
    public static final class Lights {
        /** {x,y,z,reach, fwd(3),near, up(3),far, aimDown,across,below,above, r,g,b,rightReach, occ,nearDist,back,belowLoss} */
        private final List<float[]> spots = new ArrayList<>();
        /**
         * Pairs of {occluder index, index into spots}, sorted in begin() so that lights are
         * uploaded grouped by occluder.
         */
        private final List<int[]> order = new ArrayList<>();
        private final float[] occluders = new float[MAX_OCCLUDERS * 4];
        private int occluderCount;
        /**
         * Origin subtracted from every stored position; reset() sets it, so reset must precede any
         * spot or occluder call in a frame.
         */
        private Vec3 camera = Vec3.ZERO;

        /**
         * Dodaje przeslone i zwraca jej indeks. Powyzej {@link #MAX_OCCLUDERS}
         * nadpisuje ostatnia.
         */
        public int occluder(double x, double y, double z) {
            // Example: with 8 occluders already stored, i is 7 and the count stays 8, so slot 7 is
            // overwritten and 7 is returned to the caller.
            int i = Math.min(occluderCount, MAX_OCCLUDERS - 1);
            if (occluderCount < MAX_OCCLUDERS) {
                occluderCount++;
            }
            occluders[i * 4] = (float) (x - camera.x);
            occluders[i * 4 + 1] = (float) (y - camera.y);
            occluders[i * 4 + 2] = (float) (z - camera.z);
            return i;
        }

        /**
         * Dodaje stozek swiatla. Powyzej {@link #MAX_LIGHTS} albo przy ujemnej
         * przeslonie nic nie robi.
         */
        public void spot(LightCone c, double x, double y, double z, Vec3 fwd, Vec3 up,
                         float r, float g, float b, int occluder) {
            // Lights beyond 24 are dropped in call order, so earlier providers take precedence; a
            // negative occluder index is rejected outright.
            if (spots.size() >= MAX_LIGHTS) {
                return;
            }
            if (occluder < 0) {
                return;
            }
            // Angles arrive in degrees and are stored in radians; the occluder index is stored as
            // a float in slot 20.
            float[] f = new float[LIGHT_FLOATS];
            f[0] = (float) (x - camera.x);
            f[1] = (float) (y - camera.y);
            f[2] = (float) (z - camera.z);
            f[3] = (float) c.reach();
            f[4] = (float) fwd.x;
            f[5] = (float) fwd.y;
            f[6] = (float) fwd.z;
            f[7] = (float) c.near();
            f[8] = (float) up.x;
            f[9] = (float) up.y;
            f[10] = (float) up.z;
            f[11] = (float) c.far();
            f[12] = (float) Math.toRadians(c.aimDown());
            f[13] = (float) Math.toRadians(c.across());
            f[14] = (float) Math.toRadians(c.below());
            f[15] = (float) Math.toRadians(c.above());
            f[16] = r;
            f[17] = g;
            f[18] = b;
            f[19] = (float) c.rightReach();
            f[20] = occluder;
            f[21] = (float) c.nearDistance();
            f[22] = (float) c.back();
            f[23] = (float) c.belowLoss();
            // The pair is recorded before the add, so spots.size() equals the new light's index in
            // spots.
            order.add(new int[]{occluder, spots.size()});
            spots.add(f);
        }

        private void reset(Vec3 camera) {
            spots.clear();
            order.clear();
            occluderCount = 0;
            this.camera = camera;
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Iteration works on a snapshot, so registering a provider while a frame iterates the list
     * does not throw.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
    private static final Lights LIGHTS = new Lights();
    private static final OccupancyGrid GRID = new OccupancyGrid();

    /* Bufory poza stosem Javy, uzywane co klatke. */
    private static final FloatBuffer LIGHT_DATA = MemoryUtil.memAllocFloat(MAX_LIGHTS * LIGHT_FLOATS);
    private static final FloatBuffer OCCLUDER_DATA = MemoryUtil.memAllocFloat(MAX_OCCLUDERS * 4);
    private static final FloatBuffer MATRIX = MemoryUtil.memAllocFloat(16);
    /**
     * Reused matrix, rebuilt in begin() for the own-shader route only.
     */
    private static final Matrix4f CLIP_TO_WORLD = new Matrix4f();

    /** Wylacznik awaryjny: blad zbierania swiatel wylacza je. */
    public static volatile boolean enabled = true;

    /** Ile swiatel w tej klatce. */
    private static int count;
    /** Czy wlasne shadery rysuja swiatla w tej klatce. */
    private static boolean inLevel;
    /** Licznik klatek; uniformy programu ida raz na klatke. */
    private static int stamp;
    /** Blok kamery i czesc ulamkowa jej pozycji. */
    private static int camBX, camBY, camBZ;
    /**
     * Camera position split into its block and fractional part. For example, x = -3.25 gives block
     * -4 and fraction 0.75.
     */
    private static float camFX, camFY, camFZ;
    /** Rozmiar ekranu i gamma. */
    private static float screenW = 1.0F, screenH = 1.0F, gamma;
    /** Polozenia uniformow dla kazdego programu. */
    private static final Int2ObjectOpenHashMap<Locations> LOCATIONS = new Int2ObjectOpenHashMap<>();

    /** Statystyki do {@link #status()}. */
    public static int lastLights;
    public static long lastMicros;

    private DynamicLights() {
    }

    /** Dodaje zrodlo swiatel. */
    public static void register(Provider provider) {
        PROVIDERS.add(provider);
    }

    /** Wlasne shadery: teren poprawiony i brak shader-packa. */
    public static boolean active() {
        // The own route needs a patched terrain and no shader pack, so it never overlaps with the
        // two pack routes below.
        return enabled && DynamicLightShaders.chunkReady() && !ShaderCompat.shaderPackInUse();
    }

    /** Shader-pack z wlasnymi swiatlami, gdy Vextris ich nie rysuje. */
    public static boolean packActive() {
        // Vextris takes precedence: whenever it draws the lights, this route is off.
        return enabled && ShaderCompat.shaderPackInUse()
                && ShaderPackLights.wanted() && !vextrisActive();
    }

    /** Swiatla rysowane przez Vextris. */
    public static boolean vextrisActive() {
        return enabled && ShaderLights.packDraws();
    }

    /** Czy swiatla ida ktorakolwiek droga. */
    public static boolean perPixel() {
        return active() || packActive() || vextrisActive();
    }

    /** Rejestruje tekstury shader-packa i provider dla Vextris. */
    public static void registerTextures() {
        ShaderPackLights.register();
        ShaderLights.register(VEXTRIS);
    }

    /** Przekazuje te same swiatla do Vextris, w jego wlasnych typach. */
    private static final Lights FOR_VEXTRIS = new Lights();
    /**
     * Runs the same providers into a separate Lights so that the frame's own LIGHTS are not
     * disturbed, then converts each entry into Vextris types.
     */
    private static final ShaderLights.Provider VEXTRIS = (out, level, cam, pt) -> {
        if (!enabled) {
            return;
        }
        long t0 = System.nanoTime();
        try {
            FOR_VEXTRIS.reset(cam);
            for (Provider provider : PROVIDERS) {
                provider.collect(FOR_VEXTRIS, level, cam, pt);
            }
            // Stored positions are camera-relative, so the camera is added back. Angles go from
            // radians back to degrees for the Vextris cone.
            float[] o = FOR_VEXTRIS.occluders;
            for (int i = 0; i < FOR_VEXTRIS.occluderCount; i++) {
                out.occluder(cam.x + o[i * 4], cam.y + o[i * 4 + 1], cam.z + o[i * 4 + 2]);
            }
            for (float[] f : FOR_VEXTRIS.spots) {
                com.ixrebex.vextris.client.light.LightCone cone = new com.ixrebex.vextris.client.light.LightCone(
                        Math.toDegrees(f[12]), Math.toDegrees(f[13]),
                        Math.toDegrees(f[14]), Math.toDegrees(f[15]),
                        f[3], f[7], f[11], f[19], f[21], f[22], f[23]);
                out.spot(cone, cam.x + f[0], cam.y + f[1], cam.z + f[2],
                        new Vec3(f[4], f[5], f[6]), new Vec3(f[8], f[9], f[10]),
                        f[16], f[17], f[18], (int) f[20]);
            }
            lastLights = FOR_VEXTRIS.spots.size();
            lastMicros = (System.nanoTime() - t0) / 1000L;
        } catch (RuntimeException e) {
            // A failure here also disables the other two routes, because they share the same flag.
            enabled = false;
            LOGGER.error("AFL dynamic lights: switched off after an error (Vextris shader lights)", e);
        }
    };

    /** Czy w tej klatce wlasne shadery rysuja swiatla. */
    public static boolean drawing() {
        return inLevel;
    }

    /** Tekst stanu swiatel, shaderow i siatki. */
    public static String status() {
        // Reports the first active route in the same precedence order as begin() and packActive()
        // use.
        String which = active() ? "on" : packActive() ? "on (shader pack)"
                : vextrisActive() ? "on (shader pack, through Vextris)" : "off";
        return which + "; " + DynamicLightShaders.status() + "; "
                + lastLights + " lights (" + lastMicros + " us); "
                + "grid sections built " + GRID.built + " (" + GRID.lastMicros + " us last frame)";
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // AFTER_SKY starts a frame. AFTER_LEVEL ends drawing and advances the stamp, so binds
        // after the level upload zero lights once again.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            begin(event);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            inLevel = false;
            stamp++;
        }
    }

    /** Nowy chunk swiata klienta trafia do siatki. */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        // Only chunks of the level currently shown reach the grid.
        if (event.getLevel() instanceof ClientLevel level && level == Minecraft.getInstance().level) {
            GRID.chunkLoaded(event.getChunk().getPos().x, event.getChunk().getPos().z);
        }
    }

    /** Zmiana bloku na watku renderu odswieza siatke i Vextris. */
    public static void blockChanged(ClientLevel level, BlockPos pos) {
        // Grid and Vextris updates happen only on the render thread and only for the level
        // currently shown.
        if (level == Minecraft.getInstance().level && RenderSystem.isOnRenderThread()) {
            GRID.changed(pos);
            ShaderLights.blockChanged(pos);
        }
    }

    /**
     * Called by DynamicLightShaders whenever it attempts a patch.
     */
    static void programsChanged() {
        LOCATIONS.clear();
    }

    /**
     * Zbiera swiatla na klatke, wypelnia bufory i siatke, a dla wlasnych
     * shaderow liczy macierz z clip space do swiata.
     */
    private static void begin(RenderLevelStageEvent event) {
        // If an early return follows, inLevel false and count zero make bind() upload zero lights,
        // while the new stamp forces that upload.
        inLevel = false;
        stamp++;
        count = 0;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The own route wins over the pack route, and both need a loaded level.
        boolean own = level != null && active();
        boolean pack = level != null && !own && packActive();
        if (!own && !pack) {
            /* Shader-pack bez swiatel dostaje puste dane. */
            if (ShaderCompat.shaderPackInUse()) {
                // Zero lights, zero occluders and the grid flag false are uploaded on every such
                // frame while a shader pack is in use.
                ShaderPackLights.upload(LIGHT_DATA, 0, LIGHTS.occluders, 0, false,
                        0, 0, 0, 0, 0, 0, 0, 0, 0);
                ShaderPackLights.keepOccupancyValid();
            }
            return;
        }
        long t0 = System.nanoTime();
        Vec3 cam = event.getCamera().getPosition();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        LIGHTS.reset(cam);
        try {
            for (Provider provider : PROVIDERS) {
                provider.collect(LIGHTS, level, cam, pt);
            }
            // The grid update shares the try block, so grid errors also switch the lights off.
            GRID.update(level, cam.x, cam.y, cam.z, pack);
        } catch (RuntimeException e) {
            enabled = false;
            LOGGER.error("AFL dynamic lights: switched off after an error", e);
            return;
        }
        // The stable sort by occluder index keeps the insertion order within each group, and spots
        // are then copied into LIGHT_DATA in that order.
        LIGHTS.order.sort(Comparator.comparingInt(o -> o[0]));
        LIGHT_DATA.clear();
        for (int[] o : LIGHTS.order) {
            LIGHT_DATA.put(LIGHTS.spots.get(o[1]));
        }
        LIGHT_DATA.flip();
        OCCLUDER_DATA.clear();
        // The whole eight-slot occluder array is copied regardless of occluderCount.
        OCCLUDER_DATA.put(LIGHTS.occluders);
        OCCLUDER_DATA.flip();
        count = LIGHTS.spots.size();
        lastLights = count;

        // Example: cam.y = 64.9 gives block 64 and fraction 0.9 (rounded to float).
        int bx = Mth.floor(cam.x), by = Mth.floor(cam.y), bz = Mth.floor(cam.z);
        camBX = bx;
        camBY = by;
        camBZ = bz;
        camFX = (float) (cam.x - bx);
        camFY = (float) (cam.y - by);
        camFZ = (float) (cam.z - bz);

        // The pack route passes the grid origin relative to the camera block and returns before
        // inLevel is set, so bind() uploads zero lights this frame.
        if (pack) {
            ShaderPackLights.upload(LIGHT_DATA, count, LIGHTS.occluders, LIGHTS.occluderCount,
                    GRID.placed(),
                    GRID.minBlockX() - bx, GRID.minBlockY() - by, GRID.minBlockZ() - bz,
                    bx, by, bz, camFX, camFY, camFZ);
            lastMicros = (System.nanoTime() - t0) / 1000L;
            return;
        }
        // Inverse of projection × model-view × pose, which maps clip-space coordinates back
        // through those same transforms; bind() uploads it as afl_ClipToWorld.
        CLIP_TO_WORLD.set(event.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .mul(event.getPoseStack().last().pose())
                .invert();
        RenderTarget target = mc.getMainRenderTarget();
        screenW = target.width;
        screenH = target.height;
        gamma = mc.options.gamma().get().floatValue();
        lastMicros = (System.nanoTime() - t0) / 1000L;
        // Set last, so bind() only sees lights once every buffer and value above is ready.
        inLevel = true;
    }

    /**
     * Ustawia uniformy swiatel w programie, raz na klatke, i podpina teksture
     * siatki.
     */
    public static void bind(int program) {
        // Program id 0 is never looked up or cached.
        if (program == 0) {
            return;
        }
        Locations l = LOCATIONS.get(program);
        if (l == null) {
            l = new Locations(program);
            LOCATIONS.put(program, l);
        }
        // glGetUniformLocation returns -1 when afl_LightCount is not active in the program; the
        // cached entry makes later calls return here at once.
        if (l.count < 0) {
            return;   // program bez swiatel
        }
        int c = inLevel ? count : 0;
        // glUniform calls apply to the program currently in use, so bind() must run while that
        // program is current; the stamp limits uploads to one per program per frame.
        if (l.stamp != stamp) {
            l.stamp = stamp;
            GL20.glUniform1i(l.count, c);
            if (l.sampler >= 0) {
                GL20.glUniform1i(l.sampler, 15);
            }
            if (c > 0) {
                // Limiting to c*24 floats makes glUniform4fv send exactly c*6 vec4; for example, 3
                // lights give 72 floats, or 18 vec4. The limit is restored afterwards for the next
                // program.
                LIGHT_DATA.position(0).limit(c * LIGHT_FLOATS);
                if (l.lights >= 0) {
                    GL20.glUniform4fv(l.lights, LIGHT_DATA);
                }
                LIGHT_DATA.limit(LIGHT_DATA.capacity());
                // After the flip in begin(), the limit is 32 floats, which is eight vec4.
                OCCLUDER_DATA.position(0);
                if (l.occluders >= 0) {
                    GL20.glUniform4fv(l.occluders, OCCLUDER_DATA);
                }
                if (l.camBlock >= 0) {
                    GL20.glUniform3i(l.camBlock, camBX, camBY, camBZ);
                }
                if (l.camFrac >= 0) {
                    GL20.glUniform3f(l.camFrac, camFX, camFY, camFZ);
                }
                if (l.occMin >= 0) {
                    GL20.glUniform3i(l.occMin, GRID.minBlockX(), GRID.minBlockY(), GRID.minBlockZ());
                }
                if (l.screen >= 0) {
                    GL20.glUniform2f(l.screen, screenW, screenH);
                }
                if (l.gamma >= 0) {
                    GL20.glUniform1f(l.gamma, gamma);
                }
            }
        }
        // Outside the stamp check, the clip matrix is uploaded on every bind while inLevel is set.
        if (inLevel && l.clip >= 0) {
            MATRIX.clear();
            CLIP_TO_WORLD.get(MATRIX);
            GL20.glUniformMatrix4fv(l.clip, false, MATRIX);
        }
        // The texture is bound on every call, because the unit binding is shared GL state and
        // other draws may change it between binds.
        if (c > 0) {
            /* Siatka jako tekstura 3D na jednostce 15; poprzednia jednostka wraca. */
            int prev = GlStateManager._getActiveTexture();
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + 15);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, GRID.texture());
            GL13.glActiveTexture(prev);
        }
    }

    /** Polozenia uniformow jednego programu. */
    private static final class Locations {
        final int count, lights, occluders;
        final int sampler, camBlock, camFrac, occMin;
        final int clip, screen, gamma;
        /**
         * Starting at MIN_VALUE makes the first bind() of a program upload its uniforms.
         */
        int stamp = Integer.MIN_VALUE;

        /**
         * Each location is -1 when that uniform is absent, and bind() checks each one before using
         * it.
         */
        Locations(int program) {
            count = GL20.glGetUniformLocation(program, "afl_LightCount");
            lights = GL20.glGetUniformLocation(program, "afl_Lights");
            occluders = GL20.glGetUniformLocation(program, "afl_Occluders");
            sampler = GL20.glGetUniformLocation(program, "afl_OccTex");
            camBlock = GL20.glGetUniformLocation(program, "afl_CamBlock");
            camFrac = GL20.glGetUniformLocation(program, "afl_CamFrac");
            occMin = GL20.glGetUniformLocation(program, "afl_OccMin");
            clip = GL20.glGetUniformLocation(program, "afl_ClipToWorld");
            screen = GL20.glGetUniformLocation(program, "afl_ScreenSize");
            gamma = GL20.glGetUniformLocation(program, "afl_Gamma");
        }
    }
}
