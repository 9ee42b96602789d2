/*
 * Mixes four tracks of looped recorded PCM into interleaved 16-bit stereo, each track playing one
 * catalog clip chosen by index. Clips are loaded in SoundCatalog.IDS order from raw resources;
 * render crossfades a track when its source changes and smooths levels and master gain, keeping
 * positions and fade state between calls.
 */
package local.rainroom;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class RecordedMixer {
    static final int RATE = 22_050;
    private final short[][] clips;
    /**
     * position is kept per clip, not per track, and every clip advances each frame, so a newly
     * chosen clip resumes mid-loop and two tracks on one clip play the same samples.
     */
    private final int[] position = new int[SoundCatalog.IDS.length], active = {0, 1, 2, 3}, from = {0, 1, 2, 3};
    private final float[] transition = {1f, 1f, 1f, 1f}, smooth = new float[4];
    private float gain;

    RecordedMixer(Context context) throws IOException {
        this(readClips(context));
    }

    RecordedMixer(short[][] clips) {
        if (clips.length != SoundCatalog.IDS.length) {
            throw new IllegalArgumentException("Invalid catalog");
        }
        for (short[] clip : clips) {
            // Clips must hold whole stereo frames so position + 1 stays in range.
            if (clip == null || clip.length < 2 || clip.length % 2 != 0) {
                throw new IllegalArgumentException("Invalid PCM");
            }
        }
        this.clips = clips;
    }

    private static short[][] readClips(Context context) throws IOException {
        short[][] out = new short[SoundCatalog.IDS.length][];
        for (int i = 0; i < out.length; i++) {
            String id = SoundCatalog.IDS[i];
            int raw = context.getResources().getIdentifier("sound_" + id, "raw", context.getPackageName());
            if (raw == 0) {
                throw new IOException("Missing recording " + id);
            }
            InputStream input = context.getResources().openRawResource(raw);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                for (int length; (length = input.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, length);
                }
            } finally {
                input.close();
            }
            byte[] pcm = bytes.toByteArray();
            // Data must be whole frames of two 16-bit samples, 4 bytes each.
            if (pcm.length < 4 || pcm.length % 4 != 0) {
                throw new IOException("Invalid PCM");
            }
            out[i] = new short[pcm.length / 2];
            for (int sample = 0; sample < out[i].length; sample++) {
                // Little-endian: the low byte is masked and the high byte sign-extended, so bytes
                // FF FF give -1.
                out[i][sample] = (short) ((pcm[sample * 2] & 255) | (pcm[sample * 2 + 1] << 8));
            }
        }
        return out;
    }

    void render(short[] out, float[] levels, int[] sources, float balance) {
        if (out.length % 2 != 0 || levels.length != 4 || sources.length != 4) {
            throw new IllegalArgumentException("Invalid stereo mix");
        }
        for (int track = 0; track < 4; track++) {
            if (sources[track] < 0 || sources[track] >= clips.length) {
                throw new IllegalArgumentException("Invalid source");
            }
            if (active[track] != sources[track]) {
                // A new source restarts the fade from the current active clip; a change during a
                // fade drops the older from clip.
                from[track] = active[track];
                active[track] = sources[track];
                transition[track] = 0f;
            }
        }
        for (int frame = 0; frame < out.length; frame += 2) {
            gain += (AmbientSynth.clamp(balance) - gain) * 0.001f;
            float total = 0f;
            for (int track = 0; track < 4; track++) {
                smooth[track] += (AmbientSynth.clamp(levels[track]) - smooth[track]) * 0.001f;
                total += smooth[track];
                // The step fills the fade in about 3,307 frames, roughly 0.15 s at 22,050 Hz.
                transition[track] = Math.min(1f, transition[track] + 0.00030234313f);
            }
            // A total level above 1 scales the mix by 1/sqrt(total), e.g. 0.5 when all four are at
            // 1.
            float weight = 1f / Math.max(1f, (float) Math.sqrt(total));
            for (int channel = 0; channel < 2; channel++) {
                float sample = 0f;
                for (int track = 0; track < 4; track++) {
                    float mixed = clips[from[track]][position[from[track]] + channel] * (1f - transition[track])
                            + clips[active[track]][position[active[track]] + channel] * transition[track];
                    sample += mixed * smooth[track];
                }
                sample *= gain * weight;
                // Clamped to ±30,000, then the cast truncates toward zero.
                out[frame + channel] = (short) Math.max(-30_000f, Math.min(30_000f, sample));
            }
            for (int track = 0; track < clips.length; track++) {
                // Positions step two samples per frame; even clip lengths keep them even before
                // wrapping to 0.
                position[track] += 2;
                if (position[track] >= clips[track].length) {
                    position[track] = 0;
                }
            }
        }
    }
}
