/*
 * Runs ambient sound playback as an Android service. Bound clients adjust four voice levels, the
 * source each voice uses, a master volume, presets and a sleep timer, and each change is written
 * to the "mix" preferences. A dedicated worker thread waits on a monitor until play() sets the
 * playing flag. It then renders blocks through RecordedMixer and streams them to an AudioTrack
 * until pause() clears the flag. A main-thread clock runnable enforces the timer, audio-focus
 * callbacks pause or duck the output, and the arrays shared with the worker are replaced whole
 * rather than edited.
 */
package local.rainroom;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

public final class SoundService extends Service implements AudioManager.OnAudioFocusChangeListener {
    public final class LocalBinder extends Binder {
        public SoundService get() {
            return SoundService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    private final Handler handler = new Handler();
    private final Object gate = new Object();
    private SharedPreferences prefs;
    private AudioManager audio;
    private PowerManager.WakeLock wake;
    private Thread worker;
    /**
     * playing gates the worker thread; closed ends the worker for good once onDestroy sets it.
     */
    private volatile boolean playing, closed;
    /**
     * Each change replaces this array with a fresh copy instead of writing into it, so the
     * worker's render call never sees a half-updated mix.
     */
    private volatile float[] levels;
    private volatile int[] sources = {0, 1, 2, 3};
    /**
     * duck drops to 0.20 while another app may play quietly over this one; the worker renders at
     * master times duck times the timer fade.
     */
    private volatile float master = 0.45f, duck = 1f;
    /**
     * Elapsed-realtime instant at which the timer stops playback; 0 means no timer is running.
     */
    private volatile long deadline;
    private int timerSeconds;
    private String message = "按播放，听一会儿雨。";
    private String preset = "雨夜专注";

    /**
     * Polls every 500 ms on the main thread for as long as the service lives, so a timer can stop
     * up to half a second late; it keeps reposting even while paused.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (playing && deadline > 0 && SystemClock.elapsedRealtime() >= deadline) {
                pause();
                message = "已按定时停止。晚安。";
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("mix", MODE_PRIVATE);
        levels = new float[]{
                prefs.getFloat("v0", 0.70f), prefs.getFloat("v1", 0.00f),
                prefs.getFloat("v2", 0.10f), prefs.getFloat("v3", 0.00f)
        };
        // When the flag is absent, the stored levels are discarded and reset to the first preset's
        // mix. The flag is then written so this reset happens only once.
        if (!prefs.getBoolean("recordings_v1", false)) {
            levels = new float[]{0.80f, 0f, 0f, 0f};
            prefs.edit().putFloat("v0", 0.80f).putFloat("v1", 0f).putFloat("v2", 0f)
                    .putFloat("v3", 0f).putString("preset", "雨夜专注")
                    .putBoolean("recordings_v1", true).apply();
        }
        master = AmbientSynth.clamp(prefs.getFloat("master", 0.45f));
        timerSeconds = prefs.getInt("timer", 0);
        preset = prefs.getString("preset", "雨夜专注");
        for (int i = 0; i < 4; i++) {
            int id = prefs.getInt("source" + i, i);
            // A stored id outside the catalogue falls back to the voice's own index, e.g. a stale
            // source2 of 99 becomes 2.
            sources[i] = id < 0 || id >= SoundCatalog.IDS.length ? i : id;
        }
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Rainroom:Playback");
        // The lock is not reference counted, so one release in pause() undoes any number of
        // acquires.
        wake.setReferenceCounted(false);
        worker = new Thread(new Runnable() { public void run() { audioLoop(); } }, "RainroomAudio");
        worker.start();
        handler.post(clock);
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The notification's pause action arrives here; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent != null && "pause".equals(intent.getAction())) pause();
        return START_NOT_STICKY;
    }

    public boolean isPlaying() { return playing; }
    public String message() { return message; }
    public String preset() { return preset; }
    public float level(int index) { return levels[index]; }
    public int source(int index) { return sources[index]; }
    public float master() { return master; }
    public int timerSeconds() { return timerSeconds; }
    /**
     * Rounds up to whole seconds: 2500 ms left gives (2500 + 999) / 1000 = 3, and a passed
     * deadline clamps to 0.
     */
    public long remaining() {
        return deadline == 0 ? 0 : Math.max(0, (deadline - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    /**
     * Out-of-range indexes are ignored silently; any manual level change also replaces the preset
     * name.
     */
    public void setLevel(int index, float value) {
        if (index < 0 || index > 3) return;
        float[] next = levels.clone();
        next[index] = AmbientSynth.clamp(value);
        levels = next;
        preset = "自选混音";
        prefs.edit().putFloat("v" + index, next[index]).putString("preset", preset).apply();
    }
    public void setMaster(float value) {
        master = AmbientSynth.clamp(value);
        prefs.edit().putFloat("master", master).apply();
    }

    public void setSources(int[] nextSources) {
        // The whole array is validated before any state changes, so a bad id leaves the current
        // sources and preferences as they were.
        if (nextSources.length != 4) throw new IllegalArgumentException("需要四个声部");
        for (int id : nextSources) if (id < 0 || id >= SoundCatalog.IDS.length) {
            throw new IllegalArgumentException("未知音源");
        }
        sources = nextSources.clone();
        SharedPreferences.Editor edit = prefs.edit();
        for (int i = 0; i < 4; i++) edit.putInt("source" + i, nextSources[i]);
        edit.apply();
    }

    /**
     * Copies before editing so the array the worker is reading is never modified; the copy then
     * goes through setSources' checks.
     */
    public void setSource(int index, int id) {
        int[] next = sources.clone();
        next[index] = id;
        setSources(next);
    }

    public void applyPreset(int index) {
        float[][] presets = {
                {0.80f, 0.00f, 0.00f, 0.00f}, {0.00f, 0.80f, 0.00f, 0.00f},
                {0.10f, 0.00f, 0.35f, 0.00f}, {0.18f, 0.00f, 0.00f, 0.55f}
        };
        String[] names = {"雨夜专注", "海边松弛", "夏夜虫鸣", "炉火小屋"};
        // Indexes 0 to 3 pick a built-in mix with the default source order. Index 4 restores the
        // levels and sources stored by savePreset, falling back to defaults for keys never saved.
        if (index < 0 || index > 4) return;
        float[] next = index < 4
                ? presets[index].clone()
                : new float[]{prefs.getFloat("saved0", .7f), prefs.getFloat("saved1", 0),
                prefs.getFloat("saved2", .1f), prefs.getFloat("saved3", 0)};
        int[] nextSources = index < 4 ? new int[]{0, 1, 2, 3} : new int[]{
                prefs.getInt("saved_source0", 0), prefs.getInt("saved_source1", 1),
                prefs.getInt("saved_source2", 2), prefs.getInt("saved_source3", 3)
        };
        // Sources are set first because setSources throws on an invalid saved id, which leaves
        // levels and the preset name untouched.
        setSources(nextSources); levels = next;
        preset = index < 4 ? names[index] : "我的组合";
        SharedPreferences.Editor edit = prefs.edit().putString("preset", preset);
        for (int i = 0; i < 4; i++) edit.putFloat("v" + i, next[i]);
        edit.apply();
    }

    public void savePreset() {
        SharedPreferences.Editor edit = prefs.edit();
        for (int i = 0; i < 4; i++) edit.putFloat("saved" + i, levels[i])
                .putInt("saved_source" + i, sources[i]);
        edit.apply();
        message = "当前声音组合已保存。";
    }

    public void setTimer(int seconds) {
        if (seconds < 0 || seconds > 86400) throw new IllegalArgumentException("定时范围为 0 到 24 小时");
        timerSeconds = seconds;
        // A new timer gets a deadline only while playing; otherwise play() derives it from
        // timerSeconds. For example, 90 seconds set at 1000 ms elapsed gives a deadline of 91000.
        deadline = playing && seconds > 0 ? SystemClock.elapsedRealtime() + seconds * 1000L : 0;
        prefs.edit().putInt("timer", seconds).apply();
    }

    public void toggle() {
        if (playing) pause();
        else play();
    }

    public void play() {
        if (playing) return;
        // Without focus nothing else changes: no notification, wake lock or worker wake-up.
        if (audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            message = "暂时无法取得声音输出，请稍后重试。";
            return;
        }
        // Starting the service lets it outlive its bound clients, and the foreground notification
        // keeps it running while the app is in the background.
        startService(new Intent(this, SoundService.class));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, SoundService.class).setAction("pause"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("拾光机 · 正在播放")
                .setContentText("回到拾光机调整声音，或暂停播放")
                .setContentIntent(open).setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "暂停", stop).build();
        startForeground(41, note);
        wake.acquire();
        deadline = timerSeconds > 0 ? SystemClock.elapsedRealtime() + timerSeconds * 1000L : 0;
        message = "声音在这里，时间慢下来。";
        duck = 1f;
        // playing is set only after deadline and duck are fresh, so the worker's first block uses
        // them; notifyAll then wakes it from the gate wait.
        playing = true;
        synchronized (gate) { gate.notifyAll(); }
    }

    public void pause() {
        playing = false;
        deadline = 0;
        duck = 1f;
        message = "已暂停。";
        audio.abandonAudioFocus(this);
        if (wake.isHeld()) wake.release();
        stopForeground(true);
        // stopSelf ends only the started state; the service keeps living while clients are still
        // bound.
        stopSelf();
    }

    @Override public void onAudioFocusChange(int change) {
        // Full or transient loss pauses and overwrites pause's message; a duck request lowers gain
        // to 20 percent until focus is gained again.
        if (change == AudioManager.AUDIOFOCUS_LOSS
                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
            message = "另一个应用正在使用声音，已暂停。";
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            duck = 0.20f;
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            duck = 1f;
        }
    }

    private void audioLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        short[] shorts = new short[2048];
        AudioTrack track = null;
        try {
            RecordedMixer mixer = new RecordedMixer(this);
            while (!closed) {
                synchronized (gate) {
                    while (!playing && !closed) gate.wait();
                }
                if (closed) break;
                // The track is created on the first play and reused across pauses, with a buffer
                // of at least 16384 bytes even if the reported minimum is smaller.
                if (track == null) {
                    int minimum = AudioTrack.getMinBufferSize(RecordedMixer.RATE,
                            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    if (minimum <= 0) throw new IllegalStateException("Unsupported PCM format");
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, RecordedMixer.RATE,
                            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(minimum, 16384), AudioTrack.MODE_STREAM);
                    if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                        throw new IllegalStateException("Audio output unavailable");
                    }
                }
                track.play();
                while (playing && !closed) {
                    // Fade out over the last four seconds before the sleep timer ends.
                    float tail = deadline > 0 ? Math.min(1f, Math.max(0f,
                            (deadline - SystemClock.elapsedRealtime()) / 4000f)) : 1f;
                    // With 2000 ms left the tail is 0.5, so a master of 0.45 ducked to 0.20
                    // renders at 0.045.
                    mixer.render(shorts, levels, sources, master * duck * tail);
                    int offset = 0;
                    // AudioTrack may accept only part of a block, so writing resumes from offset.
                    // Checking playing between writes lets a pause take effect mid-block.
                    while (offset < shorts.length && playing && !closed) {
                        int written = track.write(shorts, offset, shorts.length - offset);
                        if (written <= 0) throw new IllegalStateException("Audio write failed: "
                                + written);
                        offset += written;
                    }
                }
                // Flushing drops samples still queued so a later resume does not play stale audio.
                track.pause();
                track.flush();
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception cause) {
            // Failures are handed to the handler's thread so pause() and the message change run
            // there rather than on the audio thread, which has already left its loop.
            handler.post(new Runnable() {
                @Override public void run() {
                    pause();
                    message = "声音输出暂不可用，请退出应用后重试。";
                    Log.e("Rainroom", "Audio output failed", cause);
                }
            });
        } finally {
            // Runs on every exit path; an IllegalStateException from stop is ignored so release
            // still runs.
            if (track != null) {
                try { track.stop(); } catch (IllegalStateException ignored) { }
                track.release();
            }
        }
    }

    @Override public void onDestroy() {
        // closed is set before the notify and interrupt so the woken worker leaves its loop. The
        // interrupt also breaks a wait the notify might miss, ending through the
        // InterruptedException branch.
        closed = true;
        playing = false;
        handler.removeCallbacks(clock);
        audio.abandonAudioFocus(this);
        if (wake.isHeld()) wake.release();
        synchronized (gate) { gate.notifyAll(); }
        worker.interrupt();
        stopForeground(true);
        super.onDestroy();
    }
}
