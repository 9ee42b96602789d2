/*
 * Stand-in for the TV's speaker (the device's part, not the app's code). Robolectric's AudioTrack
 * takes no 16-bit writes; this shadow accepts each write whole, paced at the track's real rate as a
 * sound card drains its buffer, and keeps the figures that the host and the tests report.
 */
package local.rainroom;

import android.media.AudioTrack;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    /** The peak of each write with its real time. */
    private static final ArrayDeque<long[]> recent = new ArrayDeque<>();
    @RealObject private AudioTrack track;

    /** The loudest sample written in the last second of real time, 0 when nothing was written. */
    static int peak() {
        synchronized (recent) {
            long since = System.nanoTime() - 1_000_000_000L;
            int peak = 0;
            for (long[] write : recent) if (write[0] >= since) peak = Math.max(peak, (int) write[1]);
            return peak;
        }
    }

    /** The speaker starts silent with each TV. */
    static void reset() {
        synchronized (recent) { recent.clear(); }
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int peak = 0;
        for (int i = offset; i < offset + size; i++) peak = Math.max(peak, Math.abs(data[i]));
        int count = size / track.getChannelCount();
        synchronized (recent) {
            while (recent.size() > 200) recent.removeFirst();
            recent.addLast(new long[]{System.nanoTime(), peak});
        }
        try {
            Thread.sleep(count * 1000L / track.getSampleRate());
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
