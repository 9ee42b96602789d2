/*
 * Stand-in for the TV's system (the device's part, not the app's code): what Android's activity
 * manager, input, compositor and video decoder do for the app, done under Robolectric. It creates
 * the services and hands each its binder and started intents, launches MainActivity, delivers
 * remote keys to the window in front, creates the video surface once it shows, draws the display
 * and lets time pass.
 * The start (RainroomHost) and the tests both run the app through it.
 */
package local.rainroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewRootImpl;

final class TvSystem {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<SoundService> sound;
    final ActivityController<MainActivity> main;
    ServiceController<ControlService> control;
    private final Set<SurfaceView> surfaces = new HashSet<>();
    private View focused;
    /** The display: what the TV shows, redrawn after each step of time. */
    final Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
    private int startId;
    static final long FRAME = 20;

    TvSystem() {
        ShadowSpeaker.reset();
        // The display's frames come as its clock passes, rather than each frame moving the clock on.
        ShadowChoreographer.setPaused(true);
        // The decoder plays any clip: prepared at once, its first frame shown a moment after it starts,
        // and a day long, as looping makes it (Robolectric's own looping piles up its restarts).
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(86_400_000, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        // SoundService is created when first bound, and each bind is handed its LocalBinder.
        sound = Robolectric.buildService(SoundService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundService.class), sound.get().onBind(null));
        // A TV has no touch screen: its windows start out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(app, MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        pass(FRAME);
    }

    MainActivity activity() {
        return main.get();
    }

    /** The dialog in front, or null when the activity is. */
    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    Window front() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow() : activity().getWindow();
    }

    /** Lets the given time pass on the TV's clock, running what falls due on the main thread. */
    void pass(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
        draw();
    }

    private void settle() {
        do shadowOf(Looper.getMainLooper()).idle(); while (deliver() | composite() | focus());
    }

    /** The display refresh: the activity's window, and the dialog in front over a dimmed screen. */
    private void draw() {
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        activity().getWindow().getDecorView().draw(canvas);
        Dialog dialog = dialog();
        if (dialog == null) return;
        View window = dialog.getWindow().getDecorView();
        canvas.drawColor(0x99000000);
        canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
    }

    /** A remote key: down and up through the front window's input queue, a frame apart, as the TV's input does. */
    void key(int code) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0);
            front().getDecorView().getViewRootImpl().dispatchInputEvent(event);
            pass(FRAME);
        }
    }

    /** Destroys the activity and the services, as when the app is closed; the port closes. */
    void quit() {
        main.pause().stop().destroy();
        if (control != null) control.destroy();
        sound.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Started services and activities reach the running components, as the activity manager does. */
    private boolean deliver() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            String target = intent.getComponent().getClassName();
            if (target.equals(SoundService.class.getName())) {
                sound.withIntent(intent).startCommand(0, ++startId);
            } else if (target.equals(ControlService.class.getName())) {
                if (control == null) control = Robolectric.buildService(ControlService.class, intent).create();
                control.withIntent(intent).startCommand(0, ++startId);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; any = true) {
            // MainActivity is singleTask: the running one gets the intent.
            if (intent.getComponent().getClassName().equals(MainActivity.class.getName())) main.newIntent(intent);
        }
        return any;
    }

    /** The window manager gives input focus to the window in front: a dialog while it shows. */
    private boolean focus() {
        View front = front().getDecorView();
        if (front == focused || front.getViewRootImpl() == null) return false;
        if (focused != null && focused.getViewRootImpl() != null) windowFocus(focused, false);
        windowFocus(front, true);
        focused = front;
        return true;
    }

    private static void windowFocus(View decor, boolean focus) {
        ((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(focus);
    }

    /** The compositor gives a SurfaceView its surface while it shows, and takes it back when hidden. */
    private boolean composite() {
        Set<SurfaceView> shown = new HashSet<>();
        find(activity().getWindow().getDecorView(), shown);
        boolean any = false;
        for (SurfaceView view : shown) {
            if (!surfaces.add(view)) continue;
            for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) callback.surfaceCreated(holder(view));
            any = true;
        }
        for (SurfaceView view : new HashSet<>(surfaces)) {
            if (shown.contains(view)) continue;
            surfaces.remove(view);
            for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) callback.surfaceDestroyed(holder(view));
            any = true;
        }
        return any;
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView view) {
        return ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
    }

    private static void find(View view, Set<SurfaceView> shown) {
        if (view instanceof SurfaceView && view.isShown()) shown.add((SurfaceView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), shown);
        }
    }
}
