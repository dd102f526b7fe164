/*
 * Drives the radio through a fixed timeline, one step per client tick, but only when a file named
 * vettura_radiocheck exists in the game directory. The tick handler first waits, counting down,
 * until a song is playing and the player sits in a pickup truck. It then remembers that truck's id
 * and the starting station and counts ticks up from zero. At set counts it toggles shuffle, skips,
 * retunes, stops record sounds, seeks near a song end and moves the player away from the truck
 * through the integrated server, while log writes the radio's state every 40 ticks.
 */
package com.ixrebex.vettura.client.radio;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleRadio;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * A scripted radio check: with a {@code vettura_radiocheck} file in the gamedir it walks the radio
 * through shuffle, skipping, tuning, stopping and standing off from the truck, and logs what is
 * playing every 2 s.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class RadioCheck {
    /**
     * Checked once when the class loads, so the file must exist before the game starts; creating
     * it later has no effect.
     */
    private static final boolean ON = Files
            .exists(FMLPaths.GAMEDIR.get().resolve("vettura_radiocheck"));

    /**
     * Tick counter: -1 before the first enabled tick, below -1 while waiting for playback, and
     * from 1 upward once the run has started. The log prints it divided by 20 to give seconds.
     */
    private static int t = -1;
    /**
     * Entity id of the truck the player was in when the run started. log and standOff look the
     * truck up by this id, so both fall back to "-" or do nothing if it is no longer in the level.
     */
    private static int truckId = -1;
    private static RadioLibrary.Station first;

    private RadioCheck() {
    }

    /**
     * Every value falls back to "-" when absent, so this can also log during the waiting phase,
     * before any truck or song is known.
     */
    private static void log(final Minecraft mc, final String what) {
        PickupTruckEntity v = mc.level == null
                ? null
                : mc.level.getEntity(truckId) instanceof PickupTruckEntity t ? t : null;
        RadioLibrary.Song song = RadioPlayer.playingSong();
        Vettura.LOGGER.info(
                "RadioCheck t={} {}: station={} song={} at={} shuffle={} n={} engineGain={} heard={}",
                t / 20.0,
                what,
                RadioPlayer.station() == null ? "-" : RadioPlayer.station().id(),
                song == null ? "-" : song.title(),
                "%.1f".formatted(RadioPlayer.seconds(0)),
                RadioPlayer.shuffle(),
                v == null ? "-" : VehicleRadio.count(v.radioTag()),
                v == null ? "-" : "%.2f".formatted(RadioPlayer.engineGain(v)),
                RadioPlayer.devHeard());
    }

    /**
     * Does nothing outside singleplayer, because it needs the integrated server to move the
     * player.
     */
    private static void standOff(final Minecraft mc, final double m) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            return;
        }
        UUID me = mc.player.getUUID();
        // The work is queued onto the server thread. There it acts on the server's own player,
        // found again by UUID, and on the server's copy of the truck, found by truckId.
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(me);
            Entity e = p == null ? null : p.serverLevel().getEntity(truckId);
            if (!(e instanceof PickupTruckEntity v)) {
                return;
            }
            // A riding player is only dismounted on this call, and the offset applies on a later
            // call; that is why the 0 m step at 660 comes before the 5 m one. Example: if the
            // truck's box ends at x = 10.3, then m = 5 puts the player at x = 15.3, at the truck's
            // own y and z.
            if (p.getVehicle() != null) {
                p.stopRiding();
            } else {
                AABB b = v.getBoundingBox();
                p.teleportTo(b.maxX + m, v.getY(), v.getZ());
            }
        });
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        if (!ON) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        // On the first enabled tick it logs once and jumps to -2, so this branch never repeats and
        // the waiting count begins.
        if (t == -1) {
            Vettura.LOGGER.info("RadioCheck on");
            t = -2;
        }
        // The check needs the truck's electrics on.
        if (mc.player != null
                && mc.player.getVehicle() instanceof PickupTruckEntity v
                && !v.electricsOn()) {
            // Runs on every tick the player's truck has its electrics off, not just once.
            v.devRun();
        }
        if (t < 0) {
            // Wait until a song is playing with the player in a truck.
            if (--t % 20 == 0) {
                log(mc, "waiting");
            }
            if (RadioPlayer.playingSong() == null
                    || RadioPlayer.seconds(0) <= 0
                    || !(mc.player.getVehicle() instanceof PickupTruckEntity v)) {
                return;
            }
            // When playback starts, t becomes 0 and the t++ below makes this tick count as 1, so
            // each later step fires on exactly its tick number.
            truckId = v.getId();
            first = RadioPlayer.station();
            t = 0;
            log(mc, "playing");
        }
        t++;
        // Every 40 ticks, which is every 2 s at 20 ticks per second.
        if (t % 40 == 0) {
            log(mc, "now");
        }
        // Each case fires once, on its exact tick. Past 1100 no case matches, and only the 40-tick
        // log continues.
        switch (t) {
            case 60 -> {
                RadioPlayer.toggleShuffle();
                Vettura.LOGGER.info("RadioCheck: random off");
            }
            case 100 -> {
                Vettura.LOGGER.info("RadioCheck: next song (in order)");
                RadioPlayer.skip(1);
            }
            case 200 -> {
                Vettura.LOGGER.info("RadioCheck: next station");
                RadioPlayer.tuneNext();
            }
            case 300 -> {
                Vettura.LOGGER.info("RadioCheck: back to {} (on where it was left, about 5 s in)",
                        first == null ? "-" : first.id());
                RadioPlayer.tune(first);
            }
            case 400 -> {
                Vettura.LOGGER.info("RadioCheck: stopsound");
                mc.getSoundManager().stop(null, SoundSource.RECORDS);
            }
            case 480 -> {
                Vettura.LOGGER.info("RadioCheck: 6 s before the end");
                RadioPlayer.devNearEnd(6.0);
            }
            case 660 -> {
                Vettura.LOGGER.info("RadioCheck: out (by the door)");
                standOff(mc, 0.0);
            }
            case 700 -> {
                Vettura.LOGGER.info("RadioCheck: out, 5 m off");
                standOff(mc, 5.0);
            }
            case 800 -> {
                Vettura.LOGGER.info("RadioCheck: 9 m off");
                standOff(mc, 9.0);
            }
            case 900 -> {
                Vettura.LOGGER.info("RadioCheck: 12 m off");
                standOff(mc, 12.0);
            }
            case 1000 -> {
                Vettura.LOGGER.info("RadioCheck: 6 m off");
                standOff(mc, 6.0);
            }
            case 1100 ->
                Vettura.LOGGER.info("RadioCheck: done");
            default -> {
            }
        }
    }
}
