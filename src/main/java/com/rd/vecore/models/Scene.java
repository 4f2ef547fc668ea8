/*
 * Groups one or more MediaObject clips into a scene, together with an optional Transition to the
 * next scene and a PermutationMode. Filter calls fan out to every clip in list order. The
 * permutation mode decides how the scene's duration and display aspect are derived from its clips.
 * Only the clip list, transition and mode are parceled; disAspectRatio is not, so an unparceled
 * scene has the 0.75 default.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.xpk.editor.modal.AspectMediaObject;

import java.util.ArrayList;
import java.util.List;

public class Scene implements Parcelable, VisualFilterInterface, AspectMediaObject {
    /**
     * Default display ratio, which is also the starting value of disAspectRatio.
     */
    private final float defaultDisAspectRatio = 0.75f;// 设置的模式比例,默认0.75
    private List<MediaObject> mediaObjectList;
    private Transition transition;
    private PermutationMode permutationMode = PermutationMode.LINEAR_MODE;


    private float disAspectRatio = defaultDisAspectRatio;

    public void setDisAsp(float disAsp) {
        // Clamped to 0.1..2, so 3 becomes 2 and 0.05 becomes 0.1. The value is used only in
        // COMBINATION_MODE.
        this.disAspectRatio = Math.max(0.1f, Math.min(disAsp, 2f));
    }

    public Scene() {
        super();
    }

    public Scene(String filePath) throws InvalidArgumentException {
        super();
        // A path that is not media throws and leaves the scene empty.
        addMedia(filePath);

    }

    /**
     * Reads clips, transition and mode ordinal in the order writeToParcel writes them; -1 means a
     * null mode.
     */
    protected Scene(Parcel in) {
        super();
        mediaObjectList = in.createTypedArrayList(MediaObject.CREATOR);
        transition = in.readParcelable(Transition.class.getClassLoader());
        int tmpPermutationMode = in.readInt();
        permutationMode = tmpPermutationMode == -1 ? null : PermutationMode.values()[tmpPermutationMode];
    }


    /**
     * 添加一个媒体
     *
     * @param filePath 一个视频文件路径或一个图片文件路径
     * @return
     * @throws InvalidArgumentException
     */
    public MediaObject addMedia(String filePath)
            throws InvalidArgumentException {
        // The clip is built before the list is touched, so a failing path leaves the list
        // unchanged.
        MediaObject mediaObject = new MediaObject(filePath);
        if (mediaObjectList == null) {
            mediaObjectList = new ArrayList<>();
        }
        mediaObjectList.add(mediaObject);
        return mediaObject;
    }

    /**
     * 添加一个媒体对象
     *
     * @param mediaObject
     */
    public void addMedia(MediaObject mediaObject) {
        if (mediaObjectList == null) {
            mediaObjectList = new ArrayList<>();
        }
        mediaObjectList.add(mediaObject);

    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> fxlist) throws InvalidArgumentException {
        // Applied one clip at a time. If a clip throws, earlier clips keep the new filters and
        // later ones keep the old.
        for (int i = 0; mediaObjectList != null && i < mediaObjectList.size(); i++) {
            mediaObjectList.get(i).changeFilterList(fxlist);
        }
    }

    @Override
    public void changeFilter(int filterID, float... params) throws InvalidArgumentException {
        for (int i = 0; mediaObjectList != null && i < mediaObjectList.size(); i++) {
            mediaObjectList.get(i).changeFilter(filterID, params);
        }
    }

    @Override
    public void changeFilter(VisualFilterConfig config) throws InvalidArgumentException {
        for (int i = 0; mediaObjectList != null && i < mediaObjectList.size(); i++) {
            mediaObjectList.get(i).changeFilter(config);
        }
    }

    public List<MediaObject> getAllMedia() {
        return mediaObjectList;
    }

    /**
     * 设置当前场景与下一场景间的切换转场
     *
     * @param type
     * @param grayAlphaPath
     * @return
     */
    public Transition setTransition(TransitionType type, String grayAlphaPath) {
        // An existing transition is updated in place and keeps its title and duration.
        if (null == transition) {
            transition = new Transition(type, grayAlphaPath);
        } else {
            transition.setType(type);
            transition.setGrayAlphaPath(grayAlphaPath);
        }
        return transition;
    }

    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    /**
     * 获取切换转场
     *
     * @return
     */
    public Transition getTransition() {
        return transition;
    }

    public float getDuration() {
        float duration = 0;
        if (mediaObjectList == null) {
            return duration;
        }
        // COMBINATION_MODE takes the longest clip.
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            for (MediaObject media : mediaObjectList) {
                duration = Math.max(duration, media.getDuration());
            }
        } else {
            for (MediaObject media : mediaObjectList) {
                // Any other mode, including null, keeps a running minimum: clips of 4 and 6
                // seconds give 4. A running value of 0 or less is replaced by the next clip's
                // duration instead of being compared with it.
                if (duration <= 0) {
                    duration = media.getDuration();
                } else {
                    duration = Math.min(duration, media.getDuration());
                }
            }
        }
        return duration;
    }

    /**
     * 合成模式
     *
     * @param permutationMode
     */
    public void setPermutationMode(PermutationMode permutationMode) {
        this.permutationMode = permutationMode;
    }

    public PermutationMode getPermutationMode() {
        return permutationMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mediaObjectList);
        dest.writeParcelable(transition, flags);
        dest.writeInt(permutationMode == null ? -1 : permutationMode.ordinal());
    }

    public static final Creator<Scene> CREATOR = new Creator<Scene>() {
        @Override
        public Scene createFromParcel(Parcel in) {
            return new Scene(in);
        }

        @Override
        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };

    /**
     * 根据合成类型获取可预览的比例
     *
     * @param defAsp
     * @return
     */
    @Override
    public float getDisAspectRatio(float defAsp) {
        // In other modes a single clip supplies its own ratio; several clips or none fall back to
        // defAsp.
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            return disAspectRatio;
        } else if (mediaObjectList != null && mediaObjectList.size() == 1)
            return mediaObjectList.get(0).getDisAspectRatio(defAsp);
        return defAsp;

    }

    public boolean isMultiMediaObjects() {
        // True only for two or more clips; a null list counts as none.
        return mediaObjectList != null && mediaObjectList.size() > 1;
    }

}
