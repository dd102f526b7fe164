/*
 * Streams a per-tick trace of every truck for comparing clients. The writer opens on the first
 * tick that has a level, stays open afterwards, and is flushed after each tick, so the file can be
 * read while the game runs. An empty output property turns the trace off entirely.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Once per client tick, writes a line per truck to {@code trace.txt} next to the path given by
 * {@code -Dvettura.dev.mp.out}: wall-clock milliseconds, entity id, whether this client controls
 * it, its position and, for remote trucks, the played position and lead.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class DevTrace {
    private DevTrace() {
    }

    private static final String OUT = System.getProperty("vettura.dev.mp.out", "");

    /**
     * Stays null until opening succeeds.
     */
    private static PrintWriter out;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (OUT.isEmpty()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            if (out == null) {
                // The file sits in the same directory as the output path, and any earlier trace
                // there is overwritten.
                out = new PrintWriter(Files.newBufferedWriter(
                        Path.of(OUT).resolveSibling("trace.txt"), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // out stays null, so the open is retried on the next tick.
            return;
        }
        long ms = System.currentTimeMillis();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof PickupTruckEntity t)) continue;
            boolean own = t.isControlledByLocalInstance();
            out.printf(Locale.ROOT, "%d %d %d %.3f %.3f %.3f %.3f %.2f%n",
                    ms, t.getId(), own ? 1 : 0, t.getX(), t.getZ(),
                    own ? Double.NaN : t.devPlayedX,
                    own ? Double.NaN : t.devPlayedZ,
                    own ? 0.0 : t.devLead());
        }
        out.flush();
    }
}
