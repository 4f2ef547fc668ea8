/*
 * Holds a parsed theme's parts (image videos, titles, tracks, effects and music) plus its folder,
 * id, name and start and end times, and converts the parts into one list of editor media objects.
 * getMediaObjects walks the parts in a fixed order, appends each converted object, and logs and
 * skips any conversion that yields null. Tracks, effects and music receive this object so they can
 * read the theme's times and its effects list. The list getters create their list on first use, so
 * callers can fill the parts before converting.
 */
package com.rd.vecore.models.theme;

import android.util.Log;

import com.rd.xpk.editor.modal.MediaObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeInfo2 {

    private ArrayList<ThemeImageVideo> imageVideos;
    private ArrayList<ThemeMusicInfo> musics;
    private ArrayList<ThemeTitleInfo> titles;
    private ArrayList<ThemeEffectInfo> effects;
    private ArrayList<ThemeTrack> tracks;
    private int startTime;
    private int endTime;
    private long duration;
    private String dir;
    private String dirCache;
    private String path;
    private int id;
    private String name;

    public void setDuration(long d) {
        this.duration = d;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public String getDir() {
        return dir;
    }

    /**
     * Clears the cached absolute path so getThemeId recomputes it from the new folder.
     */
    public void setDir(String value) {
        this.dir = value;
        this.dirCache = null;
    }

    /**
     * The theme's id: the absolute path of its folder.
     */
    public String getThemeId() {
        // Computed once and kept until setDir is called again; stays null while dir is null.
        if (dirCache == null && dir != null) {
            dirCache = new File(dir).getAbsolutePath();
        }
        return dirCache;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Output order is image videos, titles, tracks, effects, then music. maskTheme makes effects
     * use toMaskMediaObject instead of toMediaObject, and skipMusic leaves music out.
     */
    public ArrayList<MediaObject> getMediaObjects(boolean maskTheme, boolean skipMusic) {
        ArrayList<MediaObject> mos = new ArrayList<MediaObject>();
        MediaObject mo;
        if (imageVideos != null) {
            // Counting topmost items first gives each a distinct negative sort weight in list
            // order: three topmost items get -3, -2 and -1. The count only drops for items that
            // converted.
            int topmostCount = 0;
            for (ThemeImageVideo imageVideo : imageVideos) {
                if (imageVideo.isTopmost())
                    topmostCount++;
            }
            for (ThemeImageVideo imageVideo : imageVideos) {
                mo = imageVideo.toMediaObject();
                if (mo == null) {
                    Log.e("ThemeInfo", "Theme image video:" + imageVideo.toString() + ",toMediaObjects failed");
                    continue;
                }
                if (imageVideo.isTopmost()) {
                    mo.setSortWeight(-topmostCount);
                    topmostCount--;
                }
                mos.add(mo);
            }
        }
        if (titles != null) {
            int topmostCount = 0;
            for (ThemeTitleInfo title : titles) {
                // Titles of kind 0 get the same descending negative weights as topmost image
                // videos.
                if (title.getKind() == 0)
                    topmostCount++;
            }
            for (ThemeTitleInfo title : titles) {
                mo = title.toMediaObject();
                if (mo == null) {
                    Log.e("ThemeInfo", "Theme title:" + title.toString() + ",toMediaObjects failed");
                    continue;
                }
                if (title.getKind() == 0) {
                    mo.setSortWeight(-topmostCount);
                    topmostCount--;
                }
                mos.add(mo);
            }

        }
        if (tracks != null && tracks.size() > 0) {
            List<MediaObject> list;
            for (ThemeTrack track : tracks) {
                list = track.toMediaObjects(this);
                if (list != null)
                    mos.addAll(list);
            }
        }
        if (effects != null) {
            for (ThemeEffectInfo effect : effects) {
                // "buildin" effects yield no media object here; ThemeTrack reads their flag
                // instead.
                if ("buildin".equalsIgnoreCase(effect.getFilterType()))
                    continue;
                if (maskTheme)
                    mo = effect.toMaskMediaObject(this);
                else
                    mo = effect.toMediaObject(this);
                if (mo == null) {
                    Log.e("ThemeInfo", "Theme effect:" + effect.toString() + ",toMediaObjects failed");
                    continue;
                }
                mos.add(mo);
            }
        }
        if (!skipMusic && musics != null && musics.size() > 0) {
            for (ThemeMusicInfo music : musics) {
                mo = music.toMediaObject(this);
                if (mo != null)
                    mos.add(mo);
            }
        }
        return mos;
    }

    /**
     * Returns the stored list itself, so items added by the caller become part of the theme.
     */
    public ArrayList<ThemeImageVideo> getImageVideos() {
        if (imageVideos == null) {
            imageVideos = new ArrayList<>();
        }
        return imageVideos;
    }

    public List<ThemeEffectInfo> getEffects() {
        if (effects == null) {
            effects = new ArrayList<>();
        }
        return effects;
    }

    public List<ThemeTrack> getTracks() {
        if (tracks == null) {
            tracks = new ArrayList<>();
        }
        return tracks;
    }

    public List<ThemeTitleInfo> getTitles() {
        if (titles == null) {
            titles = new ArrayList<>();
        }
        return titles;
    }

    public List<ThemeMusicInfo> getMusics() {
        if (musics == null) {
            musics = new ArrayList<>();
        }
        return musics;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int value) {
        startTime = value;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int value) {
        endTime = value;
    }

    public List<MediaObject> getMusicMediaObjects() {
        // Returns null rather than an empty list when there is no music; the result can still be
        // empty if every item fails to convert.
        if (musics == null || musics.size() <= 0)
            return null;
        ArrayList<MediaObject> mos = new ArrayList<>();
        MediaObject mo;
        for (ThemeMusicInfo music : musics) {
            mo = music.toMediaObject(this);
            if (mo != null)
                mos.add(mo);
        }
        return mos;
    }
}
