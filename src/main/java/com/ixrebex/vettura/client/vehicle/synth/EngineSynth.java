/*
 * Plays one truck's engine through an OpenAL source fed by a render thread. Each tick, drive looks
 * up the truck's takes, which are decoded once per sound set on the background executor. It
 * creates the EngineMix session when none exists or the truck changes, and passes the pedal, gain,
 * listener-space position and volume through volatile fields. Frames updates the rpm every
 * rendered frame. The render thread keeps a few buffers of the mix queued, fades out and drops a
 * session that drive no longer touches, and frees its source when nothing is left. A sound-engine
 * reload clears the cached takes and makes the thread forget its old source.
 */
package com.ixrebex.vettura.client.vehicle.synth;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleType;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;

import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

/**
 * The engine sound, rendered.
 *
 * One truck at a time is played through its own OpenAL source. The mix is rendered on a separate
 * thread, with a few buffers queued ahead.
 */
public final class EngineSynth {

    /** turned off with the system property vettura.engineSynth=false */
    public static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("vettura.engineSynth"));
    /** samples per buffer */
    private static final int BLOCK = 480;
    /** buffers kept queued ahead */
    private static final int AHEAD = 5;
    /** nanoseconds without a drive call after which the session fades out */
    private static final long QUIET_AFTER = 400_000_000L;
    /** nanoseconds without a drive call after which the session is dropped */
    private static final long GONE_AFTER = 800_000_000L;

    /**
     * Written by drive and Reloads, read and cleared by the render thread; it holds one truck, so
     * driving another replaces it.
     */
    private static volatile Session session;
    /** set when the sound engine reloads: the old source and buffers are forgotten */
    private static volatile boolean reset;
    /**
     * Only touched inside the synchronized start, so one render thread runs at a time.
     */
    private static Thread thread;

    private static final class Session {
        /**
         * The weak reference does not keep a discarded truck reachable; get then returns null, and
         * drive treats it as a different truck.
         */
        final WeakReference<PickupTruckEntity> truck;
        final EngineMix mix;
        /**
         * drive refreshes this on every call, and the render thread measures QUIET_AFTER and
         * GONE_AFTER from it.
         */
        volatile long touched = System.nanoTime();
        /** the neutral sound volume, applied as the source's gain */
        volatile float volume = 1;
        /** where the source sits around the listener, already turned into the view */
        volatile float x, y, z;

        Session(PickupTruckEntity truck, EngineMix mix) {
            this.truck = new WeakReference<>(truck);
            this.mix = mix;
        }
    }

    private EngineSynth() {
    }

    /**
     * Keyed by identity, so each EngineSounds instance gets its own future. A failed future stays
     * cached, so that sound set plays as loops until a reload clears the map. All access is
     * synchronized on the map.
     */
    private static final Map<VehicleType.EngineSounds, CompletableFuture<EngineMix.Take[][]>> TAKES = new IdentityHashMap<>();

    /** raises the source above the listener by this many times its distance */
    private static final double WIDE = 2.0;

    /**
     * Drives the synthesized engine of one truck for one tick.
     *
     * @param free   the engine runs free, without load
     * @param offset the engine's position relative to the listener, in world axes
     * @return whether the synth plays the engine; when it does not, the caller keeps looping
     */
    public static boolean drive(PickupTruckEntity truck, VehicleType.EngineSounds sounds, double pedal,
                                double gain, boolean cab, boolean free, Vec3 offset) {
        // Returns false whenever the caller must loop the sound itself: the synth is off, there is
        // no ladder, or the takes are still decoding or failed.
        if (!ENABLED || !sounds.hasLadder()) return false;
        Minecraft mc = Minecraft.getInstance();
        Session s = session;
        if (s == null || s.truck.get() != truck) {
            CompletableFuture<EngineMix.Take[][]> takes = takes(mc, sounds);
            if (!takes.isDone() || takes.isCompletedExceptionally()) {
                return false; // not ready, the caller plays the loops
            }
            EngineMix.Take[][] t = takes.join();
            s = new Session(truck, new EngineMix(t[0], t[1]));
            s.mix.setRpm(truck.tachometer(1)); // no glide up from a stale idle
            session = s;
            Vettura.LOGGER.info("Engine synth: playing {} ({} on-throttle takes, {} off-throttle)",
                    truck.vehicleType().id, t[0].length, t[1].length);
            // start returns at once if the thread is already alive.
            start();
        }
        s.mix.drive(pedal, gain, cab, free);

        Vec3 o = toListener(mc, offset);
        s.x = (float) o.x;
        s.y = (float) o.y;
        s.z = (float) o.z;
        // Read on the game thread and applied as the source gain by the render thread, so volume
        // changes take effect while playing.
        s.volume = mc.options.getSoundSourceVolume(SoundSource.NEUTRAL);
        s.touched = System.nanoTime();
        return true;
    }

    /** turns an offset in world axes into the listener's space (x right, y up, z back), with the
     * source raised by WIDE times its distance */
    public static Vec3 toListener(Minecraft mc, Vec3 offset) {
        Camera camera = mc.gameRenderer.getMainCamera();
        Vector3f look = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();
        // left and look are negated to get right and back; each dot product projects the offset
        // onto one camera axis.
        double x = -(offset.x * left.x() + offset.y * left.y() + offset.z * left.z());
        double y = offset.x * up.x() + offset.y * up.y() + offset.z * up.z();
        double z = -(offset.x * look.x() + offset.y * look.y() + offset.z * look.z());
        double far = Math.sqrt(x * x + y * y + z * z);
        // The height is replaced by hypot(y, WIDE·distance), so the source never sits below the
        // listener. Example: 3 blocks straight ahead gives (0, 0, -3) at distance 3, and then
        // height hypot(0, 6) = 6, so (0, 6, -3). With rolloff at zero only the direction matters,
        // and this tilts it toward overhead.
        return new Vec3(x, Math.hypot(y, WIDE * far), z);
    }

    private static CompletableFuture<EngineMix.Take[][]> takes(Minecraft mc, VehicleType.EngineSounds sounds) {
        synchronized (TAKES) {
            // The sound lookup in files runs here on the calling thread; only decoding goes to the
            // background executor.
            return TAKES.computeIfAbsent(sounds, key -> {
                List<Object[]> on, off;
                try {
                    on = files(mc, sounds.on());
                    off = files(mc, sounds.off());
                } catch (IllegalStateException e) {
                    // a missing sound falls back to the loops
                    Vettura.LOGGER.warn("Engine synth: {}, the engine plays as loops", e.getMessage());
                    // The failed future is cached, so this warning appears once per sound set
                    // until a reload.
                    return CompletableFuture.failedFuture(e);
                }
                CompletableFuture<EngineMix.Take[][]> f = CompletableFuture.supplyAsync(
                        () -> new EngineMix.Take[][]{decode(mc, on), decode(mc, off)},
                        Util.backgroundExecutor());
                // decode failures would otherwise stay inside the future
                f.whenComplete((t, wrong) -> {
                    if (wrong != null) {
                        Vettura.LOGGER.error("Engine synth: the takes could not be read, the engine plays as loops", wrong);
                    }
                });
                return f;
            });
        }
    }

    /** the sound file and the rpm of each step */
    private static List<Object[]> files(Minecraft mc, List<VehicleType.EngineSounds.Step> steps) {
        List<Object[]> out = new ArrayList<>();
        for (VehicleType.EngineSounds.Step st : steps) {
            ResourceLocation event = st.sound().get().getLocation();
            WeighedSoundEvents w = mc.getSoundManager().getSoundEvent(event);
            if (w == null) throw new IllegalStateException("no sound " + event);
            // With several variants in the event, one is picked at random and its file is used for
            // that step.
            Sound sound = w.getSound(RandomSource.create());
            // the file's path, not the sound's name
            out.add(new Object[]{sound.getPath(), st.rpm()});
        }
        return out;
    }

    private static EngineMix.Take[] decode(Minecraft mc, List<Object[]> files) {
        EngineMix.Take[] out = new EngineMix.Take[files.size()];
        // runs on the background executor
        for (int i = 0; i < out.length; i++) {
            ResourceLocation file = (ResourceLocation) files.get(i)[0];
        try (InputStream in = mc.getResourceManager().open(file);
             JOrbisAudioStream ogg = new JOrbisAudioStream(in)) {
            AudioFormat format = ogg.getFormat();
            // Samples are read as little-endian 16-bit values, interleaved by channel.
            ByteBuffer b = ogg.readAll().order(ByteOrder.LITTLE_ENDIAN);
            // the channels are averaged down to mono
            int channels = Math.max(1, format.getChannels());
            if (format.getSampleSizeInBits() != 16) {
                throw new IllegalStateException(file + ": not 16 bit");
            }
            float[] pcm = new float[b.remaining() / 2 / channels];
            for (int k = 0; k < pcm.length; k++) {
                float sum = 0;
                for (int c = 0; c < channels; c++) sum += b.getShort();
                // Example: a stereo frame of 16384 and 16384 sums to 32768; divided by 2 and by
                // 32768 that gives 0.5.
                pcm[k] = sum / channels / 32768f;
            }
            if (pcm.length < 64) {
                throw new IllegalStateException(file + ": too short");
            }
            out[i] = EngineMix.Take.looped(pcm, (int) format.getSampleRate(), (double) files.get(i)[1]);
        }
        catch (RuntimeException e) {
            // Runtime failures pass through as they are, and checked ones are wrapped with the
            // file name. Either one fails the whole future, so one bad file leaves the entire set
            // on loops.
            throw e;
        }
        catch (Exception e) {
            throw new IllegalStateException(file.toString(), e);
        }
        }
        return out;
    }

    private static synchronized void start() {
        if (thread != null && thread.isAlive()) return;
        thread = new Thread(EngineSynth::run, "Vettura engine synth");
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();
    }

    private static void run() {
        // the source is created and deleted on this thread only
        int source = 0;
        // free holds played buffers ready to refill; made lists every buffer generated, so all of
        // them can be deleted along with the source.
        List<Integer> free = new ArrayList<>();
        List<Integer> made = new ArrayList<>();
        short[] mixRenderBlock = new short[BLOCK];
        ShortBuffer data = BufferUtils.createShortBuffer(BLOCK);
        boolean said = false;
        while (true) {
            try {
                Session sessionQuery = session;

                long now = System.nanoTime();

                // a session no drive call has touched fades out, then is dropped
                if (sessionQuery!= null && now - sessionQuery.touched > QUIET_AFTER) {
                    // After QUIET_AFTER the mix eases to silence over GAIN_TIME; after GONE_AFTER
                    // the session is dropped.
                    sessionQuery.mix.setGain(0);
                    if (now - sessionQuery.touched > GONE_AFTER) {
                        // Cleared only if it is still the same object, so a session drive
                        // installed in the meantime survives.
                        if (session == sessionQuery) session = null;
                        sessionQuery = null;
                    }
                }

                if(reset){
                    // These ids belonged to the old sound engine, so they are forgotten, not
                    // deleted.
                    reset=false;
                    source = 0;
                    free.clear();
                    made.clear();
                }

                if (sessionQuery == null) {
                    if (source != 0) {
                        // nothing to play: free the source and its buffers
                        AL10.alSourceStop(source);
                        // Detaching releases every queued buffer so they can be deleted; the final
                        // alGetError clears whatever error these calls left.
                        AL10.alSourcei(source, AL10.AL_BUFFER, AL10.AL_NONE);
                        AL10.alDeleteSources(source);
                        for (int b : made) AL10.alDeleteBuffers(b);
                        AL10.alGetError();
                        source = 0;
                        free.clear();
                        made.clear();
                    }
                    Thread.sleep(25);
                    continue;
                }
                // An id that is no longer a valid source is replaced as well.
                if (source == 0 || !AL10.alIsSource(source)) {
                    // clear any earlier error, so it is not taken for a failed source
                    AL10.alGetError();
                    source = AL10.alGenSources();
                    if (AL10.alGetError() != AL10.AL_NO_ERROR || source == 0) {
                        // try again later
                        source = 0;
                        Thread.sleep(250);
                        continue;
                    }
                    free.clear();
                    made.clear();
                    // the position is already in the listener's space, and the distance does not
                    // attenuate it
                    AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                    AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0f);
                    // Looping is off because the stream is fed buffer by buffer.
                    AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_FALSE);
                }

                int done = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);

                for (; done > 0; done--) free.add(AL10.alSourceUnqueueBuffers(source));

                // keep AHEAD buffers queued
                int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
                // Each buffer holds BLOCK samples, 10 ms at RATE, so AHEAD keeps about 50 ms
                // queued; that is roughly the delay before a new target is heard.
                for (; queued < AHEAD; queued++) {
                    sessionQuery.mix.render(mixRenderBlock, BLOCK);
                    data.clear();
                    data.put(mixRenderBlock).flip();
                    int b;
                    // A free buffer is reused when one exists; otherwise a new one is generated
                    // and recorded in made.
                    if (free.isEmpty()) made.add(b = AL10.alGenBuffers());
                    else b = free.remove(free.size() - 1);
                    // 48 kHz mono
                    AL10.alBufferData(b, AL10.AL_FORMAT_MONO16, data, EngineMix.RATE);
                    AL10.alSourceQueueBuffers(source, b);
                }
                // Refreshed every pass, about every 4 ms, from the values drive last wrote.
                AL10.alSourcef(source, AL10.AL_GAIN, sessionQuery.volume);
                AL10.alSource3f(source, AL10.AL_POSITION, sessionQuery.x, sessionQuery.y, sessionQuery.z);
                // underrun restart
                if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) AL10.alSourcePlay(source);
                Thread.sleep(4);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {

                // The failure is logged only once per thread. The source and its buffers are then
                // deleted, and the loop retries after 500 ms.
                if(!said)Vettura.LOGGER.error("Engine synth: playing failed, trying again", t);
                said = true;
                if (source != 0) {
                    try {
                        AL10.alSourceStop(source);
                        AL10.alSourcei(source, AL10.AL_BUFFER, AL10.AL_NONE);
                        AL10.alDeleteSources(source);
                        for (int b : made) AL10.alDeleteBuffers(b);
                        AL10.alGetError();
                    } catch (Throwable ignored) {
                    }
                }
                source = 0;
                free.clear();
                made.clear();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Reads the truck's tachometer once per rendered frame.
     */
    @EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
    public static final class Frames {
        @SubscribeEvent
        public static void frame(RenderFrameEvent.Pre event) {
            Session s = session;
            if (s == null) return;
            PickupTruckEntity truck = s.truck.get();
            // not while the game is paused
            if (truck == null || truck.isRemoved() || Minecraft.getInstance().isPaused()) return;
            // Setting the rpm every frame with the partial tick follows the tachometer more finely
            // than the per-tick drive calls. This does not refresh touched, so without drive calls
            // the session still fades out.
            s.mix.setRpm(truck.tachometer(event.getPartialTick().getGameTimeDeltaPartialTick(false)));
        }
    }

    /**
     * Drops the cached takes and the session when the sound engine reloads.
     */
    @EventBusSubscriber(modid = "vettura", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Reloads {
        @SubscribeEvent
        public static void loaded(SoundEngineLoadEvent event) {
            // the cached takes belong to the previous sounds
            synchronized (TAKES) {
                // Later drive calls resolve and decode the takes again against the new sounds.
                TAKES.clear();
            }
            // the render thread forgets its source, which belonged to the old sound engine
            session = null;
            // Clearing the session lets drive build a new one, and reset makes the render thread
            // drop its old ids before it creates a source again.
            reset = true;
        }
    }
}
