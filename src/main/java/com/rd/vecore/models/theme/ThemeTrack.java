/*
 * Builds move animations for one theme layer from JSON keyframes. fromJson reads the frame size,
 * timing and keyframe list, and ThemeTrackItem turns each keyframe into rectangles given as
 * fractions of that frame size. toMediaObjects then turns each pair of consecutive keyframes into
 * a move animation, shifted by the track's begin time and tagged with the built-in filter flag
 * taken from the theme's effects.
 */
package com.rd.vecore.models.theme;

import android.graphics.RectF;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThemeTrack {
    final int begin;
    final int duration;
    final int width;
    final int height;
    final String type;
    final List<ThemeTrackItem> items;

    private ThemeTrack(int begin, int duration, int width, int height,
                       String type, List<ThemeTrackItem> items) {
        super();
        this.begin = begin;
        this.duration = duration;
        this.width = width;
        this.height = height;
        // An empty or null type becomes "normal".
        this.type = TextUtils.isEmpty(type) ? "normal" : type;
        this.items = items;
    }

    /**
     * Returns null when there are no keyframes. A pair i and i+1 makes an animation only when the
     * later keyframe's time is positive, and times are capped at the track duration and offset by
     * begin. Example: begin 2000, duration 3000 and keyframe times 0, 1500 and 4000 give 2000 to
     * 3500 and 3500 to 5000.
     */
    public List<MediaObject> toMediaObjects(ThemeInfo2 themeInfo2) {
        if (items.size() > 0) {
            List<MediaObject> animations = new ArrayList<>();
            int filterType = 0;
            // The first "buildin" effect sets the filter flag for every animation; with none, 0 is
            // used.
            for (ThemeEffectInfo effect : themeInfo2.getEffects()) {
                if ("buildin".equalsIgnoreCase(effect.getFilterType())) {
                    filterType = effect.getBuiltinFlag();
                    break;
                }
            }
            ThemeTrackItem fromItem;
            ThemeTrackItem toItem;
            for (int i = 0; i < items.size(); i++) {
                if ((i + 1 < items.size()) && items.get(i + 1).time > 0) {
                    fromItem = items.get(i);
                    toItem = items.get(i + 1);
                    AnimationEffects animation = new AnimationEffects(
                            MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE,
                            begin + Math.min(fromItem.time, duration),
                            begin + Math.min(toItem.time, duration));
                    animation.setShowRectangle(fromItem.showRect, toItem.showRect);
                    animation.setClipRectangle(fromItem.clipRect, toItem.clipRect);
                    animation.setFilterType(filterType);
                    // Fade-in comes from the starting keyframe and fade-out from the ending one.
                    animation.setFadeInOut(fromItem.fadeIn, toItem.fadeOut);
                    animations.add(animation);
                }
            }
            return animations;
        }
        return null;
    }

    /**
     * "begintime" and "duration" are multiplied by 1000 and truncated to int. Any missing or
     * mistyped key throws JSONException, which is printed and turns into a null result.
     */
    public static ThemeTrack fromJson(JSONObject jo) {
        try {
            JSONArray ja = jo.getJSONArray("tracks");
            int width = jo.getInt("w");
            int height = jo.getInt("h");
            List<ThemeTrackItem> items = new ArrayList<>();
            for (int i = 0; ja != null && i < ja.length(); i++) {
                ThemeTrackItem item = ThemeTrackItem.parse(width, height,
                        ja.getJSONObject(i));
                if (item != null)
                    items.add(item);
            }
            int begin = (int) (jo.getDouble("begintime") * 1000);
            int duration = (int) (jo.getDouble("duration") * 1000);
            String type = jo.getString("type");
            return new ThemeTrack(begin, duration, width, height, type, items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static class ThemeTrackItem {
        int time;
        float left;
        float top;
        int centerX;
        int centerY;
        float scaleX;
        float scaleY;
        int fadeIn;
        int fadeOut;
        RectF showRect;
        RectF clipRect;

        /**
         * (x, y) is taken as the centre of a width by height box, and zero scales count as 1. When
         * both scales exceed 1, showRect keeps the unscaled box and clipRect becomes the frame
         * shrunk by 1/scale around (cx, cy). Otherwise any scale other than 1 resizes showRect
         * around (cx, cy), and clipRect stays null.
         */
        static ThemeTrackItem parse(int width, int height, JSONObject jo)
                throws JSONException {
            ThemeTrackItem item = new ThemeTrackItem();
            item.time = (int) (jo.getDouble("tp") * 1000);
            item.left = (float) jo.getDouble("x") - width / 2f;
            item.top = (float) jo.getDouble("y") - height / 2f;
            item.centerX = jo.getInt("cx");
            item.centerY = jo.getInt("cy");
            item.scaleX = (float) jo.getDouble("sw");
            item.scaleX = item.scaleX == 0 ? 1f : item.scaleX;
            item.scaleY = (float) jo.getDouble("sh");
            item.scaleY = item.scaleY == 0 ? 1f : item.scaleY;
            item.showRect = new RectF(item.left, item.top, item.left + width,
                    item.top + height);
            // Example: a 100 by 100 frame with sw = sh = 2 and cx = cy = 50 maps to 25..75 on each
            // axis, giving a clip rect of 0.25 to 0.75.
            if (item.scaleX > 1f && item.scaleY > 1f) {
                RectF r = new RectF(0, 0, width, height);
                item.clipRect = new RectF(r);
                // The shared matrix is reset before each use so no earlier transform carries over.
                ThemeHelper.getInstance().matrix.reset();
                ThemeHelper.getInstance().matrix.setScale(1f / item.scaleX,
                        1f / item.scaleY, item.centerX, item.centerY);
                ThemeHelper.getInstance().matrix.mapRect(item.clipRect, r);
                item.clipRect.left = item.clipRect.left / width;
                item.clipRect.right = item.clipRect.right / width;
                item.clipRect.top = item.clipRect.top / height;
                item.clipRect.bottom = item.clipRect.bottom / height;
            } else if (item.scaleX != 1f || item.scaleY != 1f) {
                RectF r = new RectF(item.showRect);
                ThemeHelper.getInstance().matrix.reset();
                ThemeHelper.getInstance().matrix.setScale(item.scaleX,
                        item.scaleY, item.centerX, item.centerY);
                ThemeHelper.getInstance().matrix.mapRect(item.showRect, r);
            }
            // Example: a 100 by 100 frame with x = y = 50 and scale 1 gives a box of 0..100 on
            // each axis, which becomes 0..1.
            item.showRect.left = item.showRect.left / width;
            item.showRect.right = item.showRect.right / width;
            item.showRect.top = item.showRect.top / height;
            item.showRect.bottom = item.showRect.bottom / height;
            // "fi" and "fo" are multiplied by 1000 and truncated to int, like "tp" above.
            item.fadeIn = (int) (jo.getDouble("fi") * 1000);
            item.fadeOut = (int) (jo.getDouble("fo") * 1000);
            return item;
        }
    }
}
