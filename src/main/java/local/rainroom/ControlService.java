/*
 * Runs a small HTTP/1.1 server on port 8766 that a paired desktop bridge uses to read and change
 * what the TV shows and plays. A background thread accepts connections and hands each to a
 * two-thread pool. The pool thread parses the request, checks the bearer token (or a short-lived
 * six-digit pin on the pairing route), and reads the body. Uploads are written to disk on that
 * thread, while state, library and command routes are posted to the main thread and awaited.
 * Playback goes through a bound SoundService, and scene settings live in the Library preferences
 * that MainActivity reads back through refreshScene.
 */
package local.rainroom;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ControlService extends Service {
    /**
     * Static handle to the running instance, set in onCreate and cleared in onDestroy.
     */
    static ControlService live;
    /**
     * Pin and expiry are static and shared with whoever calls newPin; an empty pin can never pair
     * because the pairing check requires exactly six characters.
     */
    static String pin = ""; static long pinUntil;
    private volatile boolean closed;
    /**
     * Time of the most recent pairing attempt on the elapsedRealtime clock, read and written only
     * inside the synchronized pairing block.
     */
    private long lastPair;
    /**
     * Volatile because the accept thread assigns it and onDestroy closes it from the main thread.
     */
    private volatile ServerSocket server;
    /**
     * Null until the SoundService binding connects and again after it disconnects; state() and
     * command() both check it.
     */
    private SoundService sound;
    private String token;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so the
     * routes posted in serve run on the main thread.
     */
    private final Handler main = new Handler();
    /**
     * Two workers, so at most two connections are served at once and further accepted sockets wait
     * in the pool queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    /**
     * Produces 48 lowercase hex characters from 24 random bytes; masking with 255 turns a signed
     * byte such as -1 into "ff" instead of a sign-extended value.
     */
    static String randomToken() {
        byte[] b = new byte[24]; new SecureRandom().nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte one : b) out.append(String.format(Locale.US, "%02x", one & 255));
        return out.toString();
    }

    static String newPin() {
        // Zero-pads to six digits, so a draw of 42 becomes "000042", and the pin expires five
        // minutes later on the monotonic clock.
        pin = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
        pinUntil = SystemClock.elapsedRealtime() + 5 * 60 * 1000L;
        return pin;
    }

    @Override public void onCreate() {
        super.onCreate();
        live = this;
        // The token is created once and persisted, so it stays the same across restarts and a
        // paired bridge keeps working.
        token = getSharedPreferences("control", MODE_PRIVATE).getString("token", "");
        if (token.length() == 0) {
            token = randomToken();
            getSharedPreferences("control", MODE_PRIVATE).edit().putString("token", token).apply();
        }
        // Binding is asynchronous, so sound stays null for a short time after creation and
        // commands fail with a retry message until it connects.
        bindService(new Intent(this, SoundService.class), binding, BIND_AUTO_CREATE);
        startForeground(52, new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("拾光机 · 本地控制已就绪")
                .setContentText("电脑配对后可管理素材和播放")
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), 0)).build());
        // Accept blocks, so the loop runs on its own thread; closing the server socket from
        // onDestroy is what makes accept throw and end the loop.
        new Thread(new Runnable() { public void run() {
            try {
                server = new ServerSocket(8766);
                while (!closed) {
                    final Socket socket = server.accept();
                    // The 15-second read timeout keeps a stalled client from holding one of the
                    // two pool threads forever.
                    socket.setSoTimeout(15000);
                    pool.execute(new Runnable() { public void run() { serve(socket); } });
                }
                // The loop ends here when onDestroy ran before the socket was assigned, so it could
                // not close it.
                server.close();
            } catch (IOException ex) {
                // After onDestroy the closed flag is set first, so the expected exception from the
                // closed socket is not logged.
                if (!closed) Log.e("SpaceControl", "Server failed", ex);
            }
        }}, "SpaceControl").start();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { return START_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Reads one byte at a time so that no bytes past the header end are consumed and the body
     * stays in the stream. CR bytes are dropped, LF or end of stream ends the line, and more than
     * 8192 buffered bytes throws. At end of stream it returns an empty string, which also ends the
     * header loop.
     */
    private String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (;;) {
            int b = in.read();
            if (b == -1 || b == '\n') break;
            if (b != '\r') out.write(b);
            if (out.size() > 8192) throw new IOException("Header too long");
        }
        return out.toString("UTF-8");
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            // A valid request line has exactly three space-separated parts, such as "GET /state
            // HTTP/1.1".
            String[] first = line(in).split(" ");
            if (first.length != 3) throw new IOException("Invalid HTTP");
            String method = first[0], path = first[1], line; int header = 0;
            Map<String, String> headers = new HashMap<>();
            // Header names are lower-cased, and a repeated name keeps its last value. Lines
            // without a colon, or with the colon first, are skipped, and the 16384 limit counts
            // all header lines together.
            while (!(line = line(in)).isEmpty()) {
                header += line.length();
                if (header > 16384) throw new IOException("Header too long");
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).toLowerCase(Locale.US),
                        line.substring(colon + 1).trim());
            }
            // Browser requests carry an Origin header; only the desktop bridge is served.
            if (headers.containsKey("origin")) {
                reply(socket, 403, new JSONObject().put("error", "Use paired desktop bridge"));
                return;
            }
            // A non-numeric length makes parseInt throw, which ends as a 400 reply.
            int bytes = Integer.parseInt(headers.containsKey("content-length")
                    ? headers.get("content-length") : "0");
            // 12582912 bytes is 12 MiB, the ceiling for any request.
            if (bytes < 0 || bytes > 12582912) throw new IOException("Upload too large");
            // Pairing is the only route accepted without the bearer token.
            boolean pairing = path.equals("/pair") && method.equals("POST");
            // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
            // differing byte. A missing header compares against an empty array and fails. The
            // check runs before the body is read, so unauthenticated bodies are never buffered.
            if (!pairing && !MessageDigest.isEqual(("Bearer " + token).getBytes("UTF-8"),
                    headers.containsKey("authorization")
                    ? headers.get("authorization").getBytes("UTF-8") : new byte[0])) {
                reply(socket, 401, new JSONObject().put("error", "请先在电视上显示配对码"));
                return;
            }
            // Only uploads may use the full 12 MiB, and every other route is capped at 64 KiB.
            if (!path.equals("/upload") && bytes > 64 * 1024)
                throw new IOException("Request too large");
            byte[] body = new byte[bytes];
            // A single read may return fewer bytes than asked, so the loop continues until the
            // declared length is in hand.
            for (int sent = 0; sent < bytes;) {
                int part = in.read(body, sent, bytes - sent);
                if (part < 0) throw new IOException("Incomplete body");
                sent += part;
            }
            if (pairing) {
                // Synchronizing on the service serializes attempts from both pool threads.
                synchronized (this) {
                    long now = SystemClock.elapsedRealtime();
                    // Because of the && order, the body is parsed only when the timing and pin
                    // checks pass. A malformed body then throws before lastPair is updated.
                    boolean ok = now - lastPair > 1000 && now < pinUntil && pin.length() == 6
                            && pin.equals(new JSONObject(new String(body, "UTF-8")).optString("pin"));
                    // Every finished attempt, successful or not, resets the one-second window, so
                    // guesses sent faster than once a second are refused.
                    lastPair = now;
                    if (ok) {
                        // Clearing the pin makes it single-use; a second pairing needs a fresh
                        // newPin call.
                        pin = ""; pinUntil = 0;
                        reply(socket, 200, new JSONObject().put("token", token));
                    } else {
                        reply(socket, 403, new JSONObject().put("error", "配对码无效、已过期或尝试过快"));
                    }
                }
                return;
            }
            if (path.equals("/upload") && method.equals("POST")) {
                String kind = headers.get("x-kind"), name = headers.get("x-filename");
                if (!("photo".equals(kind) || "video".equals(kind))
                        || !Library.valid(name, kind))
                    throw new IOException("Invalid asset name");
                // Data goes to a ".pending" sibling first and is renamed only after checks pass.
                // The finally delete removes the temp file on failure and finds nothing after a
                // successful rename.
                File target = new File(Library.dir(this, "photo".equals(kind)
                        ? "photos" : "videos"), name), temp = new File(target + ".pending");
                try {
                    FileOutputStream output = new FileOutputStream(temp);
                    try { output.write(body); } finally { output.close(); }
                    if ("photo".equals(kind)) {
                        // inJustDecodeBounds reads only the dimensions without allocating pixels.
                        // An undecodable file leaves a non-positive width, and the long product
                        // avoids int overflow: 5000×5000 = 25,000,000 passes, 6000×5000 =
                        // 30,000,000 is rejected.
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(temp.toString(), bounds);
                        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                                || (long) bounds.outWidth * bounds.outHeight > 25000000L)
                            throw new IOException("Invalid photo");
                    }
                    if (!temp.renameTo(target)) throw new IOException("Save failed");
                } finally { temp.delete(); }
                String title = headers.get("x-title");
                if (title != null) {
                    // The title is URL-decoded, so "+" becomes a space, then cut to 80 characters
                    // and stored under "title_" plus the file name.
                    title = URLDecoder.decode(title, "UTF-8");
                    if (title.length() > 80) title = title.substring(0, 80);
                    Library.prefs(this).edit().putString("title_" + name, title).apply();
                }
                reply(socket, 200, new JSONObject().put("file", name));
                return;
            }
            // The remaining routes touch UI and player state, so they run on the main thread. The
            // pool thread waits on the latch, and one-element arrays carry the result or exception
            // out of the anonymous Runnable.
            String text = new String(body, "UTF-8");
            final JSONObject[] result = new JSONObject[1];
            final Exception[] failure = new Exception[1];
            final CountDownLatch done = new CountDownLatch(1);
            main.post(new Runnable() { public void run() {
                try {
                    if (path.equals("/state") && method.equals("GET"))
                        result[0] = state();
                    else if (path.equals("/library") && method.equals("GET"))
                        result[0] = catalog();
                    else if (path.equals("/album") && method.equals("POST")) {
                        Library.saveAlbum(ControlService.this, new JSONObject(text));
                        result[0] = catalog();
                    } else if (path.equals("/command") && method.equals("POST")) {
                        command(new JSONObject(text));
                        result[0] = state();
                    } else throw new IllegalArgumentException("Unknown operation");
                } catch (Exception ex) { failure[0] = ex; } finally { done.countDown(); }
            }});
            // On timeout the posted task is not removed, so it may still run later and its result
            // is dropped.
            if (!done.await(5, TimeUnit.SECONDS)) throw new IOException("TV response timed out");
            // Rethrowing sends the route's own message, such as a command's validation error, into
            // the 400 reply below.
            if (failure[0] != null) throw failure[0];
            reply(socket, 200, result[0]);
        } catch (Exception ex) {
            try {
                // Every failure becomes a 400 with the exception message. If writing that reply
                // also fails, the socket is just closed.
                reply(socket, 400, new JSONObject().put("error",
                        ex.getMessage() == null ? "Request failed" : ex.getMessage()));
            } catch (Exception ignored) { }
        } finally {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private void reply(Socket socket, int code, JSONObject body) throws IOException {
        // Content-Length uses the UTF-8 byte count, not the character count, so non-ASCII messages
        // are sized correctly. Connection: close matches the single request served per socket.
        byte[] data = body.toString().getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + code + " Result\r\nContent-Type: application/json; charset=utf-8\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\nContent-Length: "
                + data.length + "\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.flush();
    }

    /**
     * Several preference keys differ from the JSON names: index becomes photoIndex and slidePaused
     * becomes slideshowPaused. saveCombo stores this same shape, which applyCombo reads back, and
     * the sound fields appear only while the player is bound.
     */
    JSONObject state() throws Exception {
        JSONObject state = new JSONObject()
                .put("name", "拾光机").put("version", "0.4.0")
                .put("mode", Library.prefs(this).getString("mode", "wall"))
                .put("album", Library.prefs(this).getString("album", "demo"))
                .put("video", Library.prefs(this).getString("video", "builtin"))
                .put("dim", Library.prefs(this).getFloat("dim", 0f))
                .put("photoIndex", Library.prefs(this).getInt("index", 0))
                .put("slideshowPaused", Library.prefs(this).getBoolean("slidePaused", false));
        state.put("foreground", MainActivity.current != null && MainActivity.current.visible)
                .put("videoRendering", MainActivity.current != null && MainActivity.current.videoRendering);
        if (sound != null) {
            JSONArray levels = new JSONArray();
            for (int i = 0; i < 4; i++) levels.put(sound.level(i));
            JSONArray sources = new JSONArray();
            // Source slots hold numeric catalog indices, and IDS maps each to its string id for
            // the bridge.
            for (int i = 0; i < 4; i++) sources.put(SoundCatalog.IDS[sound.source(i)]);
            state.put("sources", sources)
                    .put("playing", sound.isPlaying()).put("levels", levels)
                    .put("master", sound.master()).put("timerSeconds", sound.timerSeconds())
                    .put("remaining", sound.remaining()).put("message", sound.message());
        }
        return state;
    }

    /**
     * Runs on the main thread from serve or applyCombo. Preference changes collect in one editor
     * that is applied only at the end, so a throw midway leaves the stored settings untouched.
     */
    void command(JSONObject body) throws Exception {
        if (sound == null) throw new IllegalStateException("播放器正在启动，请重试");
        String action = body.getString("action");
        boolean openMain = false;
        SharedPreferences.Editor edit = Library.prefs(this).edit();
        if (action.equals("play")) sound.play();
        else if (action.equals("pause")) sound.pause();
        else if (action.equals("timer")) sound.setTimer(body.getInt("seconds"));
        else if (action.equals("sources"))
            sound.setSources(SoundCatalog.parse(body.getJSONArray("sources")));
        else if (action.equals("save_combo")) {
            saveCombo(body.getString("name"));
        } else if (action.equals("apply_combo")) {
            applyCombo(body.getString("id"), body.optBoolean("play", true));
            // Returns before applying the editor because each nested command in applyCombo already
            // applied its own changes and refreshed the scene.
            return;
        } else if (action.equals("mix")) {
            JSONArray levels = body.getJSONArray("levels");
            if (levels.length() != 4)
                throw new IllegalArgumentException("需要四个音量");
            // All four levels are checked before anything changes, so one bad value leaves the
            // sources and levels as they were.
            for (int i = 0; i < 4; i++) {
                double level = levels.getDouble(i);
                // Comparisons with NaN are all false, so NaN would pass the range test without the
                // explicit check.
                if (level < 0 || level > 1 || Double.isNaN(level))
                    throw new IllegalArgumentException("音量范围 0–1");
            }
            int[] next = body.has("sources") ? SoundCatalog.parse(body.getJSONArray("sources")) : null;
            if (next != null) sound.setSources(next);
            for (int i = 0; i < 4; i++)
                sound.setLevel(i, (float) levels.getDouble(i));
        }
        else if (action.equals("volume")) {
            double v = body.getDouble("value");
            if (v < 0 || v > 1 || Double.isNaN(v)) throw new IllegalArgumentException("音量范围 0–1");
            sound.setMaster((float) v);
        } else if (action.equals("dim")) {
            double v = body.getDouble("value");
            if (v < 0 || v > 0.9 || Double.isNaN(v)) throw new IllegalArgumentException("暗度范围 0–0.9");
            edit.putFloat("dim", (float) v);
        } else if (action.equals("scene")) {
            String mode = body.getString("mode");
            if (!Arrays.asList("video", "wall", "slides", "black").contains(mode))
                throw new IllegalArgumentException("未知场景");
            edit.putString("mode", mode);
            // The album defaults to the current one and must match an id from Library.albums;
            // switching scene also resets the photo index to 0.
            String album = body.optString("album", Library.prefs(this).getString("album", "demo"));
            JSONArray albums = Library.albums(this); boolean found = false;
            for (int i = 0; i < albums.length(); i++)
                found |= album.equals(albums.getJSONObject(i).getString("id"));
            if (!found) throw new IllegalArgumentException("相册不存在");
            edit.putString("album", album).putInt("index", 0);
            String video = body.optString("video", "builtin");
            // Anything but "builtin" must pass the name check and exist as a file in the videos
            // directory.
            if (!video.equals("builtin") && (!Library.valid(video, "video")
                    || !new File(Library.dir(this, "videos"), video).isFile()))
                throw new IllegalArgumentException("视频不存在");
            edit.putString("video", video); openMain = true;
        } else if (action.equals("photo")) {
            int count = Library.photos(this).length();
            // An explicit index wins; otherwise the photo moves from the current index by delta,
            // which defaults to 1.
            int photo = body.optInt("index", Library.prefs(this).getInt("index", 0)
                    + body.optInt("delta", 1));
            // The double modulo wraps in both directions: with 5 photos, -1 becomes (−1 + 5) % 5 =
            // 4 and 7 becomes 2. With no photos the index is 0.
            edit.putInt("index", count == 0 ? 0 : (photo % count + count) % count);
            if (body.has("paused")) edit.putBoolean("slidePaused", body.getBoolean("paused"));
        } else if (action.equals("open")) openMain = true;
        else throw new IllegalArgumentException("不支持的操作");
        edit.apply();
        // Only the scene action passes true, which is the case where mode, album and video may
        // have changed.
        if (MainActivity.current != null) MainActivity.current.refreshScene(action.equals("scene"));
        // FLAG_ACTIVITY_NEW_TASK is required when a service context starts an activity, and
        // immersive is set only for scene changes.
        if (openMain) startActivity(new Intent(this, MainActivity.class)
                .putExtra("immersive", action.equals("scene"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    JSONObject catalog() throws Exception {
        return Library.catalog(this).put("sounds", SoundCatalog.json()).put("combos", combos());
    }

    /**
     * Three built-in combos with ids builtin_0 to builtin_2 come first, followed by the saved
     * combos from preferences. The built-ins share master 0.4, a 1800-second timer and the demo
     * album, and only the first sets dim 0.15.
     */
    JSONArray combos() throws Exception {
        JSONArray result = new JSONArray();
        String[] names = {"雨夜轻裹", "海风相册", "低沉夜幕"};
        String[] modes = {"video", "wall", "black"};
        String[][] mixes = {
            {"soft_rain", "pink", "sea", "fire"},
            {"sea", "brown", "pink", "fire"},
            {"brown", "pink", "soft_rain", "fire"}
        };
        double[][] levels = {
            {.65, .18, 0, 0}, {.55, .15, 0, 0}, {.55, .12, 0, 0}
        };
        for (int i = 0; i < names.length; i++) result.put(new JSONObject()
                .put("id", "builtin_" + i).put("name", names[i]).put("mode", modes[i])
                .put("album", "demo").put("video", "builtin")
                .put("sources", new JSONArray(Arrays.asList(mixes[i])))
                .put("levels", new JSONArray(levels[i])).put("master", .4)
                .put("dim", i == 0 ? .15 : 0.0).put("timerSeconds", 1800)
                .put("photoIndex", 0).put("slideshowPaused", false));
        JSONArray saved = new JSONArray(Library.prefs(this).getString("combos", "[]"));
        for (int i = 0; i < saved.length(); i++) result.put(saved.getJSONObject(i));
        return result;
    }

    /**
     * The name is trimmed first, so all-space names count as empty. A combo is a snapshot of
     * state() with a new random UUID id, and at most 100 may be saved.
     */
    void saveCombo(String name) throws Exception {
        name = name.trim();
        if (name.length() == 0 || name.length() > 60)
            throw new IllegalArgumentException("组合名称需要1至60字");
        JSONArray saved = new JSONArray(Library.prefs(this).getString("combos", "[]"));
        if (saved.length() >= 100) throw new IllegalArgumentException("最多保存100个组合");
        JSONObject combo = state().put("id", UUID.randomUUID().toString()).put("name", name);
        saved.put(combo);
        Library.prefs(this).edit().putString("combos", saved.toString()).apply();
    }

    void applyCombo(String id, boolean play) throws Exception {
        // The loop does not break, so if two combos share an id the last one wins.
        JSONArray combos = combos(); JSONObject found = null;
        for (int i = 0; i < combos.length(); i++)
            if (id.equals(combos.getJSONObject(i).getString("id"))) found = combos.getJSONObject(i);
        if (found == null) throw new IllegalArgumentException("组合不存在");
        // Parsing the sources first makes an invalid source list throw before the scene is
        // switched.
        SoundCatalog.parse(found.getJSONArray("sources"));
        // Steps run in order: scene, mix, master, timer, dim, photo, then play or pause. Each
        // nested command applies and refreshes on its own, so a missing key throws at that step
        // and the earlier steps stay in effect.
        command(new JSONObject().put("action", "scene").put("mode", found.getString("mode"))
                .put("album", found.getString("album")).put("video", found.getString("video")));
        command(new JSONObject().put("action", "mix").put("sources", found.getJSONArray("sources"))
                .put("levels", found.getJSONArray("levels")));
        sound.setMaster((float) found.getDouble("master"));
        sound.setTimer(found.getInt("timerSeconds"));
        command(new JSONObject().put("action", "dim").put("value", found.getDouble("dim")));
        command(new JSONObject().put("action", "photo").put("index", found.optInt("photoIndex", 0))
                .put("paused", found.optBoolean("slideshowPaused", false)));
        if (play) sound.play(); else sound.pause();
    }

    private final ServiceConnection binding = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Both callbacks run on the main thread, where command and state also read sound.
            sound = ((SoundService.LocalBinder) binder).get();
        }
        public void onServiceDisconnected(ComponentName name) { sound = null; }
    };

    @Override public void onDestroy() {
        // Setting closed before closing the server keeps the accept thread from logging the
        // expected exception.
        closed = true;
        live = null;
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        // shutdownNow interrupts the pool workers and drops queued connections that have not
        // started.
        pool.shutdownNow();
        unbindService(binding);
        stopForeground(true);
        super.onDestroy();
    }
}
