/*
 * The start: a stand-in for the TV itself (the device's part, not the app's code). It runs the
 * real app under Robolectric on a 1280x720 television display, in step with real time, with the
 * remote control on standard input, one word a line: up, down, left, right, center, back, menu,
 * "text WORDS" (the keyboard, into the focused field), quit. After each line it writes the whole
 * screen to target/screen.png and prints what is on it. Run it with:
 *     mvn -q test-compile exec:exec@start
 */
package local.rainroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RainroomHost {
    private static final Map<String, Integer> KEYS = Map.of(
            "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN,
            "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "center", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK,
            "menu", KeyEvent.KEYCODE_MENU);
    private int toasts;

    @Test
    public void start() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread remote = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "Remote");
        remote.setDaemon(true);
        remote.start();
        TvSystem tv = new TvSystem();
        System.out.println("拾光机 is on; port 8766 is listening. Keys: " + KEYS.keySet() + ", text WORDS, quit");
        show(tv);
        long clock = System.nanoTime();
        for (;;) {
            // Time on the emulated TV moves only in this loop, in whole-millisecond steps each
            // time a line arrives or the 30 ms poll runs out, unlike a device whose main looper
            // runs on its own; carrying the leftover nanoseconds in clock keeps those steps in
            // line with real time.
            String line = lines.poll(30, TimeUnit.MILLISECONDS);
            long passed = (System.nanoTime() - clock) / 1_000_000;
            clock += passed * 1_000_000;
            tv.pass(passed);
            if (line == null || line.isEmpty()) continue;
            if (line.equals("quit")) break;
            if (KEYS.containsKey(line)) {
                tv.key(KEYS.get(line));
            } else if (line.startsWith("text ")) {
                View focused = tv.front().getDecorView().findFocus();
                // The words replace the whole field at once, unlike a keyboard on a device, which
                // commits characters at the cursor; no key events reach the app for them.
                if (focused instanceof EditText) ((EditText) focused).setText(line.substring(5));
                else System.out.println("no text field has focus");
            } else {
                System.out.println("unknown: " + line);
            }
            show(tv);
        }
        tv.quit();
        System.out.println("拾光机 is off.");
    }

    /** Writes the display to target/screen.png and prints a summary of what it shows. */
    private void show(TvSystem tv) throws Exception {
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            tv.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder("---- screen (target/screen.png)\n");
        text.append("scene: ").append(label(tv, "sceneTitle")).append("\nstate: ").append(label(tv, "state"))
                .append("\nfocus: ").append(describe(tv.front().getDecorView().findFocus()));
        Dialog dialog = tv.dialog();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            text.append("\ndialog: ").append(alert.getTitle());
            if (alert.getMessage() != null && alert.getMessage().length() > 0) text.append("\n  ").append(alert.getMessage().toString().replace("\n", "\n  "));
            ListView list = ((AlertDialog) dialog).getListView();
            for (int i = 0; list != null && i < list.getCount(); i++) {
                text.append(i == list.getSelectedItemPosition() ? "\n  > " : "\n    ").append(list.getItemAtPosition(i));
            }
        }
        SoundService sound = tv.sound.get();
        text.append("\nsound: ").append(sound.isPlaying() ? "playing" : "not playing")
                .append(", peak ").append(ShadowSpeaker.peak()).append(" in the last second; levels");
        for (int i = 0; i < 4; i++) {
            text.append(' ').append(SoundCatalog.IDS[sound.source(i)]).append(' ').append(Math.round(sound.level(i) * 100)).append('%');
        }
        text.append(", master ").append(Math.round(sound.master() * 100)).append('%');
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            text.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        }
        System.out.println(text);
    }

    private static CharSequence label(TvSystem tv, String name) {
        return ReflectionHelpers.<TextView>getField(tv.activity(), name).getText();
    }

    private static String describe(View view) {
        if (view == null) return "nothing";
        if (view instanceof AbsListView) return "list item " + ((AbsListView) view).getSelectedItemPosition();
        if (view instanceof TextView) return "\"" + ((TextView) view).getText() + "\"";
        if (view.getContentDescription() != null) return view.getContentDescription().toString();
        return view.getClass().getSimpleName();
    }
}
