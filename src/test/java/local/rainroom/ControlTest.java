package local.rainroom;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The jobs of the desktop bridge, over HTTP on 127.0.0.1:8766. */
public class ControlTest extends RainroomCase {
    /**
     * Builds the header block: the bearer token, X-Kind, X-Filename, and an X-Title line only when
     * title is non-null. Every line ends in CRLF so http can append Content-Length straight after
     * it.
     */
    private Reply upload(String kind, String name, String title, byte[] body) throws Exception {
        return http("POST", "/upload", "Authorization: Bearer " + token() + "\r\nX-Kind: " + kind
                + "\r\nX-Filename: " + name + "\r\n" + (title == null ? "" : "X-Title: " + title + "\r\n"), body);
    }

    /**
     * Encodes a blank 40×30 ARGB bitmap as PNG, giving a small body that really is an image,
     * unlike the plain text the refusal case uploads.
     */
    private byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Sends no Authorization header, because pairing is how a bridge gets its token in the first
     * place. The PIN is spliced into the JSON unescaped, so it must be plain digits.
     */
    private Reply pair(String pin) throws Exception {
        return http("POST", "/pair", "", ("{\"pin\":\"" + pin + "\"}").getBytes(UTF_8));
    }

    /**
     * The server's JSON is the message of the first assert, so a wrong status shows what was
     * actually answered.
     */
    private void refused(int code, String message, Reply reply) throws Exception {
        assertEquals(reply.json.toString(), code, reply.code);
        assertEquals(message, reply.json.getString("error"));
    }

    // Job 13: the PIN gives the token once; a wrong PIN and a second try within a second are refused.
    @Test public void pairGivesTokenOnceAndRefusesWrongOrHastyTries() throws Exception {
        // Button 6 opens the pairing dialog, which sets the static ControlService.pin read below.
        press(6);
        String pin = ControlService.pin;
        tv.pass(1000);
        // Picks a PIN sure to be wrong: 000000, or 000001 when the real PIN happens to be 000000.
        refused(403, "配对码无效、已过期或尝试过快", pair(pin.equals("000000") ? "000001" : "000000"));
        // The right PIN, sent with no clock advance after a wrong one, is still refused, so any
        // try blocks the next for a while.
        refused(403, "配对码无效、已过期或尝试过快", pair(pin));
        // 1001 ms is just past one second since the last try, so the correct PIN is now accepted.
        tv.pass(1001);
        Reply paired = pair(pin);
        assertEquals(200, paired.code);
        // The token handed back equals the one stored in the control preferences, and it is 48
        // characters long.
        assertEquals(token(), paired.json.getString("token"));
        assertEquals(48, token().length());
        // Even after waiting out the window, the same PIN is refused a second time: it yields a
        // token only once.
        tv.pass(1001);
        assertEquals(403, pair(pin).code);
    }

    // Job 14: the state names scene, album, video, dim, photo, slideshow and sound.
    @Test public void stateReportsSceneAndSound() throws Exception {
        // These are the defaults of a fresh install: wall scene, demo album, built-in video, no
        // dim, first photo, slideshow running and sound stopped. The first voice is at 0.8 and the
        // master at 0.45.
        JSONObject state = call("GET", "/state", "").json;
        assertEquals("wall", state.getString("mode"));
        assertEquals("demo", state.getString("album"));
        assertEquals("builtin", state.getString("video"));
        assertEquals(0, state.getDouble("dim"), 0);
        assertEquals(0, state.getInt("photoIndex"));
        assertFalse(state.getBoolean("slideshowPaused"));
        assertFalse(state.getBoolean("playing"));
        assertEquals("[\"rain\",\"sea\",\"night\",\"fire\"]", state.getJSONArray("sources").toString());
        assertEquals(0.8, state.getJSONArray("levels").getDouble(0), 1e-6);
        assertEquals(0.45, state.getDouble("master"), 1e-6);
        assertEquals("按播放，听一会儿雨。", state.getString("message"));
    }

