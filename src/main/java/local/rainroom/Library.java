/*
 * Builds JSON catalogs of albums and videos from the private "space" preferences and app file
 * directories, decodes downscaled photo bitmaps, and validates and stores user albums. A fixed
 * demo album, whose photo ids start with '@' and map to drawable resources, is always listed
 * first; other photo and video ids are plain file names checked by valid.
 */
package local.rainroom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Library {
    static final String[] DEMO = {"sea", "forest", "cafe"};

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("space", Context.MODE_PRIVATE);
    }

    static File dir(Context c, String name) {
        // Falls back to internal storage when external storage is unavailable; the mkdirs result
        // is not checked.
        File root = c.getExternalFilesDir(null);
        if (root == null) root = c.getFilesDir();
        File d = new File(root, name);
        d.mkdirs();
        return d;
    }

    static JSONArray albums(Context c) {
        JSONArray out = new JSONArray();
        try {
            JSONObject demo = new JSONObject().put("id", "demo").put("name", "暖光样片 · AI生成");
            JSONArray photos = new JSONArray();
            String[] titles = {"海风", "林间", "午后"};
            for (int i = 0; i < DEMO.length; i++) {
                // '@' marks the id as a bundled drawable, which bitmap resolves to photo_ plus the
                // rest of the id.
                photos.put(new JSONObject().put("id", '@' + DEMO[i]).put("title", titles[i]));
            }
            out.put(demo.put("photos", photos));
            // A parse failure here is swallowed, leaving only the demo album or the albums read
            // before the bad entry.
            JSONArray albums = new JSONArray(prefs(c).getString("albums", "[]"));
            for (int i = 0; i < albums.length(); i++) out.put(albums.getJSONObject(i));
        } catch (JSONException ignored) {
        }
        return out;
    }

    static JSONArray photos(Context c) {
        JSONArray albums = albums(c);
        String id = prefs(c).getString("album", "demo");
        for (int i = 0; i < albums.length(); i++) {
            JSONObject a = albums.optJSONObject(i);
            // An unknown selected id falls back to the first album, which is always the demo.
            if (id.equals(a.optString("id"))) return a.optJSONArray("photos");
        }
        return albums.optJSONObject(0).optJSONArray("photos");
    }

    static JSONArray videos(Context c) {
        JSONArray out = new JSONArray();
        try {
            out.put(new JSONObject().put("id", "builtin").put("title", "雨夜窗边"));
            File[] files = dir(c, "videos").listFiles();
            if (files != null) {
                // Sorting gives a stable file-name order after the built-in entry; titles default
                // to the file name.
                Arrays.sort(files);
                for (File f : files) {
                    if (f.getName().endsWith(".mp4")) {
                        out.put(new JSONObject()
                                .put("id", f.getName())
                                .put("title", prefs(c).getString("title_" + f.getName(), f.getName())));
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    static Bitmap bitmap(Context c, String id, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        File file = null;
        int resource = 0;
        if (id.startsWith("@")) {
            resource = c.getResources().getIdentifier("photo_" + id.substring(1), "drawable", c.getPackageName());
            if (resource == 0) return null;
            BitmapFactory.decodeResource(c.getResources(), resource, bounds);
        } else if (valid(id, "photo")) {
            file = new File(dir(c, "photos"), id);
            BitmapFactory.decodeFile(file.toString(), bounds);
        } else {
            return null;
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > size * 2) sample *= 2;
        bounds.inSampleSize = sample;
        bounds.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and drops alpha.
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
        return file == null
                ? BitmapFactory.decodeResource(c.getResources(), resource, bounds)
                : BitmapFactory.decodeFile(file.toString(), bounds);
    }

    static boolean valid(String id, String type) {
        // Accepts 1 to 80 letters, digits, '_' or '-' plus one extension: mp4 for "video", jpg or
        // png for any other type; no slash or extra dot can pass, so the id names a file directly
        // inside its directory.
        return id != null && id.matches("[A-Za-z0-9_-]{1,80}\\."
                + ("video".equals(type) ? "mp4" : "(jpg|png)"));
    }

    static void saveAlbum(Context c, JSONObject album) throws Exception {
        String id = album.getString("id"), name = album.getString("name");
        JSONArray photos = album.getJSONArray("photos");
        // "demo" is reserved for the built-in album; each listed photo must also exist in the
        // photos directory.
        if (!id.matches("[A-Za-z0-9_-]{1,60}") || id.equals("demo")
                || name.length() > 80 || photos.length() > 100)
            throw new IllegalArgumentException("相册格式无效");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            String file = photo.getString("id");
            if (!valid(file, "photo") || !new File(dir(c, "photos"), file).isFile())
                throw new IllegalArgumentException("照片不存在");
            if (photo.optString("title").length() > 80)
                throw new IllegalArgumentException("标题过长");
        }
        JSONArray old = new JSONArray(prefs(c).getString("albums", "[]")), next = new JSONArray();
        boolean replaced = false;
        // An album with the same id is replaced in place, keeping list order; otherwise it is
        // appended. The object is stored as given, with any extra keys.
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.getJSONObject(i);
            if (id.equals(item.optString("id"))) {
                next.put(album);
                replaced = true;
            } else {
                next.put(item);
            }
        }
        if (!replaced) next.put(album);
        // apply writes to disk asynchronously.
        prefs(c).edit().putString("albums", next.toString()).apply();
    }

    static JSONObject catalog(Context c) throws Exception {
        return new JSONObject().put("albums", albums(c)).put("videos", videos(c));
    }

}
