package com.rd.vecore.utils.subtitle;

import android.graphics.RectF;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.MediaObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject.AnimationType;
import com.rd.xpk.editor.modal.MediaObject.InterpolationType;

/**
 * Keyframe animation of a media object on the engine's image and video objects.
 */
public class AnimationUtils {

    /**
     * A rectangle in 0..1 units to pixels of the video size; null means the whole frame.
     */
    public static RectF toRectF(RectF rect, VirtualVideo.Size size) {
        if (rect == null) {
            return new RectF(0, 0, size.width, size.height);
        }
        // Example: (0.25, 0, 0.75, 1) on 1280 x 720 gives (320, 0, 960, 720). Nothing is clamped,
        // so values outside 0..1 land outside the frame.
        return new RectF(rect.left * size.width, rect.top * size.height,
                rect.right * size.width, rect.bottom * size.height);
    }

    /**
     * One segment, from the pose at fromTime (seconds) to the keyframe: the show rectangle,
     * angle, fades and timeline (ms), moving with the keyframe's interpolation. A keyframe with
     * no rectangle keeps the start rectangle. The target is bound to the media so later filter changes reach it.
     */
    public static void applyAnimation(ImageObject target, MediaObject media,
                                      VirtualVideo.Size size, int startAngle, RectF startRect,
                                      float fromTime, AnimationObject to) {
        // When the keyframe has no rectangle, the same startRect object is passed as both ends.
        RectF endRect = to.getRectPosition() != null ? toRectF(to.getRectPosition(), size)
                : startRect;
        // Seconds are converted to ms and truncated: 1.2349 s gives 1234 ms.
        target.setTimelineRange((int) (fromTime * 1000), (int) (to.getAtTime() * 1000));
        target.setShowRectangle(startRect, endRect);
        target.setShowAngle(startAngle, to.getRotate());
        // Fades are in seconds on the keyframe and in ms on the target.
        target.setFadeInOut((int) (to.getFadeIn() * 1000), (int) (to.getFadeOut() * 1000));
        // The two interpolation enums are declared in the same order.
        target.setAnimationType(AnimationType.MO_ANIMATION_TYPE_MOVE,
                to.getAnimationInterpolation() == null ? InterpolationType.LINER
                        : InterpolationType.values()[to.getAnimationInterpolation().ordinal()]);
        media.addbindImageObjectInternal(target);
    }
}
