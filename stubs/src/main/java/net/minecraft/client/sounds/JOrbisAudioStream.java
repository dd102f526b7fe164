/* Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.JOrbisAudioStream: decodes an Ogg Vorbis
   stream for real with the jorbis library into signed 16-bit interleaved PCM in native byte order. */
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Decodes an Ogg Vorbis input with jogg and jorbis. The constructor reads the three Vorbis header
 * packets and fixes the output format from them; after that, pages and packets are pulled only
 * when a read needs more samples. Decoded float samples are scaled by 32767, rounded, clamped and
 * interleaved into a pending queue of shorts. Both read and readAll drain that queue as
 * native-order direct buffers. A read hands back whole frames, at least one while samples remain
 * and fewer once the stream ends, and close only closes the input.
 */
public class JOrbisAudioStream implements AudioStream {
    private static final int CHUNK = 8192;

    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block;
    private final AudioFormat format;
    private final float[][][] pcm = new float[1][][];
    private final int[] offsets;
    private short[] pending = new short[CHUNK];
    private int pendingStart;
    private int pendingEnd;
    private boolean finished;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        sync.init();
        info.init();
        Comment comment = new Comment();
        comment.init();
        if (!nextPage()) throw new IOException("Invalid Ogg file: no first page");
        stream.init(page.serialno());
        stream.pagein(page);
        if (stream.packetout(packet) != 1 || info.synthesis_headerin(comment, packet) < 0) {
            throw new IOException("Invalid Ogg file: not a Vorbis stream");
        }
        int headers = 1;
        while (headers < 3) {
            int r = stream.packetout(packet);
            if (r == 0) {
                if (!nextPage()) throw new IOException("Invalid Ogg file: headers cut short");
                stream.pagein(page);
            } else if (r < 0 || info.synthesis_headerin(comment, packet) < 0) {
                throw new IOException("Invalid Ogg file: bad header packet");
            } else {
                headers++;
            }
        }
        dsp.synthesis_init(info);
        block = new Block(dsp);
        offsets = new int[info.channels];
        format = new AudioFormat(info.rate, 16, info.channels, true, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
    }

    private boolean nextPage() throws IOException {
        while (true) {
            int r = sync.pageout(page);
            if (r == 1) return true;
            if (r < 0) continue;
            int at = sync.buffer(4096);
            int n = input.read(sync.data, at, 4096);
            if (n <= 0) return false;
            sync.wrote(n);
        }
    }

    /** Decodes one more packet's worth of samples; false once the stream has ended. */
    private boolean decodeMore() throws IOException {
        while (!finished) {
            int r = stream.packetout(packet);
            if (r == 1) {
                if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
                int samples;
                boolean any = false;
                while ((samples = dsp.synthesis_pcmout(pcm, offsets)) > 0) {
                    append(samples);
                    dsp.synthesis_read(samples);
                    any = true;
                }
                if (any) return true;
            } else if (r == 0) {
                if (!nextPage()) {
                    finished = true;
                } else {
                    stream.pagein(page);
                }
            }
        }
        return false;
    }

    private void append(int samples) {
        int channels = info.channels;
        int need = pendingEnd + samples * channels;
        if (need > pending.length) {
            int live = pendingEnd - pendingStart;
            if (live + samples * channels <= pending.length) {
                System.arraycopy(pending, pendingStart, pending, 0, live);
            } else {
                pending = Arrays.copyOfRange(pending, pendingStart, pendingStart + Math.max(pending.length * 2, live + samples * channels));
            }
            pendingStart = 0;
            pendingEnd = live;
        }
        float[][] data = pcm[0];
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                float v = data[c][offsets[c] + i];
                int s = Math.round(v * 32767.0F);
                pending[pendingEnd++] = (short) Math.max(-32768, Math.min(32767, s));
            }
        }
    }

    private ByteBuffer take(int shorts) {
        int n = Math.min(shorts, pendingEnd - pendingStart);
        ByteBuffer out = ByteBuffer.allocateDirect(n * 2).order(ByteOrder.nativeOrder());
        out.asShortBuffer().put(pending, pendingStart, n);
        pendingStart += n;
        return out;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        int frame = info.channels;
        int wanted = Math.max(frame, (size / 2) / frame * frame);
        while (pendingEnd - pendingStart < wanted && decodeMore()) {
        }
        return take(wanted);
    }

    public ByteBuffer readAll() throws IOException {
        while (decodeMore()) {
        }
        return take(pendingEnd - pendingStart);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
