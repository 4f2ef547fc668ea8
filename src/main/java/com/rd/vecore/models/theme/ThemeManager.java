package com.rd.vecore.models.theme;

import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a theme folder's config.json into a ThemeInfo2. Times in the file are seconds and are
 * kept in ms; paths are relative to the theme folder. The file holds:
 * <pre>
 * {"name": "...", "begintime": head s, "endtime": tail s, "duration": s,
 *  "imagevideos": [{"path", "begintime", "duration", "rect": [l, t, r, b] (0..1), "topmost"}],
 *  "titles": [{"path", "begintime", "duration", "rect", "kind"}],
 *  "effects": [{"filter", "filterType", "path", "begintime", "duration", "repeat",
 *               "repeatStartIndex", "repeatEndIndex", "images", "imageName"}],
 *  "music": [{"path", "begintime", "duration" (-1: the whole clip)}],
 *  "tracks": [see ThemeTrack.fromJson]}
 * </pre>
 */
public class ThemeManager {
    /**
     * File name looked up inside each theme folder.
     */
    static final String CONFIG = "config.json";

    private static ThemeManager instance;

    /**
     * Lazily created. Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * Reads the theme in dir into info, and gives it and the theme's name to mt.
     */
    public void bind(ThemeInfo2 info, MvTheme mt, String dir) throws JSONException, IOException {
        // The folder for the next call comes from info.getThemeId().
        info.setDir(dir);
        bind(info, info.getThemeId());
        mt.setName(info.getName());
        mt.setThemeInfo(info);
    }

    /**
     * Reads the theme whose id (its folder) is given into info.
     */
    public void bind(ThemeInfo2 info, String themeId) throws JSONException, IOException {
        // The id is used directly as the folder path.
        File dir = new File(themeId);
        File config = new File(dir, CONFIG);
        // A missing file throws IOException and bad JSON throws JSONException; both leave info
        // partly filled.
        JSONObject jo = new JSONObject(readText(config));
        info.setPath(config.getAbsolutePath());
        // Without a name, the folder's name is used.
        info.setName(jo.optString("name", dir.getName()));
        info.setStartTime(ms(jo, "begintime"));
        info.setEndTime(ms(jo, "endtime"));
        info.setDuration(ms(jo, "duration"));

        JSONArray ja = jo.optJSONArray("imagevideos");
        // Absent arrays are skipped. Entries are added to what info already holds, so binding
        // twice into one info repeats them.
        for (int i = 0; ja != null && i < ja.length(); i++) {
            // An entry that is not an object throws and stops the whole bind.
            JSONObject o = ja.getJSONObject(i);
            ThemeImageVideo iv = new ThemeImageVideo();
            readLayer(iv, dir, o);
            // Absent means false.
            iv.topmost = o.optBoolean("topmost");
            info.getImageVideos().add(iv);
        }
        ja = jo.optJSONArray("titles");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONObject o = ja.getJSONObject(i);
            ThemeTitleInfo title = new ThemeTitleInfo();
            readLayer(title, dir, o);
            // Absent means 0, which ThemeTitleInfo treats as drawn on top.
            title.kind = o.optInt("kind");
            info.getTitles().add(title);
        }
        ja = jo.optJSONArray("effects");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONObject o = ja.getJSONObject(i);
            ThemeEffectInfo effect = new ThemeEffectInfo();
            effect.setFilter(o.optString("filter"));
            effect.setFilterType(o.optString("filterType"));
            effect.setPath(path(dir, o));
            effect.setBeginTime(ms(o, "begintime"));
            effect.setDuration(ms(o, "duration"));
            effect.setRepeat(o.optBoolean("repeat"));
            // -1 when the file gives no index.
            effect.setRepeatStartIndex(o.optInt("repeatStartIndex", -1));
            effect.setRepeatEndIndex(o.optInt("repeatEndIndex", -1));
            effect.setImages(o.optInt("images"));
            effect.setImageName(o.optString("imageName"));
            info.getEffects().add(effect);
        }
        ja = jo.optJSONArray("music");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONObject o = ja.getJSONObject(i);
            ThemeMusicInfo music = new ThemeMusicInfo();
            music.setPath(path(dir, o));
            music.setBeginTime(ms(o, "begintime"));
            // A negative duration means the whole clip.
            music.setDuration(o.optDouble("duration", -1) < 0 ? -1 : ms(o, "duration"));
            info.getMusics().add(music);
        }
        ja = jo.optJSONArray("tracks");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            // Tracks that fromJson rejects with null are dropped.
            ThemeTrack track = ThemeTrack.fromJson(ja.getJSONObject(i));
            if (track != null) {
                info.getTracks().add(track);
            }
        }
    }

    private static void readLayer(ThemeImageVideo layer, File dir, JSONObject o)
            throws JSONException {
        layer.path = path(dir, o);
        layer.beginTime = ms(o, "begintime");
        // For example, begintime 1.5 and duration 2 give 1500..3500 ms.
        layer.endTime = layer.beginTime + ms(o, "duration");
        JSONArray r = o.optJSONArray("rect");
        // The rect needs four numbers; fewer throws JSONException.
        if (r != null) {
            layer.showRect = new RectF((float) r.getDouble(0), (float) r.getDouble(1),
                    (float) r.getDouble(2), (float) r.getDouble(3));
        }
    }

    private static int ms(JSONObject o, String key) {
        // Truncates toward zero: 1.5 s gives 1500 and 0.0009 s gives 0. A missing key gives 0.
        return (int) (o.optDouble(key, 0) * 1000);
    }

    private static String path(File dir, JSONObject o) {
        return new File(dir, o.optString("path")).getAbsolutePath();
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The file is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            // Closed on every path, including a read failure.
            in.close();
        }
    }
}
