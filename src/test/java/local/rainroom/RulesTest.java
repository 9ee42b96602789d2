/*
 * Checks the rules the callers' jobs rest on by calling the classes directly instead of through
 * the remote or HTTP. Covered are AmbientSynth and RecordedMixer rendering into interleaved stereo
 * short buffers, SoundService presets and source changes, SoundCatalog's parsing of source ids,
 * Library's name and album checks, and SoundService's first-run reset of the stored mix. Most
 * tests use the SoundService that TvSystem started. firstRunResetsTheMixOnce instead builds fresh
 * services with Robolectric to see what creation does with the mix preferences.
 */
package local.rainroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The callers' jobs, and the rules the jobs rest on. */
public class RulesTest extends RainroomCase {
    /**
     * Reads the four voice levels in voice order so one array assert can compare them.
     */
    private static float[] levels(SoundService sound) {
        return new float[]{sound.level(0), sound.level(1), sound.level(2), sound.level(3)};
    }

    private static int[] sources(SoundService sound) {
        return new int[]{sound.source(0), sound.source(1), sound.source(2), sound.source(3)};
    }

    // Job 20: four levels fill an interleaved stereo buffer; zero volume is silent; wrong sizes throw.
    @Test public void ambientSynthRendersStereoFromFourLevels() {
        float[] four = {0.5f, 0.5f, 0.5f, 0.5f};
        // 8192 shorts is 4096 stereo frames, rendered with every voice at half level and the
        // master at 1.
        short[] out = new short[8192];
        new AmbientSynth(7).render(out, four, 1f);
        boolean sound = false, stereo = false;
        // Even indices are left and odd are right. Sound means some left sample exceeds 100 in
        // magnitude, and stereo means some frame's two channels differ.
        for (int i = 0; i < out.length; i += 2) {
            sound |= Math.abs(out[i]) > 100;
            stereo |= out[i] != out[i + 1];
        }
        assertTrue(sound);
        assertTrue(stereo);
        // With the master at 0 every sample stays exactly zero.
        short[] quiet = new short[8192];
        new AmbientSynth(7).render(quiet, four, 0f);
        assertArrayEquals(new short[8192], quiet);
        // Both a three-short output and a three-entry level array throw.
        assertThrows(IllegalArgumentException.class, () -> new AmbientSynth(7).render(new short[3], four, 1f));
        assertThrows(IllegalArgumentException.class, () -> new AmbientSynth(7).render(out, new float[3], 1f));
    }

    // Job 21: the four named mixes, and the saved one as 我的组合.
    @Test public void presetsApplyNamedMixesAndRestoreTheSavedOne() {
        // Uses the SoundService that TvSystem started.
        SoundService sound = tv.sound.get();
        sound.applyPreset(3);
        assertArrayEquals(new float[]{0.18f, 0, 0, 0.55f}, levels(sound), 1e-6f);
        assertEquals("炉火小屋", sound.preset());
        // Voice 1 switches to source 5 at 0.3 on top of preset 3, and that mix is saved as the
        // user preset.
        sound.setSource(1, 5);
        sound.setLevel(1, 0.3f);
        sound.savePreset();
        // Preset 1 puts the sources back to 0 to 3, so the saved source is not carried over.
        sound.applyPreset(1);
        assertEquals("海边松弛", sound.preset());
        assertArrayEquals(new int[]{0, 1, 2, 3}, sources(sound));
        // Preset 4 restores the saved levels and source 5 on voice 1.
        sound.applyPreset(4);
        assertEquals("我的组合", sound.preset());
        assertArrayEquals(new float[]{0.18f, 0.3f, 0, 0.55f}, levels(sound), 1e-6f);
        assertArrayEquals(new int[]{0, 5, 2, 3}, sources(sound));
    }

    // RecordedMixer: levels glide in; past a sum of 1 the mix is weighted by 1/sqrt; a hard clip; a crossfade.
    @Test public void recordedMixerWeighsClipsAndCrossfades() {
        // Clip i holds six samples of 1000·(i+1) for i 0–5, and clip 6 holds 30000, so every mixed
        // value can be traced back to its clips.
        short[][] clips = new short[7][];
        for (int i = 0; i < 7; i++) {
            clips[i] = new short[6];
            Arrays.fill(clips[i], (short) (i == 6 ? 30000 : 1000 * (i + 1)));
        }
        RecordedMixer mixer = new RecordedMixer(clips);
        // 40000 shorts gives the level glide time to settle, so only the last sample is checked.
        short[] out = new short[40000];
        mixer.render(out, new float[]{1, 0, 0, 0}, new int[]{0, 1, 2, 3}, 1f);
        assertEquals(1000, out[out.length - 1], 2);
        mixer.render(out, new float[]{1, 1, 1, 1}, new int[]{0, 1, 2, 3}, 1f);
        // Four levels summing to 4 are weighted by 1/sqrt(4) = 1/2: (1000+2000+3000+4000)/2 =
        // 5000.
        assertEquals((1000 + 2000 + 3000 + 4000) / 2, out[out.length - 1], 3);
        mixer.render(out, new float[]{1, 1, 1, 1}, new int[]{6, 6, 6, 6}, 1f);
        // Four voices on clip 6 would give 4·30000/2 = 60000, but the output stays at 30000.
        assertEquals(30000, out[out.length - 1]);
        // Leaves voice 0 steady on clip 6 at level 1, the starting point of the crossfade below.
        mixer.render(out, new float[]{1, 0, 0, 0}, new int[]{6, 6, 6, 6}, 1f);
        short[] fade = new short[8000];
        // Changing voice 0 from clip 6 to clip 1 fades from 30000 to 2000. At frame 1654 (left
        // sample 2·1654) the output is halfway, (30000+2000)/2 = 16000.
        mixer.render(fade, new float[]{1, 0, 0, 0}, new int[]{1, 6, 6, 6}, 1f);
        assertEquals(30000, fade[0], 20);
        assertEquals((30000 + 2000) / 2, fade[2 * 1654], 20);
        assertEquals(2000, fade[fade.length - 1], 2);
        // Source 7 is out of range for seven clips.
        assertThrows(IllegalArgumentException.class, () -> mixer.render(out, new float[4], new int[]{0, 1, 2, 7}, 1f));
        // An array of six absent clips is refused, and so is a set whose clip 3 is shorter than
        // the others.
        assertThrows(IllegalArgumentException.class, () -> new RecordedMixer(new short[6][]));
        clips[3] = new short[3];
        assertThrows(IllegalArgumentException.class, () -> new RecordedMixer(clips));
    }