    // Job 15: the library lists albums, videos, sounds and combos.
    @Test public void libraryListsAlbumsVideosSoundsAndCombos() throws Exception {
        JSONObject library = call("GET", "/library", "").json;
        JSONObject demo = library.getJSONArray("albums").getJSONObject(0);
        assertEquals("demo", demo.getString("id"));
        // Demo photos have ids starting with @, unlike uploaded photos, whose ids are their file
        // names.
        assertEquals("@sea", demo.getJSONArray("photos").getJSONObject(0).getString("id"));
        assertEquals("builtin", library.getJSONArray("videos").getJSONObject(0).getString("id"));
        JSONArray sounds = library.getJSONArray("sounds");
        // Seven sounds are listed; entry 4 is the spectral-noise type.
        assertEquals(7, sounds.length());
        assertEquals("频谱噪声", sounds.getJSONObject(4).getString("type"));
        assertEquals("雨夜轻裹", library.getJSONArray("combos").getJSONObject(0).getString("name"));
    }

    // Job 16: photos and videos are stored; a photo that is no image is refused and leaves no file.
    @Test public void uploadStoresCheckedPhotosAndTitledVideos() throws Exception {
        // A real PNG is accepted and lands under the photos directory under its own name.
        assertEquals(200, upload("photo", "beach.png", null, png()).code);
        assertTrue(new File(Library.dir(tv.app, "photos"), "beach.png").isFile());
        // The title travels percent-encoded in a header and /library returns it decoded. The
        // three-byte video body is accepted as it is.
        assertEquals(200, upload("video", "night_walk.mp4", "%E5%A4%9C%E8%B7%AF", "mp4".getBytes(UTF_8)).code);
        // The video is at index 1 because the built-in clip holds index 0.
        JSONObject video = call("GET", "/library", "").json.getJSONArray("videos").getJSONObject(1);
        assertEquals("night_walk.mp4", video.getString("id"));
        assertEquals("夜路", video.getString("title"));
        // A body that is no image is refused, and the directory listing after it shows only
        // beach.png, so nothing of fake.jpg was kept.
        refused(400, "Invalid photo", upload("photo", "fake.jpg", null, "not an image".getBytes(UTF_8)));
        assertEquals("[beach.png]", java.util.Arrays.toString(Library.dir(tv.app, "photos").list()));
        // A name that climbs out of the directory is refused even with a valid PNG body.
        refused(400, "Invalid asset name", upload("photo", "../up.png", null, png()));
    }

    // Job 17: an album of uploaded photos is stored, then replaced by its id; a missing photo is refused.
    @Test public void albumIsStoredThenReplacedById() throws Exception {
        // The album below refers to beach.png, so the photo must exist before the album is posted.
        upload("photo", "beach.png", null, png());
        String album = "{\"id\":\"trip\",\"name\":\"%s\",\"photos\":[{\"id\":\"beach.png\",\"title\":\"海边\"}]}";
        // The same id is posted twice with different names. The list then holds 2 albums, demo and
        // trip, not 3, so the second post replaced the first.
        assertEquals(200, call("POST", "/album", String.format(album, "旅行")).code);
        JSONArray albums = call("POST", "/album", String.format(album, "夏天")).json.getJSONArray("albums");
        assertEquals(2, albums.length());
        assertEquals("夏天", albums.getJSONObject(1).getString("name"));
        // Renaming the photo id to gone.png makes it a file that does not exist.
        refused(400, "照片不存在", call("POST", "/album", album.replace("beach", "gone")));
        // Switching to the trip album makes Library.photos return its photos, with their stored
        // titles.
        command("{\"action\":\"scene\",\"mode\":\"wall\",\"album\":\"trip\"}");
        assertEquals("海边", Library.photos(tv.app).getJSONObject(0).getString("title"));
    }

