/*
 * Drives MainActivity and SoundService with remote key presses on the TvSystem harness, then
 * checks what a viewer would see, hear or find stored. The checks cover focus and labels, pixels
 * of the rendered screen, the shadow speaker's peak, audio focus, the foreground notification, the
 * wake lock, dialogs, and values in Library's preferences. Timed behaviour such as the sleep
 * timer, slideshow and PIN expiry is driven by tv.pass on the harness clock rather than real
 * waiting. Several checks read private fields by reflection, namely sceneTitle, video, player and
 * duck, so renaming those fields breaks these tests.
 */
package local.rainroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs on the TV, driven by the remote. */
public class TvTest extends RainroomCase {
    private SoundService sound() {
        return tv.sound.get();
    }

    /**
     * Reads the text of a view by id; 101–107 are the strip buttons.
     */
    private String text(int id) {
        return ((TextView) tv.activity().findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() {
        return (AlertDialog) tv.dialog();
    }

    /**
     * Presses play only if the sound is stopped, so it never pauses by mistake. It then waits in
     * real time, up to three seconds, for the speaker shadow to record a non-zero peak. It does
     * not fail on timeout; callers assert afterwards.
     */
    private void playUntilHeard() throws InterruptedException {
        if (!sound().isPlaying()) press(1);
        for (long until = System.currentTimeMillis() + 3000; ShadowSpeaker.peak() == 0 && System.currentTimeMillis() < until; ) {
            Thread.sleep(20);
        }
    }

    // Job 1, with the packaged resources: the control screen over the demo wall, and the port answers.
    @Test public void startShowsControlsOverDemoWallAndServesState() throws Exception {
        MainActivity activity = tv.activity();
        // Rows 201–205 are the mixer rows, and all of them must be on screen at launch.
        for (int row = 201; row <= 205; row++) assertTrue(activity.findViewById(row).isShown());
        String[] names = {"▶ 播放声音", "场景 / 相册", "场景组合", "睡眠定时", "沉浸画面", "电脑配对", "素材鸣谢"};
        for (int i = 0; i < 7; i++) assertEquals(names[i], text(101 + i));
        // Focus starts on the play button.
        assertTrue(activity.findViewById(101).isFocused());
        JSONArray photos = Library.photos(activity);
        assertEquals(3, photos.length());
        // Each of the three demo photos must decode at width 960, and a RecordedMixer must build
        // from the packaged clips without throwing.
        for (int i = 0; i < 3; i++) assertNotNull(Library.bitmap(activity, photos.getJSONObject(i).getString("id"), 960));
        new RecordedMixer(activity);
        // The first card of the wall shows photo_sea, a solid blue.
        int pixel = tv.screen.getPixel(168, 356);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 150 && Color.red(pixel) < 90);
        Reply state = call("GET", "/state", "");
        assertEquals(200, state.code);
        assertEquals("wall", state.json.getString("mode"));
        // /state also reports that the activity is in the foreground.
        assertTrue(state.json.getBoolean("foreground"));
    }

    // Job 2: play takes focus, posts the notification, holds the wake lock and is heard; again pauses.
    @Test public void playButtonPlaysAudibleSoundAndPauses() throws Exception {
        playUntilHeard();
        assertTrue(sound().isPlaying());
        // The play button's label flips to the pause form.
        assertEquals("Ⅱ 暂停声音", text(101));
        AudioManager audio = (AudioManager) tv.app.getSystemService(Context.AUDIO_SERVICE);
        // The audio focus listener is the service itself, so focus changes reach it directly.
        assertEquals(sound(), shadowOf(audio).getLastAudioFocusRequest().listener);
        assertEquals(41, shadowOf(sound()).getLastForegroundNotificationId());
        // The latest wake lock is held while playing and released on pause.
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        // A peak above 1000 means real audio reached the speaker, not just a playing flag.
        assertTrue(ShadowSpeaker.peak() > 1000);
        press(1);
        assertFalse(sound().isPlaying());
        assertFalse(wake.isHeld());
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(sound()).isForegroundStopped());
        assertEquals("已暂停。", sound().message());
    }

