package local.rainroom;

import static java.nio.charset.StandardCharsets.UTF_8;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app through the start's TV wiring; each test ends with the app closed and port 8766 free. */
@RunWith(RobolectricTestRunner.class)
public abstract class RainroomCase {
    TvSystem tv;
    final ExecutorService desktop = Executors.newSingleThreadExecutor();

    @Before public void launch() {
        tv = new TvSystem();
    }

    @After public void close() {
        tv.quit();
        desktop.shutdownNow();
    }

    /** Focuses button 1–7 of the strip and presses confirm on the remote. */
    void press(int button) {
        View view = tv.activity().findViewById(100 + button);
        view.requestFocus();
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The control layer: the mixer panel and the button strip. */
    View controls() {
        return (View) tv.activity().findViewById(101).getParent();
    }

    void frame() {
        tv.pass(TvSystem.FRAME);
    }

    void keys(int... codes) {
        for (int code : codes) tv.key(code);
    }

    String token() {
        return tv.app.getSharedPreferences("control", Context.MODE_PRIVATE).getString("token", "");
    }

    /** One request to 127.0.0.1:8766 as the desktop bridge sends it; the TV runs while it waits. */
    Reply http(String method, String path, String headers, byte[] body) throws Exception {
        Future<String> answer = desktop.submit(() -> {
            for (long until = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
                try (Socket socket = new Socket("127.0.0.1", 8766)) {
                    OutputStream out = socket.getOutputStream();
                    out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
                            + "Content-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8));
                    out.write(body);
                    return new String(socket.getInputStream().readAllBytes(), UTF_8);
                } catch (ConnectException notYet) {
                    if (System.currentTimeMillis() > until) throw notYet;
                }
            }
        });
        // Frames pass while it waits: a pending layout holds the main thread's other work until one comes.
        while (!answer.isDone()) {
            frame();
            Thread.sleep(2);
        }
        String raw = answer.get();
        return new Reply(Integer.parseInt(raw.substring(9, 12)), new JSONObject(raw.substring(raw.indexOf("\r\n\r\n") + 4)));
    }

    /** An authorised JSON request. */
    Reply call(String method, String path, String json) throws Exception {
        return http(method, path, "Authorization: Bearer " + token() + "\r\n", json.getBytes(UTF_8));
    }

    JSONObject command(String json) throws Exception {
        Reply reply = call("POST", "/command", json);
        if (reply.code != 200) throw new AssertionError(reply.code + " " + reply.json);
        return reply.json;
    }

    static final class Reply {
        final int code;
        final JSONObject json;

        Reply(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }
    }
}
