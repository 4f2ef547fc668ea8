/*
 * Turns one theme effect entry into a single editor media object for the timeline. The filter and
 * filterType strings pick the kind of object. A PNG frame sequence becomes a SubtitleEffectsObject
 * with one frame per image. A "screen" video or single image, an "acv" entry, or (in mask mode
 * only) a "mask" entry becomes a BlendVideoObject built from path. ThemeInfo2 calls toMediaObject
 * or toMaskMediaObject and passes itself, so the effect can clamp its start to the theme's start
 * time and use the theme's end time when it repeats; both return null when the source can't be
 * read or no branch matches.
 */
package com.rd.vecore.models.theme;

import android.graphics.BitmapFactory;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.BlendVideoObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoEncodeConfig;

import java.io.File;

class ThemeEffectInfo {
    private boolean repeat;
    /**
     * -1 means unset: a repeat start index is applied only when it is 0 or more, and a repeat end
     * index only when a start index is also applied.
     */
    private int repeatStartIndex = -1;
    private int repeatEndIndex = -1;
    /**
     * Number of PNG frames, each named imageName followed by its index.
     */
    private int images;
    private String imageName;
    private int beginTime;
    private int duration;
    private String filter;
    private String path;
    private String filterType;

    /**
     * Returns 1 only when filterType is "buildin" and filter is "gray", in any letter case; every
     * other pair, including nulls, gives 0. ThemeTrack copies this value onto every track
     * animation.
     */
    public int getBuiltinFlag() {
        if ("buildin".equalsIgnoreCase(filterType)) {
            if ("gray".equalsIgnoreCase(filter)) {
                return 1;
            }
        }
        return 0;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBeginTime(int time) {
        this.beginTime = time;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setRepeatStartIndex(int startIndex) {
        this.repeatStartIndex = startIndex;
    }

    public void setRepeatEndIndex(int endIndex) {
        this.repeatEndIndex = endIndex;
    }

    public void setImages(int images) {
        this.images = images;
    }

    public void setImageName(String name) {
        this.imageName = name;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    @Override
    public String toString() {
        return "ThemeEffectInfo [filter=" + filter + ", path=" + path
                + ", begintime=" + beginTime + ", duration=" + duration
                + ", repeat=" + repeat + ", images=" + images + ", imageName="
                + imageName + ", filterType=" + filterType + "]";
    }

    /**
     * Frame files here use a plain index, so frame 0 of imageName "star" is "star0.png".
     */
    public MediaObject toMediaObject(ThemeInfo2 theme) {
        MediaObject mo = null;
        if ("png".equalsIgnoreCase(getFilter()) || "image".equalsIgnoreCase(filterType)) {
            // Only frame 0 is checked and measured; its width and height size the whole sequence,
            // and later frames are added by path with no check.
            final File files = new File(path, String.format("%s%d.png", imageName, 0));
            if (files.exists() && images > 0) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the image size without decoding pixels; the check
                // below rejects a file that gives no positive size.
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(files.getAbsolutePath(), op);
                if (op.outWidth > 0 && op.outHeight > 0) {
                    // A zero duration becomes 100 per image and is written back into the field, so
                    // later calls see it. Example: 5 images give 500, so timePerImage is 100 and
                    // frames start at 0, 100, 200, 300 and 400.
                    if (duration == 0)
                        this.duration = images * 100;
                    // Integer division truncates: a duration of 1000 over 3 images gives 333 per
                    // image.
                    final long timePerImage = (duration) / images;
                    SubtitleEffectsObject sosubtitle = new SubtitleEffectsObject(op.outWidth, op.outHeight);
                    // The effect never starts before the theme's start time; this local shadows
                    // the field for the rest of the branch.
                    int beginTime = Math.max(theme.getStartTime(), this.beginTime);
                    sosubtitle.setTimelineRange(beginTime, beginTime + this.duration);
                    for (int i = 0; i < images; i++) {
                        long ptsUs = i * timePerImage;
                        sosubtitle.addMediaFilePath(ptsUs, new File(this.path, String.format("%s%d.png", imageName, i))
                                .getAbsolutePath());
                    }
                    sosubtitle.setIntrinsicDuration(this.duration);
                    // When repeating, the end set above is replaced by the negated theme end time
                    // and the repeat starts at frame 0. Otherwise a non-negative repeatStartIndex
                    // sets the same end together with that start index.
                    if (repeat) {
                        sosubtitle.setTimelineRange(beginTime, -theme.getEndTime());
                        sosubtitle.setRepeatStartIndex(0);
                    } else if (repeatStartIndex >= 0) {
                        sosubtitle.setRepeatStartIndex(repeatStartIndex);
                        sosubtitle.setTimelineRange(beginTime, -theme.getEndTime());
                        if (repeatEndIndex >= 0) {
                            sosubtitle.setRepeatEndIndex(repeatEndIndex);
                        }
                    }
                    mo = sosubtitle;
                }
            }
        } else if ("screen".equalsIgnoreCase(getFilter())) {
            if ("video".equalsIgnoreCase(filterType)) {
                VideoEncodeConfig veinfo = new VideoEncodeConfig();
                // getMediaInfo fills veinfo with the video size and returns a length; a result of
                // 0 or less leaves mo null. This local shadows the duration field.
                int duration = EnhanceVideoEditor.getMediaInfo(path, veinfo, null);
                BlendVideoObject bvo = null;
                if (duration > 0) {
                    bvo = new BlendVideoObject(path, duration,
                            veinfo.getVideoWidth(), veinfo.getVideoHeight());
                    // The intrinsic duration is the larger of the configured and probed lengths,
                    // but the non-repeating timeline end still uses the configured field.
                    duration = Math.max(this.duration, duration);
                    bvo.setIntrinsicDuration(duration);
                    if (repeat) {
                        bvo.setTimelineRange(beginTime, -theme.getEndTime());
                    } else {
                        bvo.setTimelineRange(beginTime, beginTime + this.duration);
                    }
                }
                mo = bvo;
            } else if ("image".equalsIgnoreCase(filterType)) {
                final File files = new File(path, String.format("%s%d.png", imageName, 0));
                // Needs exactly one frame; the blend object takes that image's size and a length
                // of at least 1.
                if (files.exists() && images == 1) {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(files.getAbsolutePath(), op);
                    if (op.outWidth > 0 && op.outHeight > 0) {
                        String mimgPath = new File(path, String.format("%s%d.png", imageName, 0)).getAbsolutePath();
                        BlendVideoObject mbvo = new BlendVideoObject(mimgPath
                                , Math.max(duration, 1), op.outWidth,
                                op.outHeight);
                        if (repeat) {
                            mbvo.setTimelineRange(beginTime, -theme.getEndTime());
                        } else {
                            mbvo.setTimelineRange(beginTime, beginTime + this.duration);
                        }
                        mo = mbvo;
                    }
                }


            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {
            // An "acv" entry needs a positive configured duration; path is passed without probing,
            // with width and height given as 0.
            if (getDuration() > 0) {
                BlendVideoObject mbvo = new BlendVideoObject(path,
                        getDuration(), 0, 0,
                        65536, null);
                mbvo.setTimelineRange(beginTime, beginTime + getDuration());
                mo = mbvo;
            }
        }
        return mo;
    }

    /**
     * 转换成主题覆盖mo
     */
    public MediaObject toMaskMediaObject(ThemeInfo2 theme) {
        // Follows the same branches as toMediaObject, with two differences. Frame files use a
        // five-digit zero-padded index, so frame 0 of "star" is "star00000.png". An extra "mask"
        // filter also probes path as a video.
        MediaObject mo = null;
        if ("png".equalsIgnoreCase(getFilter()) || "image".equalsIgnoreCase(filterType)) {
            final File files = new File(path, String.format("%s%05d.png", imageName, 0));
            if (files.exists() && images > 0) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(files.getAbsolutePath(), op);
                if (op.outWidth > 0 && op.outHeight > 0) {
                    if (duration == 0)
                        this.duration = images * 100;
                    // Same default as toMediaObject: a zero duration becomes 100 per image and is
                    // stored back in the field.
                    final long timePerImage = (duration) / images;
                    SubtitleEffectsObject sosubtitle = new SubtitleEffectsObject(
                            op.outWidth, op.outHeight);
                    int beginTime = Math.max(theme.getStartTime(), this.beginTime);
                    sosubtitle.setTimelineRange(beginTime, beginTime + this.duration);
                    for (int i = 0; i < images; i++) {
                        long ptsUs = i * timePerImage;
                        sosubtitle.addMediaFilePath(ptsUs, new File(this.path,
                                String.format("%s%05d.png", imageName, i)).getAbsolutePath());
                    }
                    sosubtitle.setIntrinsicDuration(this.duration);
                    if (repeat) {
                        sosubtitle.setTimelineRange(beginTime, -theme.getEndTime());
                        sosubtitle.setRepeatStartIndex(0);
                    } else if (repeatStartIndex >= 0) {
                        sosubtitle.setRepeatStartIndex(repeatStartIndex);
                        sosubtitle.setTimelineRange(beginTime, -theme.getEndTime());
                        if (repeatEndIndex >= 0) {
                            sosubtitle.setRepeatEndIndex(repeatEndIndex);
                        }
                    }
                    mo = sosubtitle;
                }
            }
        } else if ("screen".equalsIgnoreCase(getFilter())) {
            if ("video".equalsIgnoreCase(filterType)) {
                VideoEncodeConfig veinfo = new VideoEncodeConfig();
                int duration = EnhanceVideoEditor.getMediaInfo(path, veinfo, null);
                BlendVideoObject bvo = null;
                if (duration > 0) {
                    bvo = new BlendVideoObject(path, duration, veinfo.getVideoWidth(), veinfo.getVideoHeight());
                    // Unlike toMediaObject, the larger length is used only as the intrinsic
                    // duration, and the probed local is left unchanged.
                    bvo.setIntrinsicDuration(Math.max(this.duration, duration));
                    if (repeat) {
                        bvo.setTimelineRange(beginTime, -theme.getEndTime());
                    } else {
                        bvo.setTimelineRange(beginTime, beginTime + this.duration);
                    }
                }
                mo = bvo;
            } else if ("image".equalsIgnoreCase(filterType)) {
                final File files = new File(path,
                        String.format("%s%05d.png", imageName, 0));
                if (files.exists() && images == 1) {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(files.getAbsolutePath(), op);
                    if (op.outWidth > 0 && op.outHeight > 0) {
                        String mimgPath = new File(path,
                                String.format("%s%05d.png", imageName, 0))
                                .getAbsolutePath();
                        BlendVideoObject mbvo = new BlendVideoObject(mimgPath,
                                Math.max(duration, 1), op.outWidth,
                                op.outHeight);

                        if (repeat) {
                            mbvo.setTimelineRange(beginTime, -theme.getEndTime());
                        } else {
                            mbvo.setTimelineRange(beginTime, beginTime + this.duration);
                        }
                        mo = mbvo;
                    }
                }


            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {
            if (getDuration() > 0) {
                BlendVideoObject mbvo = new BlendVideoObject(path,
                        getDuration(), 0, 0,
                        65536, null);
                mbvo.setTimelineRange(beginTime, beginTime + getDuration());
                mo = mbvo;
            }
        } else if ("mask".equalsIgnoreCase(getFilter())) {
            // Probes path for its size and length like the screen-video case, but passes 4 as an
            // extra constructor argument; a failed probe returns null.
            VideoEncodeConfig veinfo = new VideoEncodeConfig();
            int duration = EnhanceVideoEditor.getMediaInfo(path, veinfo, null);
            BlendVideoObject bvo = null;
            if (duration > 0) {
                bvo = new BlendVideoObject(path, duration, veinfo.getVideoWidth(), veinfo.getVideoHeight(), 4);
                bvo.setIntrinsicDuration(Math.max(this.duration, duration));
                if (repeat)
                    bvo.setTimelineRange(beginTime, -theme.getEndTime());
                else
                    bvo.setTimelineRange(beginTime, beginTime + this.duration);
            }
            mo = bvo;
        }
        return mo;
    }
}
