package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.client.vehicle.synth.EngineMix;

import org.junit.jupiter.api.Test;

/** The engine synthesis, rendering from recorded takes of an engine at known speeds. */
class EngineMixTest {
    /** A one-second take: a tone of this frequency and amplitude, recorded at this rpm. */
    private static EngineMix.Take take(double hz, double amplitude, double rpm) {
        float[] pcm = new float[EngineMix.RATE];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (float) (amplitude * Math.sin(2 * Math.PI * hz * i / EngineMix.RATE));
        return EngineMix.Take.looped(pcm, EngineMix.RATE, rpm);
    }

    /** The RMS level (0 to 1) of a tenth of a second, after half a second to settle on the targets. */
    private static double level(EngineMix mix, double rpm, double pedal, double gain, boolean cab) {
        mix.set(rpm, pedal, gain, cab);
        short[] out = new short[EngineMix.RATE / 2];
        mix.render(out, out.length);
        out = new short[EngineMix.RATE / 10];
        mix.render(out, out.length);
        double sum = 0;
        for (short s : out) sum += (s / 32767.0) * (s / 32767.0);
        return Math.sqrt(sum / out.length);
    }

    @Test
    void theLevelRisesWithTheRpmAndTheGain() {
        // the engine is louder at speed: a quiet idle take and a loud take at 3000 rpm
        EngineMix.Take[] on = {take(60, 0.2, 800), take(200, 0.6, 3000)};
        EngineMix mix = new EngineMix(on, new EngineMix.Take[0]);
        double idle = level(mix, 800, 1, 1, false);
        double half = level(mix, 1900, 1, 1, false);
        double high = level(mix, 3000, 1, 1, false);
        assertEquals(0.2 / Math.sqrt(2), idle, 0.01);
        assertTrue(idle < half && half < high);
        assertEquals(0.6 / Math.sqrt(2), high, 0.01);
        assertEquals(high / 2, level(mix, 3000, 1, 0.5, false), 0.01);
        assertEquals(0, level(mix, 3000, 1, 0, false), 0.001);
    }

    @Test
    void theCabMufflesHighTonesMoreThanLowOnes() {
        double lowOut = level(new EngineMix(new EngineMix.Take[] {take(100, 0.5, 1000)}, new EngineMix.Take[0]), 1000, 1, 1, false);
        double lowIn = level(new EngineMix(new EngineMix.Take[] {take(100, 0.5, 1000)}, new EngineMix.Take[0]), 1000, 1, 1, true);
        double highOut = level(new EngineMix(new EngineMix.Take[] {take(6000, 0.5, 1000)}, new EngineMix.Take[0]), 1000, 1, 1, false);
        double highIn = level(new EngineMix(new EngineMix.Take[] {take(6000, 0.5, 1000)}, new EngineMix.Take[0]), 1000, 1, 1, true);
        assertEquals(lowOut, lowIn, lowOut * 0.1);
        assertTrue(highIn < highOut * 0.25);
    }

    @Test
    void aFullScaleTakeIsSoftLimitedNotClipped() {
        EngineMix mix = new EngineMix(new EngineMix.Take[] {take(100, 1.0, 1000)}, new EngineMix.Take[0]);
        mix.set(1000, 1, 1, false);
        short[] out = new short[EngineMix.RATE];
        mix.render(out, out.length);
        int peak = 0;
        for (short s : out) peak = Math.max(peak, Math.abs(s));
        // above 0.8 of full scale the peaks are squashed toward, never onto, full scale
        assertTrue(peak > 0.9 * 32767 && peak < 0.96 * 32767, "peak " + peak);
    }
}