    // Job 3: a voice row's level, its source dialog, and the master row's mute.
    @Test public void mixerRowsChangeLevelSourceAndMuteMaster() {
        // Down focuses voice row 0, and right raises its level from 0.8 to 0.85. Any manual change
        // relabels the preset as 自选混音.
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0.85f, sound().level(0), 1e-6);
        assertEquals("自选混音", sound().preset());
        // Centre opens the source dialog, and two downs and centre choose source 1 for voice 0.
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, sound().source(0));
        // After two more centre presses voice 0 is at level 0, still on source 1.
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0f, sound().level(0), 0);
        assertEquals(1, sound().source(0));
        // Two ups reach row 205, the master row, where centre toggles mute: 0, then back to 0.45.
        keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(tv.activity().findViewById(205).isFocused());
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0f, sound().master(), 0);
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0.45f, sound().master(), 1e-6);
    }

    // Job 4: choosing the demo album's slideshow stores it and goes immersive.
    @Test public void scenePickerStoresSlideshowAndGoesImmersive() {
        // Button 2 opens the scene picker; down and centre choose its second item, the demo
        // slideshow.
        press(2);
        assertEquals("进入一个空间", shadowOf(dialog()).getTitle());
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("slides", Library.prefs(tv.app).getString("mode", ""));
        assertEquals("demo", Library.prefs(tv.app).getString("album", ""));
        // Choosing a scene hides the controls and sets the title overlay read by reflection.
        assertEquals(View.GONE, controls().getVisibility());
        assertEquals("相册轮播  ·  AI生成示例相册", ReflectionHelpers.<TextView>getField(tv.activity(), "sceneTitle").getText());
    }

    // Job 5: a built-in combo applies scene, mix, master, timer and dim and plays; saving adds one.
    @Test public void combosApplyEverythingAndSaveUnderAName() throws Exception {
        press(3);
        // The first combo is chosen; the frame lets the main thread run the work the click posted.
        shadowOf(dialog()).clickOnItem(0);
        frame();
        assertEquals("video", Library.prefs(tv.app).getString("mode", ""));
        assertEquals(0.15f, Library.prefs(tv.app).getFloat("dim", 0), 1e-6);
        // The combo sets sources 6, 4, 1, 3, voice 0 at 0.65, master 0.4, a 1800 s timer and dim
        // 0.15, and starts playing.
        int[] sources = {6, 4, 1, 3};
        for (int i = 0; i < 4; i++) assertEquals(sources[i], sound().source(i));
        assertEquals(0.65f, sound().level(0), 1e-6);
        assertEquals(0.4f, sound().master(), 1e-6);
        assertEquals(1800, sound().timerSeconds());
        assertTrue(sound().isPlaying());
        keys(KeyEvent.KEYCODE_BACK);
        // The last dialog item is save. 晚间 is stored, while a name of only spaces is refused with
        // the toast checked below.
        for (String name : new String[]{"晚间", "   "}) {
            press(3);
            shadowOf(dialog()).clickOnItem(shadowOf(dialog()).getItems().length - 1);
            frame();
            assertEquals("保存场景组合", shadowOf(dialog()).getTitle());
            ((EditText) shadowOf(dialog()).getView()).setText(name);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            frame();
        }
        assertEquals("组合名称需要1至60字", ShadowToast.getTextOfLatestToast());
        JSONArray combos = call("GET", "/library", "").json.getJSONArray("combos");
        // Three built-in combos plus the one saved; it keeps the video scene active when saved.
        assertEquals(4, combos.length());
        assertEquals("晚间", combos.getJSONObject(3).getString("name"));
        assertEquals("video", combos.getJSONObject(3).getString("mode"));
    }

    // Job 6: the 10 s preview stops the sound when the clock passes it, with its goodnight message.
    @Test public void sleepTimerStopsSoundWithGoodnight() throws Exception {
        playUntilHeard();
        press(4);
        // Item 5 is the ten-second preview, and remaining starts at 10.
        shadowOf(dialog()).clickOnItem(5);
        frame();
        assertEquals("10秒试听", text(104));
        assertEquals(10, sound().remaining());
        // At 9 s it still plays; by 10.5 s the timer has stopped it and set the goodnight message.
        tv.pass(9000);
        assertTrue(sound().isPlaying());
        tv.pass(1500);
        assertFalse(sound().isPlaying());
        assertEquals("已按定时停止。晚安。", sound().message());
    }

    // Job 7: immersive keys step photos, switch wall and slides, pause, and back restores the controls.
    @Test public void immersiveKeysStepSwitchPauseAndReturn() {
        // Button 5 goes immersive on the wall and hides the controls.
        press(5);
        assertEquals(View.GONE, controls().getVisibility());
        // Over three photos from index 0: right to 1, 2, then 0 by wrapping, and left back to 2.
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, Library.prefs(tv.app).getInt("index", -1));
        // Centre switches wall to slides, and menu pauses the slideshow.
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("slides", Library.prefs(tv.app).getString("mode", ""));
        keys(KeyEvent.KEYCODE_MENU);
        assertTrue(Library.prefs(tv.app).getBoolean("slidePaused", false));
        // Back restores the controls and returns focus to button 105, the one that went immersive.
        keys(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, controls().getVisibility());
        assertTrue(tv.activity().findViewById(105).isFocused());
    }

    // Job 8: the slideshow advances after 12 s, and stays while paused.
    @Test public void slideshowAdvancesEveryTwelveSecondsUnlessPaused() {
        press(2);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // At 11 s the slideshow still shows photo 0, and by 12.5 s it shows photo 1.
        tv.pass(11000);
        assertEquals(0, Library.prefs(tv.app).getInt("index", -1));
        tv.pass(1500);
        assertEquals(1, Library.prefs(tv.app).getInt("index", -1));
        // Menu pauses, and 26 s more leave the index at 1.
        keys(KeyEvent.KEYCODE_MENU);
        tv.pass(13000);
        tv.pass(13000);
        assertEquals(1, Library.prefs(tv.app).getInt("index", -1));
    }

    // Job 8: once a tall photo has faded in over a wide one, the wide one no longer shows beside it.
    @Test public void slideshowFadeLeavesNothingOfThePreviousPhoto() throws Exception {
        // A wide red 400×100 photo and a tall blue 100×400 one, saved as 0.png and 1.png.
        int[][] shapes = {{400, 100, Color.RED}, {100, 400, Color.BLUE}};
        for (int i = 0; i < 2; i++) {
            Bitmap photo = Bitmap.createBitmap(shapes[i][0], shapes[i][1], Bitmap.Config.ARGB_8888);
            photo.eraseColor(shapes[i][2]);
            try (FileOutputStream out = new FileOutputStream(new File(Library.dir(tv.app, "photos"), i + ".png"))) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Library.saveAlbum(tv.app, new JSONObject("{\"id\":\"mine\",\"name\":\"形状\",\"photos\":[{\"id\":\"0.png\"},{\"id\":\"1.png\"}]}"));
        press(2);
        // Three downs pick the new album's slideshow in the scene picker.
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // 12.5 s starts the step to the tall photo; the frame and 1.3 s more let its fade finish.
        tv.pass(12500);
        frame();
        tv.pass(1300);
        assertEquals(1, Library.prefs(tv.app).getInt("index", -1));
        // Left of the tall photo, where the wide one stood: the frame's paper colour.
        int pixel = tv.screen.getPixel(300, 355);
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200);
    }

    // Job 9: the video scene plays the built-in clip, and /state reports it rendering.
    @Test public void videoScenePlaysBuiltInClip() throws Exception {
        press(2);
        // Two downs pick the video scene; 100 ms lets the player start.
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        tv.pass(100);
        // The player is reached by reflection through the activity's video field.
        Object window = ReflectionHelpers.getField(tv.activity(), "video");
        MediaPlayer player = ReflectionHelpers.getField(window, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        // /state reports the video as rendering.
        assertTrue(call("GET", "/state", "").json.getBoolean("videoRendering"));
    }

    // Job 10: the PIN is six digits, and it is no longer accepted after five minutes.
    @Test public void pairingShowsPinThatExpiresAfterFiveMinutes() throws Exception {
        press(6);
        // The PIN stands on its own line of the dialog message as six digits, and it must equal
        // ControlService.pin.
        Matcher pin = Pattern.compile("\\n(\\d{6})\\n").matcher(shadowOf(dialog()).getMessage());
        assertTrue(pin.find());
        assertEquals(ControlService.pin, pin.group(1));
        // 300001 ms is one millisecond past five minutes, so the same PIN now gets 403.
        tv.pass(300_001);
        assertEquals(403, http("POST", "/pair", "", ("{\"pin\":\"" + pin.group(1) + "\"}").getBytes()).code);
    }

    // Job 11: the credits name the sound sources.
    @Test public void creditsShowSoundSources() {
        // Button 7 opens the credits dialog.
        press(7);
        assertEquals("声音来源与制作", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("窗边雨声：Rain on Windows"));
    }

    // Job 12: the notification's pause action, and the audio focus changes.
    @Test public void notificationAndAudioFocusPauseOrDuck() throws Exception {
        playUntilHeard();
        Notification note = shadowOf(sound()).getLastForegroundNotification();
        // Firing the notification's first action pauses; the frame lets that posted work run.
        note.actions[0].actionIntent.send();
        frame();
        assertFalse(sound().isPlaying());
        // Play again so there is sound for the focus changes to act on.
        press(1);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) tv.app
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking sets the service's duck factor to 0.2, and regaining focus restores it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, ReflectionHelpers.<Float>getField(sound(), "duck"), 1e-6);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, ReflectionHelpers.<Float>getField(sound(), "duck"), 0);
        // A full focus loss pauses and sets the other-app message.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(sound().isPlaying());
        assertEquals("另一个应用正在使用声音，已暂停。", sound().message());
    }
}
