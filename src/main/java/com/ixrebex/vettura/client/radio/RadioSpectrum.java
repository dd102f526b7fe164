/*
 * Passes decoded PCM through to the sound engine unchanged while analysing a duplicate of each
 * buffer. listen skips to the start time and returns a wrapper whose read calls feed, which
 * averages 16-bit frames to mono and hands every full window to piece. piece turns the window into
 * BANDS values and appends them under the pieces lock, and at reads them back by stream time.
 * listen must run before at, since it sets rate and offset; ended is volatile because the audio
 * thread writes it and readers poll it.
 */
package com.ixrebex.vettura.client.radio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.jetbrains.annotations.Nullable;

/**
 * A spectrum analyser for the radio. It sits between the decoder and the sound engine, passing every buffer through
 * untouched and taking a copy of what it sees: samples averaged down to mono and collected into fixed-size pieces.
 * Every piece is windowed, run through a Fourier transform, and reduced to a strip of logarithmically spaced bands,
 * weighted upwards with frequency and scaled into the range 0 to 1.
 *
 * <p>
 * The audio thread only appends finished pieces under a lock; readers look pieces up by stream time and interpolate
 * between neighbouring ones.
 */
final class RadioSpectrum {

    /** The number of bands in each spectrum. */
    static final int BANDS = 16;

    /** Samples per transform: pieces of 1024 mono samples, some 43 a second at 44.1 kHz. */
    private static final int SIZE = 1024;

    /** The lowest and highest band edges, in hertz. */
    private static final double LOW = 60, HIGH = 12000;

    /** Spectra in the order heard, one per piece; empty until the music starts. */
    private final List<float[]> pieces = new ArrayList<>();

    /** Mono samples taken from the stream and not yet filled into a full piece. */
    private final float[] window = new float[SIZE];

    /**
     * Scratch arrays reused by every piece, so piece must never run on two threads at once.
     */
    private final double[] re = new double[SIZE], im = new double[SIZE];
    /**
     * Count of samples in window; it carries across reads, so one piece may span several buffers.
     */
    private int filled;
    /**
     * Holds this default only until listen reads the real format.
     */
    private float rate = 44100;
    /** The stream time the first piece begins at, in seconds. */
    private double offset;
    /** The stream has run out of data. */
    private volatile boolean ended;

    /** Wraps the stream so the samples passing through it can be analysed. The buffers themselves are not changed. */
    AudioStream listen(AudioStream inner, double from) throws IOException {
        AudioFormat format = inner.getFormat();
        rate = format.getSampleRate();
        offset = from;
        // skip the bytes before the start time, keep the remainder of the buffer the start falls into,
        // and hand it out first
        long skip = (long) (from * rate) * format.getChannels() * (format.getSampleSizeInBits() / 8);
        // Skip counts whole frames, so it stays frame-aligned: from 2.0 at 44100 Hz stereo 16-bit
        // gives 88200 × 2 × 2 = 352800 bytes.
        ByteBuffer rest = null;
        while (skip > 0) {
            ByteBuffer b = inner.read(1 << 16);
            // The stream ran out before the start time, so ended is set and no leftover buffer is
            // handed out.
            if (b == null || !b.hasRemaining()) { ended = true; break; }
            // The int cast holds because skip is below remaining here; advancing position keeps
            // just the tail after the start.
            if (b.remaining() > skip) { b.position(b.position() + (int) skip); rest = b; skip = 0; }
            else skip -= b.remaining();
        }
        final ByteBuffer first = rest;

        return new AudioStream() {
            @Nullable
            private ByteBuffer pending = first;

            // the format passes through untouched
            @Override
            public AudioFormat getFormat() {
                return format;
            }

            @Override
            public ByteBuffer read(int size) throws IOException {
                // analyse a duplicate so the returned buffer's position is unaffected
                ByteBuffer out = pending != null ? pending : inner.read(size);
                pending = null;
                // The duplicate shares content but has its own position, so feed consumes it
                // without moving out; a duplicate starts big-endian, hence the native order.
                if (out != null && out.hasRemaining()) feed(out.duplicate().order(ByteOrder.nativeOrder()), format);
                else ended = true;
                return out;
            }

            @Override
            public void close() throws IOException {
                inner.close();
            }
        };
    }