    // SoundCatalog.parse and SoundService.setSources: four known ids, or nothing changes.
    @Test public void sourcesNeedFourKnownIdsAndBadOnesChangeNothing() throws Exception {
        // soft_rain maps to 6, rain to 0 and brown to 5, and repeated ids are allowed.
        assertArrayEquals(new int[]{6, 6, 0, 5}, SoundCatalog.parse(new JSONArray("[\"soft_rain\",\"soft_rain\",\"rain\",\"brown\"]")));
        assertEquals("需要四个声部", assertThrows(IllegalArgumentException.class,
                () -> SoundCatalog.parse(new JSONArray("[\"rain\"]"))).getMessage());
        assertEquals("未知音源", assertThrows(IllegalArgumentException.class,
                () -> SoundCatalog.parse(new JSONArray("[\"rain\",\"sea\",\"night\",\"wind\"]"))).getMessage());
        SoundService sound = tv.sound.get();
        // Source 7 throws, and neither the live sources nor the stored source3 change, so nothing
        // is written when the check fails.
        assertThrows(IllegalArgumentException.class, () -> sound.setSources(new int[]{1, 1, 1, 7}));
        assertArrayEquals(new int[]{0, 1, 2, 3}, sources(sound));
        assertEquals(3, tv.app.getSharedPreferences("mix", 0).getInt("source3", 3));
    }

    // Library: asset names, and the album checks.
    @Test public void libraryChecksNamesAndAlbums() throws Exception {
        // Photo names need an image extension and video names .mp4. A path segment or more than 80
        // characters before the extension fails.
        assertTrue(Library.valid("a-1_B.png", "photo"));
        assertTrue(Library.valid("clip.mp4", "video"));
        assertFalse(Library.valid("clip.mp4", "photo"));
        assertFalse(Library.valid("a.png", "video"));
        assertFalse(Library.valid("../a.png", "photo"));
        assertFalse(Library.valid("a".repeat(81) + ".jpg", "photo"));
        // a.png must exist so that the fourth album fails only on its title.
        assertTrue(new File(Library.dir(tv.app, "photos"), "a.png").createNewFile());
        // In order: the built-in id demo, an id with a space, an 81-character name, and an
        // 81-character photo title.
        String[] bad = {
            "{\"id\":\"demo\",\"name\":\"x\",\"photos\":[]}", "{\"id\":\"a b\",\"name\":\"x\",\"photos\":[]}",
            "{\"id\":\"a\",\"name\":\"" + "x".repeat(81) + "\",\"photos\":[]}",
            "{\"id\":\"a\",\"name\":\"x\",\"photos\":[{\"id\":\"a.png\",\"title\":\"" + "t".repeat(81) + "\"}]}"
        };
        String[] messages = {"相册格式无效", "相册格式无效", "相册格式无效", "标题过长"};
        for (int i = 0; i < bad.length; i++) {
            JSONObject album = new JSONObject(bad[i]);
            assertEquals(messages[i], assertThrows(IllegalArgumentException.class, () -> Library.saveAlbum(tv.app, album)).getMessage());
        }
        // None of the bad albums was stored; only demo remains.
        assertEquals(1, Library.albums(tv.app).length());
    }

    // SoundService's first run resets the mix once; later runs keep the stored one.
    @Test public void firstRunResetsTheMixOnce() {
        // recordings_v1 is the first-run marker. While it is set, a new service loads the stored
        // levels v0–v3 as they are.
        SharedPreferences mix = tv.app.getSharedPreferences("mix", 0);
        mix.edit().putFloat("v0", 0.3f).putFloat("v2", 0.6f).commit();
        ServiceController<SoundService> later = Robolectric.buildService(SoundService.class).create();
        assertArrayEquals(new float[]{0.3f, 0, 0.6f, 0}, levels(later.get()), 1e-6f);
        later.destroy();
        // With the marker removed, a new service resets the mix to 0.8 on voice 0, then writes
        // both the marker and the new level.
        mix.edit().remove("recordings_v1").commit();
        ServiceController<SoundService> first = Robolectric.buildService(SoundService.class).create();
        assertArrayEquals(new float[]{0.8f, 0, 0, 0}, levels(first.get()), 1e-6f);
        assertTrue(mix.getBoolean("recordings_v1", false));
        assertEquals(0.8f, mix.getFloat("v0", 0), 1e-6f);
        first.destroy();
    }
}
