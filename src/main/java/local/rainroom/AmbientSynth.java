/*
 * Generates procedural ambient sound as interleaved 16-bit stereo, blending four noise-based
 * textures by four caller-supplied levels and a volume. Filter, envelope, smoothing and
 * frame-counter state persist between render calls, so successive buffers continue one signal, and
 * the seed fixes the noise sequence.
 */
package local.rainroom;

public final class AmbientSynth {
    public static final int RATE = 22_050;
    private final double[] brown = new double[2];
    private final double[] wind = new double[2];
    private final double[] ember = new double[2];
    private final double[] smooth = new double[4];
    private double master;
    private double wave;
    private long frame;
    private double birdPhase;
    private double birdEnvelope;
    private double birdStep;
    private int random;

    public AmbientSynth(int seed) {
        // Zero is replaced because an xorshift state of zero stays zero forever.
        random = seed == 0 ? 1 : seed;
    }

    // xorshift white noise scaled to [-1, 1)
    private double noise() {
        random ^= random << 13;
        random ^= random >>> 17;
        random ^= random << 5;
        return random / 2_147_483_648.0;
    }

    private double unit() {
        return (noise() + 1.0) * 0.5;
    }

    public static float clamp(float value) {
        // NaN and infinities become 0; other values are clamped to [0, 1].
        return !Float.isNaN(value) && !Float.isInfinite(value)
                ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    public void render(short[] out, float[] levels, float volume) {
        if (levels.length != 4 || out.length % 2 != 0) {
            throw new IllegalArgumentException("Four levels and a stereo buffer are required.");
        }
        double target = clamp(volume);
        double[] targets = new double[4];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = clamp(levels[i]);
        }
        for (int i = 0; i < out.length; i += 2) {
            // Slow parameters refresh every 64 frames; the bird envelope opens from 7.3 to 8.7 s
            // of each 12 s cycle, peaking at 0.10 at 8.0 s, while its pitch wanders 1800 ± 360 Hz.
            if ((frame & 63L) == 0L) {
                double second = frame / (double) RATE, phase;
                wave = 0.28 + 0.72 * Math.pow(Math.sin(0.72 * second
                        + 0.32 * Math.sin(0.13 * second)) * 0.5 + 0.5, 2.0);
                phase = second % 12.0;
                birdEnvelope = phase > 7.3 && phase < 8.7
                        ? 0.10 * Math.pow(Math.sin((phase - 7.3) / 1.4 * Math.PI), 2)
                        : 0.0;
                birdStep = 2.0 * Math.PI * (1800.0 + 360.0 * Math.sin(14.0 * second)) / RATE;
            }
            for (int j = 0; j < smooth.length; j++) {
                // Levels and volume close 0.12% of their gap per frame, so changes ramp instead of
                // jumping; master starts at 0, so the first output fades in.
                smooth[j] += (targets[j] - smooth[j]) * 0.0012;
            }
            master += (target - master) * 0.0012;
            double bird = birdEnvelope * Math.sin(birdPhase);
            birdPhase += birdStep;
            if (birdPhase > 2.0 * Math.PI) {
                birdPhase -= 2.0 * Math.PI;
            }
            // All four levels at 1 give sqrt(4) = 2, so weight 0.5; a sum up to 1 leaves weight 1.
            double weight = 1.0 / Math.max(1.0, Math.sqrt(smooth[0] + smooth[1] + smooth[2] + smooth[3]));
            for (int channel = 0; channel < 2; channel++) {
                double white = noise();
                brown[channel] = 0.985 * brown[channel] + 0.015 * white;
                wind[channel] = 0.997 * wind[channel] + 0.003 * white;
                // Each unit() call also advances the generator; with probability 0.0001 per draw a
                // channel gets a 0.14 to 0.26 kick that then decays by 0.986 per frame.
                if (unit() < 0.0001) ember[channel] += 0.14 + 0.12 * unit();
                ember[channel] *= 0.986;
                double gust = 0.08 * white + 3.2 * brown[channel];
                double forest = 0.34 * white + 2.1 * brown[channel];
                double rain = wave * gust * 3.4;
                double cafe = 4.1 * wind[channel] + bird;
                double fire = 2.4 * wind[channel] + ember[channel] * white;
                double sample = (2.1 * forest * smooth[0] + rain * smooth[1]
                        + 4.0 * cafe * smooth[2] + 5.5 * fire * smooth[3]) * weight * master;
                // Soft saturation keeps the value in (-1, 1), e.g. 1.0 becomes 0.5, so scaling by
                // 30,000 fits a short.
                sample /= Math.abs(sample) + 1.0;
                out[i + channel] = (short) Math.round(sample * 30_000.0);
            }
            frame++;
        }
    }
}
