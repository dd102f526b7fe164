/* Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundManager: keeps the registered sound
   events and the set of playing instances as plain bookkeeping. play lets NeoForge's PlaySoundEvent
   replace or cancel the instance, then resolves it: an unknown event, or one that resolves to no
   sound, is not played and is logged (once per id); otherwise it is marked active and, unless
   streamed, PlaySoundSourceEvent is posted with a channel that has no OpenAL source; no audio is
   produced. tick() ticks tickable sounds and drops the stopped ones. A streamed sound's stream is opened
   through its getStream and, once ready, read and decoded for real as a channel would play it
   (four one-second buffers queued ahead, refilled as each tick plays 1/20 s at the sound's pitch;
   PlayStreamingSourceEvent on start, with a channel that has no OpenAL source); once it has run
   dry and played out, the sound stops, no sooner than 20 ticks after it started. reload reads the
   sound events from every sounds.json in the client resources as the game's reload does (file
   entries whose .ogg exists; "event" entries are left out). */
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.fromNamespaceAndPath("minecraft", "empty"),
            ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false, 16);

    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    /** The ids already reported as not playable. */
    private final Set<ResourceLocation> warned = new HashSet<>();
    private final List<SoundInstance> active = new ArrayList<>();
    /** The streamed sounds among the active ones, with their channels. */
    private final Map<SoundInstance, Streaming> streams = new LinkedHashMap<>();
    /** Sound files from the client resources. */
    private final SoundBufferLibrary buffers = new SoundBufferLibrary(
            location -> Minecraft.getInstance().getResourceManager().getResource(location));
    private int ticks;

    public SoundManager(Options options) {
    }

    /** Adds a sound event definition, as a sounds.json entry would (launcher/test hook). */
    public void register(WeighedSoundEvents events) {
        registry.put(events.getResourceLocation(), events);
    }

    /** The client resource reload's part (launcher hook): the events of each namespace's sounds.json, packs in order. */
    public void reload(ResourceManager resources) {
        registry.clear();
        for (String namespace : resources.getNamespaces()) {
            for (Resource file : resources.getResourceStack(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json"))) {
                try (Reader reader = file.openAsReader()) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        register(resources, ResourceLocation.fromNamespaceAndPath(namespace, e.getKey()), e.getValue().getAsJsonObject());
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Invalid sounds.json in resourcepack: '{}'", file.sourcePackId(), e);
                }
            }
        }
    }

    private void register(ResourceManager resources, ResourceLocation id, JsonObject json) {
        WeighedSoundEvents events = registry.get(id);
        if (events == null || json.has("replace") && json.get("replace").getAsBoolean()) {
            events = new WeighedSoundEvents(id, json.has("subtitle") ? json.get("subtitle").getAsString() : null);
            registry.put(id, events);
        }
        if (!json.has("sounds")) return;
        for (JsonElement entry : json.getAsJsonArray("sounds")) {
            JsonObject o = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
            String name = entry.isJsonObject() ? o.get("name").getAsString() : entry.getAsString();
            if (o.has("type") && o.get("type").getAsString().equals("event")) continue;
            Sound sound = new Sound(ResourceLocation.parse(name),
                    ConstantFloat.of(o.has("volume") ? o.get("volume").getAsFloat() : 1.0F),
                    ConstantFloat.of(o.has("pitch") ? o.get("pitch").getAsFloat() : 1.0F),
                    o.has("weight") ? o.get("weight").getAsInt() : 1, Sound.Type.FILE,
                    o.has("stream") && o.get("stream").getAsBoolean(), o.has("preload") && o.get("preload").getAsBoolean(),
                    o.has("attenuation_distance") ? o.get("attenuation_distance").getAsInt() : 16);
            if (resources.getResource(sound.getPath()).isEmpty()) {
                LOGGER.warn("File {} does not exist, cannot add it to event {}", sound.getPath(), id);
                continue;
            }
            events.addSound(sound);
        }
    }

    @Nullable
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return registry.get(location);
    }

    public void play(SoundInstance sound) {
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
        SoundInstance chosen = event.getSound();
        if (chosen == null || !chosen.canPlaySound()) return;
        WeighedSoundEvents events = chosen.resolve(this);
        Sound file = chosen.getSound();
        if (events == null || file == null || file == EMPTY_SOUND) {
            // Each id is reported once; it is never played.
            if (warned.add(chosen.getLocation())) {
                LOGGER.warn("Unable to play {} soundEvent: {}", events == null ? "unknown" : "empty", chosen.getLocation());
            }
            return;
        }
        if (chosen.getVolume() <= 0.0F && !chosen.canStartSilent()) return;
        active.add(chosen);
        if (file.shouldStream()) {
            boolean loop = chosen.isLooping() && chosen.getDelay() <= 0;
            streams.put(chosen, new Streaming(chosen.getStream(buffers, file, loop), ticks));
        } else {
            NeoForge.EVENT_BUS.post(new PlaySoundSourceEvent(chosen, new Channel(0)));
        }
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
        Streaming channel = streams.remove(sound);
        if (channel != null) channel.close();
    }

    /** Stops the sounds with this id (any if null) in this category (any if null). */
    public void stop(@Nullable ResourceLocation id, @Nullable SoundSource category) {
        for (SoundInstance s : List.copyOf(active)) {
            if ((id == null || id.equals(s.getLocation())) && (category == null || category == s.getSource())) stop(s);
        }
    }

    public void stop() {
        for (SoundInstance s : List.copyOf(active)) stop(s);
    }

    public void tick(boolean paused) {
        if (paused) return;
        ticks++;
        for (SoundInstance s : List.copyOf(active)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) stop(s);
            }
        }
        for (Map.Entry<SoundInstance, Streaming> e : List.copyOf(streams.entrySet())) {
            SoundInstance s = e.getKey();
            Streaming channel = e.getValue();
            if (channel.stream == null) {
                // A stream that failed to open never starts; its sound stays until stopped.
                if (!channel.future.isDone() || channel.future.isCompletedExceptionally()) continue;
                channel.attach(channel.future.join());
                NeoForge.EVENT_BUS.post(new PlayStreamingSourceEvent(s, new Channel(0)));
            } else {
                channel.play(Math.max(0.5F, Math.min(2.0F, s.getPitch())));
            }
            if (channel.queued.isEmpty() && ticks >= channel.started + 20) stop(s);
        }
    }

    /** A streaming channel: buffers of one second each read from the stream and queued, played a tick at a time. */
    private static final class Streaming {
        final CompletableFuture<AudioStream> future;
        final int started;
        @Nullable
        AudioStream stream;
        /** Frames in each queued buffer, oldest first. */
        final ArrayDeque<Integer> queued = new ArrayDeque<>();
        int frameBytes;
        int bufferBytes;
        float rate;
        /** Frames of the oldest queued buffer already played. */
        double played;

        Streaming(CompletableFuture<AudioStream> future, int started) {
            this.future = future;
            this.started = started;
        }

        void attach(AudioStream stream) {
            this.stream = stream;
            AudioFormat format = stream.getFormat();
            frameBytes = Math.max(1, format.getChannels() * format.getSampleSizeInBits() / 8);
            rate = format.getSampleRate();
            bufferBytes = (int) rate * frameBytes;
            pump(4);
        }

        /** One tick of playback; each buffer played through is unqueued and another read in its place. */
        void play(float pitch) {
            played += rate / 20.0 * pitch;
            int done = 0;
            while (!queued.isEmpty() && played >= queued.peekFirst()) {
                played -= queued.pollFirst();
                done++;
            }
            if (queued.isEmpty()) played = 0;
            pump(done);
        }

        private void pump(int buffers) {
            for (int i = 0; i < buffers; i++) {
                ByteBuffer b;
                try {
                    b = stream.read(bufferBytes);
                } catch (IOException e) {
                    return;
                }
                if (b == null || b.remaining() < frameBytes) return;
                queued.add(b.remaining() / frameBytes);
            }
        }

        /** Closes the stream, now or once it has opened. */
        void close() {
            future.thenAccept(opened -> {
                try {
                    opened.close();
                } catch (IOException ignored) {
                    // nothing more is read from it
                }
            });
        }
    }
}
