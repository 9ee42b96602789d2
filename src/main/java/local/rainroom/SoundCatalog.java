/*
 * Maps the seven source ids to their indices, which also select RecordedMixer clips, and
 * serializes them with display names and a type label that differs only for indices 4 and 5.
 */
package local.rainroom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SoundCatalog {
    static final String[] IDS = {"rain", "sea", "night", "fire", "pink", "brown", "soft_rain"};
    static final String[] NAMES = {"窗边雨声", "海浪", "夜间虫鸣", "壁炉", "柔和粉红", "低沉棕色", "柔暗雨声"};

    static int index(String id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) {
                return i;
            }
        }
        // Unknown ids, including null, fail with IllegalArgumentException.
        throw new IllegalArgumentException("未知音源");
    }

    static JSONArray json() throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < IDS.length; i++) {
            out.put(new JSONObject()
                    .put("id", IDS[i])
                    .put("name", NAMES[i])
                    .put("type", i == 4 || i == 5 ? "频谱噪声" : "自然录音"));
        }
        return out;
    }

    static int[] parse(JSONArray sources) throws JSONException {
        // Exactly four ids are required, one per mixer track.
        if (sources.length() != 4) {
            throw new IllegalArgumentException("需要四个声部");
        }
        int[] result = new int[4];
        for (int i = 0; i < result.length; i++) {
            result[i] = index(sources.getString(i));
        }
        return result;
    }
}