    // Job 18: each command action, checked by the state that follows it.
    @Test public void commandsChangeSoundAndScene() throws Exception {
        // Sources may repeat an id and may include the noise sources pink and brown.
        JSONObject state = command("{\"action\":\"sources\",\"sources\":[\"fire\",\"fire\",\"pink\",\"brown\"]}");
        assertEquals("[\"fire\",\"fire\",\"pink\",\"brown\"]", state.getJSONArray("sources").toString());
        // mix sets all four levels and sources in one command.
        state = command("{\"action\":\"mix\",\"levels\":[0.1,0.2,0.3,0.4],\"sources\":[\"sea\",\"rain\",\"night\",\"fire\"]}");
        assertEquals(0.4, state.getJSONArray("levels").getDouble(3), 1e-6);
        assertEquals("sea", state.getJSONArray("sources").getString(0));
        assertEquals(0.3, command("{\"action\":\"volume\",\"value\":0.3}").getDouble("master"), 1e-6);
        assertEquals(0.5, command("{\"action\":\"dim\",\"value\":0.5}").getDouble("dim"), 1e-6);
        assertEquals("slides", command("{\"action\":\"scene\",\"mode\":\"slides\"}").getString("mode"));
        // Stepping back from photo 0 in the three-photo demo album wraps to 2.
        assertEquals(2, command("{\"action\":\"photo\",\"delta\":-1}").getInt("photoIndex"));
        // Index 7 in a three-photo album lands on 1 (7 mod 3), and paused stops the slideshow in
        // the same command.
        state = command("{\"action\":\"photo\",\"index\":7,\"paused\":true}");
        assertEquals(1, state.getInt("photoIndex"));
        assertTrue(state.getBoolean("slideshowPaused"));
        assertEquals(600, command("{\"action\":\"timer\",\"seconds\":600}").getInt("timerSeconds"));
        // open brings the control layer back into view on the TV.
        command("{\"action\":\"open\"}");
        assertEquals(android.view.View.VISIBLE, controls().getVisibility());
        state = command("{\"action\":\"play\"}");
        assertTrue(state.getBoolean("playing"));
        // Play starts the 600-second timer set just above, so remaining reads 600.
        assertEquals(600, state.getInt("remaining"));
        assertFalse(command("{\"action\":\"pause\"}").getBoolean("playing"));
    }

    // Job 18: combos saved and applied over HTTP.
    @Test public void combosSaveAndApplyOverHttp() throws Exception {
        // The saved combo must carry brown at level 0.5 on voice 1 and the black scene, both
        // checked after it is reapplied.
        command("{\"action\":\"mix\",\"levels\":[0,0.5,0,0],\"sources\":[\"rain\",\"brown\",\"night\",\"fire\"]}");
        command("{\"action\":\"scene\",\"mode\":\"black\"}");
        // The surrounding spaces in the name are trimmed on save.
        command("{\"action\":\"save_combo\",\"name\":\" 深夜 \"}");
        // Index 3, because the three built-in combos come first.
        JSONObject saved = call("GET", "/library", "").json.getJSONArray("combos").getJSONObject(3);
        assertEquals("深夜", saved.getString("name"));
        // With play false, a built-in combo still switches the scene, here back to wall.
        assertEquals("wall", command("{\"action\":\"apply_combo\",\"id\":\"builtin_1\",\"play\":false}").getString("mode"));
        // Without a play field, applying the saved combo also starts playback, besides restoring
        // scene, source and level.
        JSONObject state = command("{\"action\":\"apply_combo\",\"id\":\"" + saved.getString("id") + "\"}");
        assertEquals("black", state.getString("mode"));
        assertEquals("brown", state.getJSONArray("sources").getString(1));
        assertEquals(0.5, state.getJSONArray("levels").getDouble(1), 1e-6);
        assertTrue(state.getBoolean("playing"));
    }

    // Job 19: browsers, missing or wrong tokens, and malformed or invalid requests are refused.
    @Test public void refusesBrowsersStrangersAndBadRequests() throws Exception {
        // An Origin header marks a browser and is refused as 403 even before any token is checked.
        refused(403, "Use paired desktop bridge", http("GET", "/state", "Origin: http://a.example\r\n", new byte[0]));
        // Requests with no token, or the right token with one extra character, both get 401.
        refused(401, "请先在电视上显示配对码", http("GET", "/state", "", new byte[0]));
        refused(401, "请先在电视上显示配对码", http("GET", "/state", "Authorization: Bearer " + token() + "0\r\n", new byte[0]));
        // Malformed JSON gets 400; the remaining lines check each command's own validation
        // message.
        assertEquals(400, call("POST", "/command", "{not json").code);
        refused(400, "不支持的操作", call("POST", "/command", "{\"action\":\"dance\"}"));
        refused(400, "音量范围 0–1", call("POST", "/command", "{\"action\":\"volume\",\"value\":1.5}"));
        refused(400, "暗度范围 0–0.9", call("POST", "/command", "{\"action\":\"dim\",\"value\":0.95}"));
        refused(400, "未知场景", call("POST", "/command", "{\"action\":\"scene\",\"mode\":\"sky\"}"));
        refused(400, "需要四个声部", call("POST", "/command", "{\"action\":\"sources\",\"sources\":[\"rain\"]}"));
        refused(400, "组合不存在", call("POST", "/command", "{\"action\":\"apply_combo\",\"id\":\"x\"}"));
        // An unknown path gets 400, not 404.
        refused(400, "Unknown operation", call("GET", "/nothing", ""));
    }
}
