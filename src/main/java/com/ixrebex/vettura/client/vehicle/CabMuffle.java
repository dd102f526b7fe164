/*
 * Puts an OpenAL EFX low-pass filter on outdoor weather sounds while the listener is under a
 * pickup truck's roof. Each client tick computes a target muffle level (0, 0.4 or 1) from the
 * truck the player rides in or stands under, and eases the shared muffle value toward it. When a
 * sound or stream starts, apply() sets one shared filter's gains from muffle and attaches it to
 * that sound's source, or detaches it when no muffle is needed. A sound engine reload marks the
 * filter and the tracked source ids as stale, and any EFX failure turns the effect off for the
 * session.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.mixin.client.SoundChannelAccessor;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;
import org.slf4j.Logger;

/**
 * Muffles the outdoor weather sound while the listener is under the cab roof.
 *
 * <p>Muffling a sound means calling {@code alSourcei(source, AL_DIRECT_FILTER,
 * filter)} with an EFX low-pass on the OpenAL source that {@link SoundChannelAccessor}
 * exposes. Where EFX is missing, the filter is given up and weather sounds play
 * unfiltered.</p>
 *
 * <p>The target comes from the cab state (doors shut or open), eased each tick so
 * the change does not snap in.</p>
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class CabMuffle {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Muffle target with the doors shut or open, and the per-tick easing toward it.
    private static final float CAB_SHUT = 1.0f;
    private static final float CAB_OPEN = 0.4f;
    private static final float GAIN = 0.65f;     // overall gain when fully muffled
    private static final float GAIN_HF = 0.06f;  // high-frequency gain when fully muffled
    /**
     * Each tick moves muffle 15% of the remaining gap. From 0 toward 1 that gives 0.15, then
     * 0.2775, then 0.386, and so on, until it snaps to the target once within 0.005.
     */
    private static final float EASE = 0.15f;

    /**
     * Written by the tick handler and read by the play handlers.
     */
    private static volatile float muffle;
    private static volatile boolean reload;
    /**
     * 0 means no filter yet; one filter is created lazily and shared by all muffled sources.
     */
    private static int filter;
    private static boolean disabled; // no EFX here: stop trying
    /**
     * Source ids that currently have the filter attached, so a reused source can be cleared.
     */
    private static final Set<Integer> FILTERED = new HashSet<>();

    private CabMuffle() {}

    public static float muffle() {
        return muffle;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or player, the target is 0 and muffle eases back to none.
        float target = mc.level == null || mc.player == null ? 0f : target(mc, mc.level);
        float m = muffle;
        muffle = Math.abs(target - m) < 0.005f ? target : m + (target - m) * EASE;
    }

    /**
     * 0 in the open, {@link #CAB_OPEN} or {@link #CAB_SHUT} depending on the
     * doors, of the truck the listener sits in or stands under.
     */
    private static float target(Minecraft mc, ClientLevel level) {
        // The ridden truck counts only when the player is under its roof.
        PickupTruckEntity under = mc.player.getVehicle() instanceof PickupTruckEntity truck
            && truck.underRoof(mc.player) ? truck : null;
        // The nearby scan runs only when the player rides nothing. Riding some other entity never
        // counts as being under a truck's roof.
        if (under == null && !mc.player.isPassenger()) {
            for (PickupTruckEntity truck : level.getEntitiesOfClass(PickupTruckEntity.class,
                mc.player.getBoundingBox().inflate(8))) {
                if (truck.underRoof(mc.player)) {
                    under = truck;
                    break;
                }
            }
        }
        if (under == null) return 0f;
        return under.anyDoorOpen() ? CAB_OPEN : CAB_SHUT;
    }

    /** SoundEngineLoadEvent is posted on the mod bus, so its handler sits there. */
    @EventBusSubscriber(modid = "vettura", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Reloads {
        @SubscribeEvent
        public static void loaded(SoundEngineLoadEvent event) {
            // The sound engine reloaded: the old filter and source ids are gone.
            reload = true;
        }
    }

    @SubscribeEvent
    public static void play(PlaySoundSourceEvent event) {
        apply(event.getSound(), event.getChannel());
    }

    @SubscribeEvent
    public static void stream(PlayStreamingSourceEvent event) {
        apply(event.getSound(), event.getChannel());
    }

    // Only non-relative WEATHER sounds are muffled; every other sound stays clean.
    private static void apply(SoundInstance sound, Channel channel) {
        if (disabled) return;
        // After a reload, the old ids are dropped without OpenAL calls and a new filter is created
        // on next use.
        if (reload) {
            reload = false;
            filter = 0;
            FILTERED.clear();
        }
        // Relative sounds play at the listener rather than in the world, so they get 0 like every
        // non-weather sound.
        float m = sound.getSource() == SoundSource.WEATHER && !sound.isRelative()
            ? muffle : 0f;
        try {
            int source = ((SoundChannelAccessor) channel).vettura$source();
            // Below 0.02, the sound counts as unmuffled.
            if (m < 0.02f) {
                // detach the filter from a reused source that no longer needs it
                if (FILTERED.remove(source)) {
                    AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, 0);
                }
                return;
            }
            // A zero id or an AL error after setting the type throws, which sends control to the
            // catch below and disables the feature.
            if (filter == 0) {
                filter = EXTEfx.alGenFilters();
                EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
                if (filter == 0 || AL10.alGetError() != AL10.AL_NO_ERROR) {
                    throw new IllegalStateException("no low-pass filter");
                }
            }
            // Both gains go linearly from 1 at m=0 to their muffled values at m=1. At m=0.5 the
            // gain is 0.825 and the high-frequency gain is 0.53.
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, Mth.lerp(m, 1f, GAIN));
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, Mth.lerp(m, 1f, GAIN_HF));
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);
            FILTERED.add(source);
        } catch (Throwable e) {
            disabled = true;
            LOGGER.warn("Cab muffle: no OpenAL EFX low-pass ({}), weather sounds stay unfiltered", e.toString());
        }
    }
}