    /** Averages 16-bit PCM frames down to mono and transforms every full piece; other sample sizes are ignored. */
    private void feed(ByteBuffer pcm, AudioFormat format) {
        final int channels = format.getChannels();
        if (format.getSampleSizeInBits() != 16) return;
        // A trailing partial frame is left in the duplicate and dropped. A stereo frame of 16384
        // and -16384 gives (0.5 - 0.5) / 2 = 0.
        while (pcm.remaining() >= 2 * channels) {
            float sum = 0;
            for (int c = 0; c < channels; c++) sum += pcm.getShort() / 32768f;
            window[filled++] = sum / channels;
            if (filled == SIZE) {
                piece();
                // Pieces do not overlap, so piece i starts i × SIZE / rate seconds after offset.
                filled = 0;
            }
        }
    }

    private void piece() {
        for (int i = 0; i < SIZE; i++) {
            // Hann window, to reduce leakage between frequency bins
            re[i] = window[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (SIZE - 1)));
            im[i] = 0;
        }
        transform(re, im);

        final float[] bands = new float[BANDS];

        for (int b = 0; b < BANDS; b++) {
            // Band 0 at 44100 Hz runs from 60 to about 83.5 Hz, so k0 = floor(1.39) = 1 and k1 =
            // ceil(1.94) = 2. k0 skips the DC bin, k1 stays below Nyquist and is never less than
            // k0.
            double f0 = LOW * Math.pow(HIGH / LOW, (double) b / BANDS);
            double f1 = LOW * Math.pow(HIGH / LOW, (double) (b + 1) / BANDS);
            int k0 = Math.max(1, (int) Math.floor(f0 * SIZE / rate));
            int k1 = Math.min(SIZE / 2 - 1, Math.max(k0, (int) Math.ceil(f1 * SIZE / rate)));

            // the loudest bin stands for the band
            double peak = 0;
            // Dividing by SIZE/4 allows for the Hann window's half gain and the one-sided
            // spectrum, so a full-scale sine peaks near 1.
            for (int k = k0; k <= k1; k++) peak = Math.max(peak, Math.hypot(re[k], im[k]) / (SIZE / 4d));

            // to decibels, raised with frequency, then mapped from -72..-10 dB onto 0..1
            double db = 20 * Math.log10(Math.max(peak, 1e-7)) + 14d * b / BANDS;
            // The 1e-7 floor keeps log10 away from zero. A peak of 0.01 in band 0 gives -40 dB,
            // which maps to 32/62 ≈ 0.52.
            bands[b] = (float) Math.max(0, Math.min(1, (db + 72) / 62));
        }

        synchronized (pieces) {
            pieces.add(bands);
        }
    }

    /** The bands at the given stream time; <code>null</code> when no piece covers that time. */
    float[] at(double seconds) {
        // With offset 2, seconds 3 and rate 44100, at = 44100/1024 ≈ 43.07, so i = 43 and t ≈
        // 0.07.
        double at = (seconds - offset) * rate / SIZE;
        int i = (int) Math.floor(at);
        synchronized (pieces) {
            // Before the first piece this returns null. On the last piece it returns that piece
            // uninterpolated, and past it null.
            if (i < 0 || i + 1 >= pieces.size()) return i >= 0 && i < pieces.size() ? pieces.get(i) : null;
            float[] a = pieces.get(i), b = pieces.get(i + 1);
            float[] out = new float[BANDS];
            float t = (float) (at - i);

            // interpolate linearly between the two neighbouring pieces
            for (int k = 0; k < BANDS; k++) out[k] = a[k] + (b[k] - a[k]) * t;
            return out;
        }
    }

    /** Whether any piece has been analysed or the stream has already ended. */
    boolean begun() {
        // Also true when the stream ended with no pieces, as with a non-16-bit format or an empty
        // stream.
        synchronized (pieces) { return !pieces.isEmpty() || ended; }
    }

    /**
     * Reads the volatile flag without taking the lock.
     */
    boolean ended() {
        return ended;
    }

    /** Cooley–Tukey, in place. The size must be a power of two. */
    private static void transform(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal permutation: j tracks i with its log2 n bits reversed, and each pair is
        // swapped once because of the i < j test.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        // Butterfly stages of doubling length, with the twiddle advanced by complex multiplication
        // rather than recomputing cos and sin for each k.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    double tr = re[b] * cr - im[b] * ci, ti = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                    double nr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = nr;
                }
            }
        }
    }

}
