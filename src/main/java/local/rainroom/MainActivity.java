/*
 * Builds a full-screen TV room in code and keeps it in step with the sound service and the stored
 * scene settings. The views stack a video layer, a photo layer, a black dimming layer and a
 * control layer, all placed on a 1280-unit grid scaled to the screen width. The sound itself lives
 * in a bound SoundService. The scene choice (mode, album, video, photo index) lives in the
 * preferences from Library.prefs, and refreshScene makes the views match them. While the activity
 * is visible, a 500 ms ticker re-runs that refresh, so preference changes made elsewhere show up
 * on screen. Buttons and mixer rows are chained for D-pad focus; immersive mode hides the controls
 * and turns the arrow keys into photo navigation.
 */
package local.rainroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Set in onCreate and onResume. onDestroy clears it only when it still points at this
     * instance, so a newer activity's reference is not wiped.
     */
    static MainActivity current;
    /**
     * Pixels per design unit, taken from the width alone: a 1920-pixel-wide screen gives 1.5.
     */
    private float scale;
    private FrameLayout root, controls;
    private VideoWindow video;
    private PhotoWall wall;
    private View dark;
    private TextView brand, sceneTitle, state, hint, play, timer;
    /**
     * Action buttons get ids 101 to 107 and mixer rows ids 201 to 205; the focus wiring below
     * depends on these ids.
     */
    private final TextView[] buttons = new TextView[7];
    private final MixerRow[] rows = new MixerRow[5];
    private SoundService sound;
    /**
     * bound keeps bindService's result so that onDestroy unbinds only after a successful bind.
     * immersive is true while the controls are hidden.
     */
    private boolean bound, immersive;
    private final Handler handler = new Handler();

    private int color(String value) {
        return Color.parseColor(value);
    }

    /**
     * Converts design units to whole pixels, rounding. With scale 1.5, px(12) is 18.
     */
    private int px(float dp) {
        return Math.round(dp * scale);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        current = this;
        // Vertical positions use this same width-based factor, so the 1280x720 layout keeps its
        // shape only on screens of that aspect.
        scale = getResources().getDisplayMetrics().widthPixels / 1280f;
        root = new FrameLayout(this);
        root.setBackgroundColor(color("#231F1C"));
        // Children added later draw on top, so the order here is video, photos, dark overlay, then
        // controls; the overlay's alpha is set in refreshScene.
        video = new VideoWindow(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        wall = new PhotoWall(this);
        root.addView(wall, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dark = new View(this);
        dark.setBackgroundColor(Color.BLACK);
        root.addView(dark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        controls = new FrameLayout(this);
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        brand = label("拾光机", 34, color("#FFF5E6"), 48, 28, 360, 50);
        sceneTitle = label("照片墙", 17, color("#D4C3AB"), 50, 84, 700, 38);
        FrameLayout panel = new FrameLayout(this);
        // Mixer panel on the right side of the screen; the wall layout keeps its cards to the left
        // of it while controls are shown.
        panel.setBackground(background("#EC282622", "#706453", 1));
        place(controls, panel, 900, 38, 330, 505);
        place(panel, text("声音调配", 23, color("#F3E5CF")), 20, 14, 290, 42);
        place(panel, text("↑↓ 选声部  ·  ←→ 调节  ·  确认换音源", 12, color("#C1B39E")), 20, 61, 290, 24);
        String[] names = {"窗边雨声", "海浪", "夜间虫鸣", "壁炉", "总音量"};
        for (int i = 0; i < 5; i++) {
            // Rows 0 to 3 are sound channels and row 4 is master volume. They are spaced 75 units
            // apart and get ids 201 to 205.
            rows[i] = new MixerRow(this, i, names[i]);
            rows[i].setId(201 + i);
            place(panel, rows[i], 14, 100 + i * 75, 302, 66);
        }
        state = label("正在准备声音…", 16, color("#F2E5CE"), 50, 565, 1130, 36);
        String[] actions = {"播放声音", "场景 / 相册", "场景组合", "睡眠定时", "沉浸画面", "电脑配对", "素材鸣谢"};
        for (int i = 0; i < actions.length; i++) {
            // Copied into a final local so that each click listener keeps its own action index.
            final int action = i;
            TextView button = text(actions[i], 16, color("#F4E9D7"));
            button.setGravity(Gravity.CENTER);
            button.setFocusable(true);
            button.setClickable(true);
            button.setId(101 + i);
            button.setBackground(background("#F0292925", "#766B5C", 1));
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    // Focused buttons get a warmer fill and a thicker, lighter border; unfocused
                    // ones return to the panel style.
                    view.setBackground(background(focused ? "#725C41" : "#F0292925", focused ? "#F3D5A5" : "#766B5C", focused ? 2 : 1));
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Play only toggles once the service is connected. Every click then calls
                    // refresh so the labels show the new state at once.
                    if (action == 0 && sound != null) sound.toggle();
                    if (action == 1) scenes();
                    if (action == 2) presets();
                    if (action == 3) timers();
                    if (action == 4) showScene(true);
                    if (action == 5) pair();
                    if (action == 6) credits();
                    refresh();
                }
            });
            // Left and right wrap around the row of seven. For i = 0, (0 + 6) % 7 = 6 gives id
            // 107; for i = 6, 7 % 7 = 0 gives id 101.
            button.setNextFocusLeftId(101 + ((i + actions.length - 1) % actions.length));
            button.setNextFocusRightId(101 + ((i + 1) % actions.length));
            // Up from any button lands on the master row (205), and down lands on the first
            // channel row (201).
            button.setNextFocusUpId(205);
            button.setNextFocusDownId(201);
            place(controls, button, 48 + i * 170, 620, 159, 52);
            buttons[i] = button;
        }
        // Aliases for the two buttons whose text refreshScene rewrites.
        play = buttons[0];
        timer = buttons[3];
        // Focus between the buttons and the rows loops: up from the first row and down from the
        // master row both go to button 101.
        rows[0].setNextFocusUpId(101);
        rows[4].setNextFocusDownId(101);
        // Row i moves up to id 200 + i, which is the row above it, since row i - 1 has id 201 + (i
        // - 1).
        for (int i = 1; i < rows.length; i++) rows[i].setNextFocusUpId(200 + i);
        // Row i moves down to id 202 + i, the row below it; rows 0 to 3 are covered, and row 4 was
        // handled above.
        for (int i = 0; i < 4; i++) rows[i].setNextFocusDownId(202 + i);
        hint = text("自然录音与频谱噪声 · 画面和声音可保存为组合", 12, color("#B4A38B"));
        hint.setGravity(Gravity.CENTER);
        // Added to root rather than controls, so the hint stays visible in immersive mode, where
        // showScene swaps its text.
        place(root, hint, 48, 688, 1180, 24);

        // The control service is started on its own. The sound service is bound with
        // BIND_AUTO_CREATE, and sound stays null until onServiceConnected runs, so refreshScene
        // skips the sound labels until then.
        startService(new Intent(this, ControlService.class));
        bound = bindService(new Intent(this, SoundService.class), connection, BIND_AUTO_CREATE);
        buttons[0].requestFocus();
        refreshScene(true);
        // A launch intent with the immersive extra set opens straight into the full-screen scene.
        if (getIntent().getBooleanExtra("immersive", false)) showScene(true);
    }

    /**
     * Builds a rounded, outlined background. Eight-digit colours are read as alpha first, so
     * "#EC282622" is mostly opaque.
     */
    private GradientDrawable background(String fill, String border, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(fill));
        drawable.setCornerRadius(px(12));
        drawable.setStroke(px(width), color(border));
        return drawable;
    }

    private TextView text(String value, int size, int fill) {
        TextView view = new TextView(this);
        view.setText(value);
        // The text size is set in scaled pixels, so text grows with the screen width just as the
        // layout does.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        view.setTextColor(fill);
        return view;
    }

    /**
     * Labels always go into controls, so showScene hides them along with the buttons.
     */
    private TextView label(String value, int size, int fill, int x, int y, int width, int height) {
        TextView view = text(value, size, fill);
        place(controls, view, x, y, width, height);
        return view;
    }

    /**
     * Absolute placement inside a FrameLayout: the margins carry the design-unit position,
     * converted to pixels.
     */
    private void place(FrameLayout parent, View child, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(width), px(height));
        params.leftMargin = px(x);
        params.topMargin = px(y);
        parent.addView(child, params);
    }

    /**
     * Every path that uses sound checks it for null first, because it is null both before
     * connection and after a disconnect.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sound = ((SoundService.LocalBinder) service).get();
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sound = null;
        }
    };

    /**
     * Reposts itself every 500 ms only while visible. onPause sets visible to false and removes
     * the pending post; onResume posts it again.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                refresh();
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * The mode last applied to the views. It starts empty so that the first refreshScene always
     * counts as a change.
     */
    private String mode = "";

    /**
     * Reads the mode (default "wall"). On a change, or when forced, it releases any video player,
     * switches which layer shows, reloads the photos and restarts video only in "video" mode.
     * Every call then redoes the dimming, colours, titles and sound labels. The ticker calls it
     * unforced every 500 ms, so the costly reload happens only when the mode really changes.
     */
    void refreshScene(boolean force) {
        String next = Library.prefs(this).getString("mode", "wall");
        boolean changed = !next.equals(mode);
        mode = next;
        if (changed || force) {
            // Releasing first means that leaving video mode stops playback. resumeVideo builds a
            // new player only when the mode is video, the surface exists and the activity is
            // visible.
            video.pauseVideo();
            video.setVisibility(mode.equals("video") ? View.VISIBLE : View.GONE);
            wall.setVisibility(mode.equals("wall") || mode.equals("slides") ? View.VISIBLE : View.GONE);
            wall.reload();
            if (mode.equals("video")) video.resumeVideo();
        }
        // Black mode covers everything with an opaque overlay. Other modes use the stored "dim"
        // value, 0 by default, which leaves the overlay clear.
        dark.setAlpha(mode.equals("black") ? 1f : Library.prefs(this).getFloat("dim", 0f));
        // Wall and slides paint a pale paper background, so the overlay text switches to dark
        // tones to stay readable.
        boolean light = mode.equals("wall") || mode.equals("slides");
        brand.setTextColor(color(light ? "#42392E" : "#FFF5E6"));
        sceneTitle.setTextColor(color(light ? "#62533F" : "#D4C3AB"));
        state.setTextColor(color(light ? "#534633" : "#F2E5CE"));
        hint.setTextColor(color(light ? "#69573F" : "#B4A38B"));
        String scene = mode.equals("video") ? "雨夜窗边 / 视频场景"
                : mode.equals("black") ? "黑屏听声音"
                : mode.equals("slides") ? "相册轮播" : "拍立得照片墙";
        // An album id of "demo" marks the sample album; any other id is shown as the user's own
        // album.
        sceneTitle.setText(scene + "  ·  " + (Library.prefs(this).getString("album", "demo").equals("demo") ? "AI生成示例相册" : "我的相册"));
        if (sound != null) {
            play.setText(sound.isPlaying() ? "Ⅱ 暂停声音" : "▶ 播放声音");
            long remain = sound.remaining();
            // The countdown is added only while playing with a timer set. remain is split into
            // minutes and seconds, so 125 gives "02:05".
            state.setText(sound.message() + (sound.isPlaying() && sound.timerSeconds() > 0
                    ? String.format(Locale.US, "   %02d:%02d 后停止", remain / 60, remain % 60) : ""));
            // A timer of 0 shows the default label and 10 shows the preview label. Anything else
            // is shown in whole minutes, so 1800 gives 30.
            timer.setText(sound.timerSeconds() == 0 ? "睡眠定时" : sound.timerSeconds() == 10 ? "10秒试听" : (sound.timerSeconds() / 60) + "分钟后停止");
            // Rows read their levels straight from the service when drawn, so invalidating them is
            // enough to show a change.
            for (MixerRow row : rows) row.invalidate();
        }
        // Keep the screen awake while visible, unless it is a black screen with no sound playing.
        if (visible && (sound != null && sound.isPlaying() || !mode.equals("black"))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        wall.invalidate();
    }

    /**
     * Stores the whole scene choice at once and resets the photo index to 0, so a new album starts
     * at its first photo. It then forces a refresh and enters immersive mode.
     */
    private void select(String next, String album, String video) {
        Library.prefs(this).edit().putString("mode", next).putString("album", album).putString("video", video).putInt("index", 0).apply();
        refreshScene(true);
        showScene(true);
    }

    /**
     * Builds three parallel lists (labels, modes and ids) that the dialog's chosen position
     * indexes together. Each album adds two entries, wall and slideshow, with the same id; each
     * video adds one; black mode comes last.
     */
    private void scenes() {
        ArrayList<String> labels = new ArrayList<>();
        final ArrayList<String> modes = new ArrayList<>();
        final ArrayList<String> ids = new ArrayList<>();
        JSONArray albums = Library.albums(this);
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.optJSONObject(i);
            labels.add("照片墙 · " + album.optString("name"));
            modes.add("wall");
            ids.add(album.optString("id"));
            labels.add("轮播 · " + album.optString("name"));
            modes.add("slides");
            ids.add(album.optString("id"));
        }
        JSONArray videos = Library.videos(this);
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            labels.add("视频 · " + video.optString("title"));
            modes.add("video");
            ids.add(video.optString("id"));
        }
        labels.add("黑屏听声音");
        modes.add("black");
        // Black mode has no content id of its own, so it stores the sample album id.
        ids.add("demo");
        new AlertDialog.Builder(this).setTitle("进入一个空间")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking a video keeps the current album and stores the video id. Any
                        // other pick stores its id as the album and resets the video to "builtin".
                        select(modes.get(which),
                                modes.get(which).equals("video") ? Library.prefs(MainActivity.this).getString("album", "demo") : ids.get(which),
                                modes.get(which).equals("video") ? ids.get(which) : "builtin");
                    }
                }).show();
    }

    /**
     * Returns quietly when no live ControlService exists. The labels are the saved combos followed
     * by one save entry, so a choice equal to combos.length() means save.
     */
    private void presets() {
        try {
            final ControlService control = ControlService.live;
            if (control == null) return;
            final JSONArray combos = control.combos();
            String[] labels = new String[combos.length() + 1];
            // getJSONObject and getString throw when a key is missing; the outer catch shows that
            // message as a toast.
            for (int i = 0; i < combos.length(); i++) labels[i] = "播放 · " + combos.getJSONObject(i).getString("name");
            labels[combos.length()] = "保存当前画面与声音";
            new AlertDialog.Builder(this).setTitle("场景组合 · 画面、声音与定时")
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (which < combos.length()) {
                                    // Applies the chosen combo by id, then goes full screen to
                                    // show it.
                                    control.applyCombo(combos.getJSONObject(which).getString("id"), true);
                                    showScene(true);
                                } else {
                                    final EditText input = new EditText(MainActivity.this);
                                    input.setSingleLine(true);
                                    // The suggested name includes the current time as HH:mm, so
                                    // two saves made in different minutes get different names.
                                    input.setText("我的场景 " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
                                    new AlertDialog.Builder(MainActivity.this).setTitle("保存场景组合").setView(input)
                                            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int button) {
                                                    try {
                                                        control.saveCombo(input.getText().toString());
                                                        Toast.makeText(MainActivity.this, "画面、声音和定时已保存", Toast.LENGTH_SHORT).show();
                                                    } catch (Exception exception) {
                                                        Toast.makeText(MainActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }).setNegativeButton("取消", null).show();
                                }
                                refresh();
                            } catch (Exception exception) {
                                Toast.makeText(MainActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).show();
        } catch (Exception exception) {
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Option 0 mutes the channel by setting its level to 0 and leaves its source unchanged. Option
     * n selects catalog entry n - 1.
     */
    private void pickSound(final int channel) {
        String[] options = new String[SoundCatalog.NAMES.length + 1];
        options[0] = "静音这个声部";
        // Catalog indices 4 and 5 get the spectral-noise prefix; every other entry gets the
        // recording prefix.
        for (int i = 0; i < SoundCatalog.NAMES.length; i++) options[i + 1] = (i == 4 || i == 5 ? "频谱噪声 · " : "自然录音 · ") + SoundCatalog.NAMES[i];
        new AlertDialog.Builder(this).setTitle("声部 " + (channel + 1) + " · 选择声音")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sound == null) return;
                        if (which == 0) {
                            sound.setLevel(channel, 0f);
                        } else {
                            sound.setSource(channel, which - 1);
                        }
                        refresh();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void timers() {
        new AlertDialog.Builder(this).setTitle("最后4秒渐弱停止声音")
                .setItems(new String[]{"不设定时", "15分钟", "30分钟", "60分钟", "90分钟", "10秒试听"},
                        new DialogInterface.OnClickListener() {
                            // Durations in seconds, in the same order as the labels: 900 is 15
                            // minutes, and 10 is the short preview.
                            final int[] durations = {0, 900, 1800, 3600, 5400, 10};

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (sound != null) sound.setTimer(durations[which]);
                                refresh();
                            }
                        }).show();
    }

    private void pair() {
        // The code shown comes from ControlService.newPin, which is called each time the dialog
        // opens.
        final String code = ControlService.newPin();
        new AlertDialog.Builder(this).setTitle("电脑工作台配对")
                .setMessage("在电脑工作台填写电视IP和下面的配对码：\n\n" + code + "\n\n5分钟内有效。配对后可上传照片和控制播放。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Fixed informational dialog; it changes no state.
     */
    private void credits() {
        new AlertDialog.Builder(this).setTitle("声音来源与制作")
                .setMessage("窗边雨声：Rain on Windows, Interior, A.wav — recordist_a（Freesound 346642），CC BY 4.0。\n"
                        + "海浪：North Sea.wav — recordist_b（13793），CC BY 4.0。\n"
                        + "夜间虫鸣：AMBIENCE NIGHT FIELD CRICKET 01 — recordist_c（175020），CC0。\n"
                        + "壁炉：Fireplace.wav — recordist_d（132534），CC0。\n\n"
                        + "录音经节选、均衡和循环处理；柔暗雨声使用同一雨录音重新滤波。粉红与棕色噪声由本项目按频谱定义生成，不是myNoise音源，也不代表助眠疗效。原始来源、许可链接见电脑工作台。照片样片为AI生成。")
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * True between onResume and onPause. It gates the ticker, keep-screen-on, video start and the
     * slideshow redraw loop.
     */
    boolean visible;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the new extras. A missing
        // immersive extra shows the controls.
        setIntent(intent);
        showScene(intent.getBooleanExtra("immersive", false));
    }

    /**
     * Only shows or hides the controls and swaps the hint text; the scene mode stays as it is.
     * Leaving immersive mode puts focus on the immersive button, so one press re-enters it.
     */
    private void showScene(boolean enabled) {
        immersive = enabled;
        controls.setVisibility(enabled ? View.GONE : View.VISIBLE);
        hint.setText(enabled ? "← → 翻照片 · 确认切换墙面/单张 · 菜单暂停轮播 · 返回显示控制"
                : "自然录音与频谱噪声 · 画面和声音可保存为组合");
        if (!enabled) buttons[4].requestFocus();
        wall.invalidate();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // Scene keys apply only in immersive photo modes. In every other state, keys fall through
        // to normal focus handling.
        if (immersive && (mode.equals("wall") || mode.equals("slides"))) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int count = wall.photos.length();
                // Stepping back adds count - 1 instead of subtracting 1, which keeps the value
                // non-negative: with 5 photos, index 0 goes to (0 + 4) % 5 = 4. With no photos
                // nothing is stored, but the key is still consumed.
                if (count > 0) Library.prefs(this).edit()
                        .putInt("index", (Library.prefs(this).getInt("index", 0) + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : count - 1)) % count).apply();
                // Resetting changedAt restarts the 12-second slideshow wait after a manual step.
                wall.changedAt = SystemClock.elapsedRealtime();
                wall.invalidate();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                // Centre toggles between the card wall and the single-photo slideshow for the same
                // album and index.
                Library.prefs(this).edit().putString("mode", mode.equals("wall") ? "slides" : "wall").apply();
                refreshScene(true);
                return true;
            }
            if (code == KeyEvent.KEYCODE_MENU) {
                // Menu flips the pause flag that the slideshow reads before advancing on its own.
                Library.prefs(this).edit().putBoolean("slidePaused", !Library.prefs(this).getBoolean("slidePaused", false)).apply();
                return true;
            }
        }
        return super.onKeyDown(code, event);
    }

    @Override
    public void onBackPressed() {
        // The first Back leaves immersive mode and shows the controls; only a Back with the
        // controls already shown goes to the default handling.
        if (immersive) showScene(false);
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        current = this;
        // The forced refresh rebuilds the video player that onPause released and reloads the
        // photos.
        refreshScene(true);
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        visible = false;
        // The player is released while hidden. Keep-screen-on is cleared here directly because
        // refreshScene does not run while the ticker is stopped.
        video.pauseVideo();
        handler.removeCallbacks(ticker);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        // Unbinds only if the bind succeeded.
        if (bound) unbindService(connection);
        if (current == this) current = null;
        super.onDestroy();
    }

    private void refresh() {
        refreshScene(false);
    }

    /**
     * A custom-drawn mixer row for one channel (index 0 to 3) or master volume (index 4). Left and
     * right change the level by 5%. A click opens the source picker for a channel, or toggles mute
     * for master.
     */
    private final class MixerRow extends View {
        private final int index;
        private final String name;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * The master level to restore when unmuting. It starts at half volume until a mute stores
         * a real value.
         */
        private float previous = .5f;

        MixerRow(Context context, int channel, String label) {
            super(context);
            index = channel;
            name = label;
            setFocusable(true);
            setClickable(true);
            setContentDescription(label + "，左右调节音量，确认选择声音");
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sound == null) return;
                    if (index < 4) {
                        pickSound(index);
                    } else {
                        // The master row works as a mute toggle: at 0.7 it stores 0.7 and sets 0,
                        // and the next click sets 0.7 again. A level at or below 0.001 counts as
                        // muted.
                        float current = value();
                        if (current > .001f) {
                            previous = current;
                            set(0);
                        } else {
                            set(previous);
                        }
                    }
                }
            });
        }

        private float value() {
            // Reads live from the service; with no service every row shows 0.
            return sound == null ? 0 : index == 4 ? sound.master() : sound.level(index);
        }

        /**
         * Sends the value to master or to one channel's level, then refreshes so the row redraws.
         */
        private void set(float value) {
            if (sound == null) return;
            if (index == 4) sound.setMaster(value);
            else sound.setLevel(index, value);
            refresh();
        }

        @Override
        public boolean onKeyDown(int code, KeyEvent event) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                set(value() + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? .05f : -.05f));
                return true;
            }
            return super.onKeyDown(code, event);
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocused) {
            super.onFocusChanged(focused, direction, previouslyFocused);
            // Redraws so the focus fill and outline match the new focus state.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Drawing coordinates span 361x66 and are scaled to fill whatever size the row
            // actually has.
            canvas.scale(getWidth() / 361f, getHeight() / 66f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(isFocused() ? "#62513E" : "#38352D"));
            canvas.drawRoundRect(new RectF(0, 0, 361, 66), 10, 10, paint);
            if (isFocused()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(color("#E2C795"));
                canvas.drawRoundRect(new RectF(1, 1, 360, 65), 10, 10, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setTextSize(19);
            paint.setColor(color("#F0E6D5"));
            paint.setTextAlign(Paint.Align.LEFT);
            // Channel rows show their number and current source name from the catalog. The master
            // row, and every row before the service connects, show the fixed label.
            canvas.drawText(index < 4 && sound != null ? (index + 1) + " · " + SoundCatalog.NAMES[sound.source(index)] : name, 17, 28, paint);
            paint.setTextSize(15);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(Math.round(value() * 100) + "%", 343, 28, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(4);
            paint.setColor(color("#605747"));
            canvas.drawLine(18, 47, 343, 47, paint);
            paint.setColor(color(index == 4 ? "#D0B78C" : "#C4AA7C"));
            // The filled bar covers 325 units times the level, so 0.5 ends at x = 180.5 on the
            // 325-unit track.
            canvas.drawLine(18, 47, 18 + 325 * value(), 47, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            canvas.restore();
        }
    }

    /**
     * Draws the photo scene in one of two forms: a page of up to six tilted cards (wall mode) or
     * one large cross-faded photo (any other mode it is shown in). The photo list comes from
     * Library.photos. Bitmaps are cached by id, up to eight of them.
     */
    private final class PhotoWall extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Package-visible because onKeyDown uses its length to wrap the index.
         */
        JSONArray photos = new JSONArray();
        private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>();
        /**
         * Slide indices for the cross-fade: previous is the outgoing photo and last the current
         * one; -1 means none.
         */
        private int previous = -1;
        private int last = -1;
        /**
         * When the current slide began; it drives both the fade and the 12-second auto-advance.
         */
        long changedAt = SystemClock.elapsedRealtime();

        PhotoWall(Context context) {
            super(context);
        }

        /**
         * Clearing the cache stops bitmaps from another album being reused. Resetting the fade
         * state makes the next slide draw start fresh.
         */
        void reload() {
            photos = Library.photos(MainActivity.this);
            changedAt = SystemClock.elapsedRealtime();
            last = -1;
            previous = -1;
            cache.clear();
            invalidate();
        }

        Bitmap imageAt(int position) {
            if (photos.length() == 0) return null;
            // Positions wrap into range, so -1 with 5 photos gives (-1 + 5) % 5 = 4; positions
            // below -length would stay negative.
            String id = photos.optJSONObject((position + photos.length()) % photos.length()).optString("id");
            if (cache.containsKey(id)) return cache.get(id);
            Bitmap value = Library.bitmap(MainActivity.this, id, 960);
            // The map keeps insertion order, so a ninth new id evicts the one loaded earliest,
            // even if it was used recently. Null results are cached too.
            if (cache.size() >= 8) cache.remove(cache.keySet().iterator().next());
            cache.put(id, value);
            return value;
        }

        void fit(Canvas canvas, Bitmap bitmap, RectF frame, int alpha) {
            if (bitmap == null) return;
            // Uses the smaller scale so the whole image fits and keeps its aspect. A 1000x500
            // bitmap in a 400x400 frame gets ratio min(0.4, 0.8) = 0.4, so it becomes 400x200 with
            // 100 units of space above and below.
            float ratio = Math.min(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
            float width = bitmap.getWidth() * ratio;
            float height = bitmap.getHeight() * ratio;
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, null, new RectF(frame.centerX() - width / 2, frame.centerY() - height / 2, frame.centerX() + width / 2, frame.centerY() + height / 2), paint);
            // The paint is shared by everything drawn, so alpha is put back to opaque.
            paint.setAlpha(255);
        }

        /**
         * Draws one instant-photo card rotated about its centre: an offset shadow, a paper frame,
         * a border when active, a photo area inset 13 units with 44 units left at the bottom for
         * the caption, a tape strip at the top, and a title cut to 18 characters.
         */
        void card(Canvas canvas, int position, float x, float y, float width, float height, float angle, boolean active) {
            canvas.save();
            canvas.rotate(angle, x + width / 2, y + height / 2);
            paint.setColor(0x25000000);
            canvas.drawRoundRect(new RectF(x + 5, y + 9, x + width + 7, y + height + 9), 3, 3, paint);
            paint.setColor(color("#F8F0E2"));
            canvas.drawRect(x, y, x + width, y + height, paint);
            if (active) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(color("#A8844C"));
                canvas.drawRect(x - 3, y - 3, x + width + 3, y + height + 3, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(color("#E6DDCC"));
            RectF inner = new RectF(x + 13, y + 13, x + width - 13, y + height - 44);
            canvas.drawRect(inner, paint);
            fit(canvas, imageAt(position), inner, 255);
            paint.setColor(0xCCCFBE96);
            canvas.drawRect(x + width / 2 - 29, y - 9, x + width / 2 + 29, y + 14, paint);
            paint.setColor(color("#756149"));
            paint.setTextSize(17);
            // The position is used here without wrapping, so callers pass 0 to count - 1, as
            // onDraw does.
            String title = photos.optJSONObject(position).optString("title", "照片");
            canvas.drawText(title.length() > 18 ? title.substring(0, 18) : title, x + 17, y + height - 17, paint);
            canvas.restore();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Everything below is drawn in a 1280x720 design space scaled to the view.
            canvas.scale(getWidth() / 1280f, getHeight() / 720f);
            paint.setShader(new LinearGradient(0, 0, 1280, 720, new int[]{color("#BAA68A"), color("#D8C8AD"), color("#AC9576")}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 1280, 720, paint);
            paint.setShader(null);
            paint.setColor(0x125B4125);
            // Faint horizontal lines every 5 units give the background a paper texture.
            for (int y = 0; y < 720; y += 5) canvas.drawLine(0, y, 1280, y, paint);
            int count = photos.length();
            // Taking the modulus guards against a stored index left over from a larger album.
            int index = count == 0 ? 0 : Library.prefs(MainActivity.this).getInt("index", 0) % count;
            long now = SystemClock.elapsedRealtime();
            if (count == 0) {
                paint.setTextSize(32);
                paint.setColor(color("#65523D"));
                canvas.drawText("这个相册还没有照片", 400, 350, paint);
            } else if (mode.equals("wall")) {
                // Pages start at multiples of six: index 8 gives page 6, which shows min(6, count
                // - 6) cards.
                int page = (index / 6) * 6;
                int shown = Math.min(6, count - page);
                // The card width is at most 300 for one row or 240 for two, and never more than a
                // third of the free width. Immersive mode allows 366.7; with controls shown the
                // cap is 240, so even a single row uses 240.
                float width = Math.min(shown <= 3 ? 300 : 240, ((immersive ? 1180 : 800) - 80) / 3f);
                float height = shown <= 3 ? 280 : 220;
                // In immersive mode the row is centred: three 300-unit cards span 3 * 328 - 28 =
                // 956, so left = 162. With controls shown the cards start at 48, clear of the
                // panel.
                float left = immersive ? (1280 - (Math.min(shown, 3) * (width + 28) - 28)) / 2 : 48;
                float[] tilts = {-4, 3, -2, 2, -3, 4};
                for (int item = 0; item < shown; item++) {
                    int actual = page + item;
                    // Three columns with 28-unit gaps. A single row sits at y = 232; two rows
                    // start at y = 150 with a 30-unit gap.
                    card(canvas, actual, left + (item % 3) * (width + 28), (shown <= 3 ? 232 : 150) + (item / 3) * (height + 30), width, height, tilts[item], actual == index);
                }
            } else {
                // A new index starts a cross-fade. The old image is drawn opaque underneath until
                // the new one has faded in over 1200 ms. At 600 ms its alpha is 127.
                if (last != index) {
                    previous = last;
                    last = index;
                    changedAt = now;
                }
                float fade = Math.min(1, (now - changedAt) / 1200f);
                // The frame is wider in immersive mode; with the controls shown it ends at 850,
                // left of the mixer panel.
                RectF frame = new RectF(immersive ? 110 : 50, 130, immersive ? 1170 : 850, 580);
                paint.setColor(color("#F9F1E2"));
                canvas.drawRect(frame.left - 16, frame.top - 16, frame.right + 16, frame.bottom + 32, paint);
                if (previous >= 0 && fade < 1) fit(canvas, imageAt(previous), frame, 255);
                fit(canvas, imageAt(index), frame, (int) (255 * fade));
                // After 12 seconds the next index is stored unless paused. The next draw then sees
                // last != index and starts a new fade.
                if (now - changedAt > 12000 && !Library.prefs(MainActivity.this).getBoolean("slidePaused", false))
                    Library.prefs(MainActivity.this).edit().putInt("index", (index + 1) % count).apply();
                // Redraws every 80 ms to animate the fade and check the advance timer, and stops
                // while hidden. onResume restarts it through the reload that the forced refresh
                // triggers.
                if (visible) postInvalidateDelayed(80);
            }
            canvas.restore();
        }
    }

    /**
     * Video backdrop: a SurfaceView with a poster image covering it. A muted, looping MediaPlayer
     * is built only when the activity is visible, the surface exists, no player is active and the
     * mode is video. The poster hides once the first frame renders, and pauseVideo releases the
     * player entirely.
     */
    private final class VideoWindow extends FrameLayout implements SurfaceHolder.Callback {
        private final SurfaceView surface;
        private final ImageView poster;
        private MediaPlayer player;
        /**
         * ready tracks whether the surface currently exists; prepared is set once the player
         * finishes preparing.
         */
        private boolean ready, prepared;

        VideoWindow(Context context) {
            super(context);
            surface = new SurfaceView(context);
            addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            surface.getHolder().addCallback(this);
            poster = new ImageView(context);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The drawable is looked up by name at run time.
            poster.setImageResource(getResources().getIdentifier("rain_poster", "drawable", getPackageName()));
            addView(poster, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The surface can appear after refreshScene has already tried resumeVideo, so playback
            // is attempted again here.
            ready = true;
            resumeVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ready = false;
            // The player is released as soon as its display surface goes away.
            pauseVideo();
        }

        void resumeVideo() {
            // The player != null check stops a second player being created while one is active.
            if (!visible || !ready || player != null || !mode.equals("video")) return;
            poster.setVisibility(View.VISIBLE);
            try {
                player = new MediaPlayer();
                String file = Library.prefs(MainActivity.this).getString("video", "builtin");
                // Any value other than "builtin" is a file name inside the app's "videos" folder
                // from Library.dir.
                if (!file.equals("builtin")) player.setDataSource(new File(Library.dir(MainActivity.this, "videos"), file).toString());
                else {
                    AssetFileDescriptor fd = getResources().openRawResourceFd(getResources().getIdentifier("rain_window", "raw", getPackageName()));
                    try {
                        // The descriptor is closed right after setDataSource, which MediaPlayer
                        // allows once that call returns.
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        fd.close();
                    }
                }
                player.setDisplay(surface.getHolder());
                // Video plays muted; all audio comes from the sound service.
                player.setVolume(0, 0);
                player.setLooping(true);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Ignores callbacks from a player that has since been released and
                        // replaced.
                        if (player != mp) return;
                        prepared = true;
                        // Preparation is asynchronous, so the activity may have been hidden by the
                        // time it finishes.
                        if (visible) mp.start();
                    }
                });
                player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && player == mp) {
                            // Marks that frames are on screen and uncovers the video.
                            videoRendering = true;
                            poster.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        pauseVideo();
                        Toast.makeText(MainActivity.this, "视频暂时无法播放，请在电脑重新转换上传", Toast.LENGTH_LONG).show();
                        // Returning true marks the error as handled. The player is already
                        // released and the poster is showing again.
                        return true;
                    }
                });
                // Returns at once; playback begins later, in onPrepared.
                player.prepareAsync();
            } catch (Exception error) {
                pauseVideo();
                Log.e("SpaceVideo", "Video failed", error);
            }
        }

        /**
         * Releases the player rather than pausing it, so the next resume builds a new one from the
         * current preferences and the poster covers the gap.
         */
        void pauseVideo() {
            videoRendering = false;
            if (player != null) {
                player.release();
                player = null;
            }
            prepared = false;
            poster.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True from the first rendered video frame until the next pauseVideo.
     */
    boolean videoRendering;
}
