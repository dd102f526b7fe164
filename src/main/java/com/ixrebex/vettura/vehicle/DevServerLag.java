/*
 * Sleeps the server thread at the end of each server tick, by an amount set by a system property
 * that is read once when the class loads.
 */
package com.ixrebex.vettura.vehicle;

import java.util.concurrent.ThreadLocalRandom;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Dev-only: -Dvettura.dev.serverLag=base,jitter,everyTicks,spikeMs (ms). */
@EventBusSubscriber(modid = "vettura")
public final class DevServerLag
{
    private static final int[] LAG =
            parse(System.getProperty("vettura.dev.serverLag", ""));

    private static int ticks;

    private DevServerLag() {}

    private static int[] parse(final String s)
    {
        if (s.isEmpty()) return null;
        final String[] p = s.split(",");
        final int[] v = new int[4];
        // Missing values stay 0 and extra values are ignored. A non-numeric entry throws
        // NumberFormatException during class initialisation.
        for (int i = 0; i < Math.min(4, p.length); i++) v[i] = Integer.parseInt(p[i].trim());
        return v;
    }

    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event)
    {
        if (LAG == null) return;
        // With 50,10,20,200, each tick sleeps 40 to 60 ms, and every 20th tick adds 200 ms.
        int ms = LAG[0] + (LAG[1] > 0 ? ThreadLocalRandom.current().nextInt(-LAG[1], LAG[1] + 1) : 0);
        if (LAG[2] > 0 && ++ticks % LAG[2] == 0) ms += LAG[3];
        // A total of zero or less, for example when the jitter exceeds the base, skips the sleep.
        if (ms <= 0) return;
        try { Thread.sleep(ms); }
        catch (final InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
