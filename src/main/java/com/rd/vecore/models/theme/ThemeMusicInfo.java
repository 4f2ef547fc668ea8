/*
 * Converts one theme music entry into an AudioObject on the timeline, probing the file's length
 * first.
 */
package com.rd.vecore.models.theme;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoEncodeConfig;

class ThemeMusicInfo {
    private int beginTime;
    private int duration;

    private String path;

    public void setPath(String value) {
        this.path = value;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "ThemeMusicInfo [path=" + path + ", begintime=" + beginTime
                + ", duration=" + duration + "]";
    }

    /**
     * Returns null when probing gives 0 or less. A duration of -1 plays the whole clip from
     * beginTime, e.g. begin 1000 with an 8000 clip gives 1000 to 9000. A positive duration ends at
     * beginTime plus that duration, and any other value passes 0 as the end. The mix factor is
     * always 50.
     */
    public MediaObject toMediaObject(ThemeInfo2 theme) {
        VideoEncodeConfig veinfo = new VideoEncodeConfig();
        int clipDuration = EnhanceVideoEditor.getMediaInfo(path, veinfo, null);
        if (clipDuration > 0) {
            AudioObject mo = new AudioObject(path, clipDuration);
            if (duration == -1) {
                mo.setTimelineRange(beginTime, beginTime + clipDuration);
            } else {
                mo.setTimelineRange(beginTime, duration>0?beginTime + duration:0);
            }
            mo.setMixFactor(50);
            return mo;
        }
        return null;
    }
}
