/*
 * Turns a SubtitleObject, with times in seconds and a show rectangle in 0..1 units, into
 * SubtitleEffectsObject entries in milliseconds and pixels. The static createSubtitleEffect makes
 * one plain entry for a size passed in. buildEffects uses the size stored by setVideoSize and,
 * when the caption carries a CaptionAnimation, chains intro, still and tail entries, each starting
 * where the last added one ends. rectAt and scaleRect give the start or end rectangle of move and
 * zoom pieces.
 */
package com.rd.vecore.utils.subtitle;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.SubtitleObject;
import com.rd.vecore.models.caption.CaptionAnimation;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;

public class CaptionEffectUtils {
	/**
	 * Starts at 0 by 0, so before setVideoSize every show rectangle scales to zero size.
	 */
	private VirtualVideo.Size size = new VirtualVideo.Size(0, 0);

	public CaptionEffectUtils() {
	}

	/**
	 * 构建工作特效
	 */
	public static SubtitleEffectsObject createSubtitleEffect(SubtitleObject data, VirtualVideo.Size size) {
		SubtitleEffectsObject subtitleEffectsObject = new SubtitleEffectsObject(data.getPath(), data.getWidth(),
				data.getHeight());
		subtitleEffectsObject.setSmartFadeInOut(true);
		RectF mRect = null;
		// Without a show rectangle, null is passed on to setShowRectangle as both start and end.
		if (data.getShowRectF() != null) {
			mRect = new RectF(data.getShowRectF());
			// Example: left 0.1 with a width of 1280 becomes 128 pixels.
			mRect.left *= size.width;
			mRect.right *= size.width;
			mRect.top *= size.height;
			mRect.bottom *= size.height;
		}
		subtitleEffectsObject.setTimelineRange(toMillis(data.getTimelineStart()), toMillis(data.getTimelineEnd()));
		// Fade times are used as given, without being limited to the timeline span.
		subtitleEffectsObject.setFadeInOut(toMillis(data.getFadeInTime()), toMillis(data.getFadeOutTime()));
		subtitleEffectsObject.setShowRectangle(mRect, mRect, size.width, size.height);
		return subtitleEffectsObject;
	}

	public void setVideoSize(VirtualVideo.Size size) {
		// Copies the width and height into this object's own size, so later changes to the
		// caller's object have no effect here.
		this.size.set(size.width, size.height);
	}

	/**
	 * Returns a rectangle of the same size centered on a point given in 0..1 units. Example: size
	 * 1000 wide with x 0.5 gives center x 500. A null point returns a copy of the rectangle, and a
	 * null rectangle (a caption with no show rectangle) stays null.
	 */
	private RectF rectAt(RectF rectF, PointF pointF) {
		if (rectF == null) {
			return null;
		}
		if (pointF != null) {
			float width = rectF.width();
			float height = rectF.height();
			float centerX = size.width * pointF.x;
			float centerY = size.height * pointF.y;
			float halfWidth = width / 2;
			float halfHeight = height / 2;
			return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
		} else {
			return new RectF(rectF);
		}
	}

	/**
	 * Scales the rectangle about its center. The result is kept at least 1.6 wide and high by
	 * growing it from its left and top edges. A negative scale returns an unscaled copy, and a null
	 * rectangle stays null.
	 */
	private RectF scaleRect(RectF srcRect, float scale) {
		if (srcRect == null) {
			return null;
		}
		if (scale >= 0) {
			Matrix matrix = new Matrix();
			// Example: scale 0.5 on (0, 0, 100, 40) gives (25, 10, 75, 30). Scale 0 collapses it
			// to the point (50, 20), which the size floor below grows to (50, 20, 51.6, 21.6).
			matrix.postScale(scale, scale, srcRect.centerX(), srcRect.centerY());
			RectF retF = new RectF();
			matrix.mapRect(retF, srcRect);

			float width = retF.width();
			float height = retF.height();
			if (width < 1.6f || height < 1.6f) {
				retF.set(retF.left, retF.top, retF.left + Math.max(1.6f, width), retF.top + Math.max(1.6f, height));
			}

			return retF;
		} else {
			return new RectF(srcRect);
		}
	}

	/**
	 * 时间单位转换 秒-》毫秒
	 */
	private static int toMillis(float v) {
		return (int) (v * 1000);
	}

	private final String name = "captionEffectUtils";

	/**
	 * Splits one caption into up to three timeline pieces: an animated intro, a still middle, and
	 * an animated tail. All times are in milliseconds. The show rectangle is stored in 0..1 units
	 * and scaled by the size set through setVideoSize, so setVideoSize must be called first.
	 */
	public ArrayList<com.rd.xpk.editor.modal.SubtitleEffectsObject> buildEffects(SubtitleObject data) {
		ArrayList<com.rd.xpk.editor.modal.SubtitleEffectsObject> mList = new ArrayList<com.rd.xpk.editor.modal.SubtitleEffectsObject>();
		com.rd.xpk.editor.modal.SubtitleEffectsObject subtitleEffectsObject = new SubtitleEffectsObject(data.getPath(),
				data.getWidth(), data.getHeight());
		subtitleEffectsObject.setSmartFadeInOut(true);
		RectF mRect = null;
		if (data.getShowRectF() != null) {
			mRect = new RectF(data.getShowRectF());
			mRect.left *= size.width;
			mRect.right *= size.width;
			mRect.top *= size.height;
			mRect.bottom *= size.height;
		}

		// stratTime is where the intro ends and endTime is where the tail starts, both in
		// milliseconds.
		int stratTime, endTime;
		CaptionAnimation mCapAn = data.getCaptionAnimation();
		if (mCapAn != null) {
			float fadeIn;
			float fadeOut;
			float tailStart;
			float introEnd;
			// With fade off, both fades are 0, so every later min() against them also gives 0.
			if (mCapAn.isFade()) {
				fadeIn = data.getFadeInTime();
				fadeOut = data.getFadeOutTime();
				// Each animation branch below overwrites this fade pair on the intro entry. A type
				// that matches none of the four branches adds nothing, and the list comes back
				// empty.
				subtitleEffectsObject.setFadeInOut(toMillis(fadeIn), toMillis(fadeOut));
			} else {
				subtitleEffectsObject.setFadeInOut(toMillis(0), toMillis(0));
				fadeIn = 0;
				fadeOut = 0;
			}
			subtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
			// Caption length in seconds; it bounds how much time the intro and tail may take.
			float timeDur = data.getTimelineEnd() - data.getTimelineStart();

			if (mCapAn.getAnimationType() == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM) {
				float from = mCapAn.getZoomIn();
				float dst = mCapAn.getZoomOut();
				float inDur = mCapAn.getInDuration();
				float outDur = mCapAn.getOutDuration();

				// When intro plus tail plus 2 s reaches the caption length, both are scaled by
				// length/(in+out+2). Example: length 3, in 1, out 1 gives a sum of 4, so each
				// becomes 0.75 and the still part keeps 1.5 s.
				boolean isNeedAdjust = inDur + outDur + 2 >= timeDur;
				if (isNeedAdjust) {
					float sumDur = inDur + outDur + 2;
					inDur = inDur * timeDur / sumDur;
					outDur = timeDur * outDur / sumDur;
				}
				stratTime = toMillis(data.getTimelineStart() + inDur);
				endTime = toMillis(data.getTimelineEnd() - outDur);

				// The intro grows or shrinks from the rectangle scaled by the zoom-in factor to
				// the plain rectangle.
				subtitleEffectsObject.setShowRectangle(scaleRect(mRect, from), mRect, size.width, size.height);
				subtitleEffectsObject.setTimelineRange(toMillis(data.getTimelineStart()), stratTime);
				// The fade-in is capped at the intro length; both values are in seconds before
				// conversion.
				subtitleEffectsObject.setFadeInOut(toMillis(Math.min(fadeIn, inDur)), 0);
				int duration = subtitleEffectsObject.getTimelineTo() - subtitleEffectsObject.getTimelineFrom();
				// A zero-length intro, for example when in-duration is 0, is recycled, and the
				// still piece then starts at the timeline start.
				if (duration > 0) {
					mList.add(subtitleEffectsObject);
				} else {
					subtitleEffectsObject.recycle();
				}

				// Chains to the end of the last added piece, or to the timeline start when the
				// intro was dropped.
				int start = mList.size() >= 1 ? mList.get(mList.size() - 1).getTimelineTo()
						: toMillis(data.getTimelineStart());
				SubtitleEffectsObject stillImage = new SubtitleEffectsObject(data.getPath(), data.getWidth(),
						data.getHeight());
				stillImage.setSmartFadeInOut(true);
				stillImage.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
				// The still piece is added even if it has no length, and it has no fades.
				stillImage.setTimelineRange(start, endTime);
				stillImage.setFadeInOut(0, 0);
				stillImage.setShowRectangle(mRect, mRect, size.width, size.height);
				mList.add(stillImage);

				int start2 = mList.size() >= 1 ? mList.get(mList.size() - 1).getTimelineTo()
						: toMillis(data.getTimelineStart());
				int end2 = toMillis(data.getTimelineEnd());
				// The tail exists only if time is left after the still piece; with out-duration 0
				// the two ends meet and no tail is made.
				if (start2 < end2) {
					SubtitleEffectsObject tailSubtitleObject = new SubtitleEffectsObject(data.getPath(), data.getWidth(),
							data.getHeight());

					tailSubtitleObject.setSmartFadeInOut(true);
					tailSubtitleObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
					tailSubtitleObject.setTimelineRange(start2, end2);

					// The fade-out is capped at the tail length in milliseconds. Example: a 500 ms
					// tail with a 1 s fade-out gets 500.
					int tailFadeOutTime = Math.min(
							tailSubtitleObject.getTimelineTo() - tailSubtitleObject.getTimelineFrom(),
							toMillis(fadeOut));
					tailSubtitleObject.setFadeInOut(0, tailFadeOutTime);
					// The tail goes from the plain rectangle to the rectangle scaled by the
					// zoom-out factor.
					tailSubtitleObject.setShowRectangle(mRect, scaleRect(mRect, dst), size.width, size.height);
					mList.add(tailSubtitleObject);
				}
			} else if (mCapAn.getAnimationType() == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE) {
				PointF firstStart = mCapAn.getPushStartPointF();
				PointF firstEnd = mCapAn.getPushEndPointF();
				// A missing push point falls back to the rectangle's own center in 0..1 units, so
				// that end of the move stays in place. Without a rectangle rectAt ignores the point.
				if (firstStart == null && mRect != null) {
					firstStart = new PointF(mRect.centerX() / size.width, mRect.centerY() / size.height);
				}
				if (firstEnd == null && mRect != null) {
					firstEnd = new PointF(mRect.centerX() / size.width, mRect.centerY() / size.height);
				}
				// introEnd and tailStart hold the same boundaries in seconds; stratTime and
				// endTime are their millisecond forms.
				stratTime = toMillis(data.getTimelineStart() + mCapAn.getInDuration());
				introEnd = data.getTimelineStart() + mCapAn.getInDuration();

				endTime = toMillis(data.getTimelineEnd() - mCapAn.getOutDuration());
				tailStart = data.getTimelineEnd() - mCapAn.getOutDuration();

				// Same proportional rule as the zoom branch. Example: length 2, in 1, out 1 gives
				// a sum of 4, so the intro ends 0.5 s in and the tail starts 0.5 s before the end.
				boolean isNeedAdjust = mCapAn.getInDuration() + mCapAn.getOutDuration() + 2 >= timeDur;

				if (isNeedAdjust) {
					float sumDur = mCapAn.getInDuration() + mCapAn.getOutDuration() + 2;
					introEnd = data.getTimelineStart() + mCapAn.getInDuration() * timeDur / sumDur;
					stratTime = toMillis(introEnd);
					tailStart = data.getTimelineEnd() - mCapAn.getOutDuration() * timeDur / sumDur;
					endTime = toMillis(tailStart);
				}

				// The intro moves from the rectangle centered on the start point to the
				// rectangle's own place.
				subtitleEffectsObject.setShowRectangle(rectAt(mRect, firstStart), mRect, size.width, size.height);
				subtitleEffectsObject.setTimelineRange(toMillis(data.getTimelineStart()), stratTime);
				int duration = subtitleEffectsObject.getTimelineTo() - subtitleEffectsObject.getTimelineFrom();
				// The fade-in is capped at the intro length, here in milliseconds.
				subtitleEffectsObject.setFadeInOut(Math.min(duration, toMillis(fadeIn)), 0);
				if (duration > 0) {
					mList.add(subtitleEffectsObject);
				} else {
					subtitleEffectsObject.recycle();
				}

				SubtitleEffectsObject stillImage = new SubtitleEffectsObject(data.getPath(), data.getWidth(),
						data.getHeight());
				stillImage.setSmartFadeInOut(true);
				int start2 = mList.size() >= 1 ? mList.get(mList.size() - 1).getTimelineTo()
						: toMillis(data.getTimelineStart());
				// The still piece stops where the tail begins.
				int end2 = endTime;
				stillImage.setTimelineRange(start2, end2);
				stillImage.setFadeInOut(0, 0);
				stillImage.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
				stillImage.setShowRectangle(mRect, mRect, size.width, size.height);
				mList.add(stillImage);

				int start3 = mList.size() >= 1 ? mList.get(mList.size() - 1).getTimelineTo()
						: toMillis(data.getTimelineStart());

				int end3 = toMillis(data.getTimelineEnd());
				if (start3 < end3) {
					SubtitleEffectsObject tailSubtitleObject = new SubtitleEffectsObject(data.getPath(), data.getWidth(),
							data.getHeight());
					tailSubtitleObject.setSmartFadeInOut(true);

					tailSubtitleObject.setTimelineRange(start3, end3);
					int tailFadeOutTime = Math.min(
							tailSubtitleObject.getTimelineTo() - tailSubtitleObject.getTimelineFrom(),
							toMillis(fadeOut));
					tailSubtitleObject.setFadeInOut(0, tailFadeOutTime);
					tailSubtitleObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
					// The tail moves from the rectangle's own place to the rectangle centered on
					// the end point.
					tailSubtitleObject.setShowRectangle(mRect, rectAt(mRect, firstEnd), size.width, size.height);
					mList.add(tailSubtitleObject);
				}
			} else if (mCapAn.getAnimationType() == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_EXPAND) {
				// Expand has no tail duration: the tail start is the timeline end, so the still
				// piece runs to the end.
				stratTime = toMillis(data.getTimelineStart() + mCapAn.getInDuration());
				introEnd = data.getTimelineStart() + mCapAn.getInDuration();

				endTime = toMillis(data.getTimelineEnd() - 0);
				tailStart = data.getTimelineEnd() - 0.0f;

				// The test is strictly greater here, unlike the zoom and move branches. Example:
				// in 1 with length 3 gives 3 > 3, so no change; with length 2 the intro ends 2/3 s
				// in.
				boolean isNeedAdjust = mCapAn.getInDuration() + 0 + 2 > timeDur;
				if (isNeedAdjust) {
					float sumDur = mCapAn.getInDuration() + 0 + 2;
					introEnd = data.getTimelineStart() + mCapAn.getInDuration() * timeDur / sumDur;
					stratTime = toMillis(introEnd);
					tailStart = data.getTimelineEnd() - 0.0f * timeDur / sumDur;
					endTime = toMillis(tailStart);
				}

				// Only the intro uses the expand type, with the same rectangle at start and end;
				// the still piece below uses move.
				subtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_EXPAND);
				subtitleEffectsObject.setShowRectangle(mRect, mRect, size.width, size.height);
				subtitleEffectsObject.setTimelineRange(toMillis(data.getTimelineStart()), stratTime);
				int duration = subtitleEffectsObject.getTimelineTo() - subtitleEffectsObject.getTimelineFrom();
				subtitleEffectsObject.setFadeInOut(Math.min(duration, toMillis(fadeIn)), 0);
				if (duration > 0) {
					mList.add(subtitleEffectsObject);
				} else {
					subtitleEffectsObject.recycle();
				}

				SubtitleEffectsObject stillImage = new SubtitleEffectsObject(data.getPath(), data.getWidth(),
						data.getHeight());
				stillImage.setSmartFadeInOut(true);
				int start2 = mList.size() >= 1 ? mList.get(mList.size() - 1).getTimelineTo()
						: toMillis(data.getTimelineStart());
				int end2 = toMillis(data.getTimelineEnd() - 0.0f);
				stillImage.setTimelineRange(start2, end2);
				stillImage.setFadeInOut(0, 0);
				stillImage.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
				stillImage.setShowRectangle(mRect, mRect, size.width, size.height);
				mList.add(stillImage);

				int start3 = mList.size() >= 1 ? mList.get(mList.size() - 1).getTimelineTo()
						: toMillis(data.getTimelineStart());
				int end3 = toMillis(data.getTimelineEnd());
				if (0.0f > 0 && start3 < end3) {
					SubtitleEffectsObject tailSubtitleObject = new SubtitleEffectsObject(data.getPath(), data.getWidth(),
							data.getHeight());

					tailSubtitleObject.setSmartFadeInOut(true);
					tailSubtitleObject.setTimelineRange(start3, end3);
					int tailFadeOutTime = Math.min(
							tailSubtitleObject.getTimelineTo() - tailSubtitleObject.getTimelineFrom(),
							toMillis(fadeOut));
					tailSubtitleObject.setFadeInOut(0, tailFadeOutTime);
					tailSubtitleObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_EXPAND);
					tailSubtitleObject.setShowRectangle(mRect, mRect, size.width, size.height);
					mList.add(tailSubtitleObject);
				}
			} else if (mCapAn.getAnimationType() == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE) {
				// A single entry covers the whole caption, and the fades come from the animation,
				// not from the caption's fade fields.
				subtitleEffectsObject.setTimelineRange(toMillis(data.getTimelineStart()),
						toMillis(data.getTimelineEnd()));
				float fadeI = mCapAn.getFadeIn();
				float fadeO = mCapAn.getFadeOut();
				// Example: length 2 with a fade-in and fade-out of 1 s each gives a sum of 4 > 2,
				// so each fade shrinks to 0.5 s.
				if (fadeI + fadeO + 2 > timeDur) {
					float sumDur = fadeI + fadeO + 2;
					fadeI = fadeI * timeDur / sumDur;
					fadeO = timeDur * fadeO / sumDur;
				}
				subtitleEffectsObject.setFadeInOut(toMillis(fadeI), toMillis(fadeO));
				subtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
				subtitleEffectsObject.setShowRectangle(mRect, mRect, size.width, size.height);
				// A caption with no length yields an empty list after the entry is recycled.
				if (subtitleEffectsObject.getTimelineTo() - subtitleEffectsObject.getTimelineFrom() > 0) {
					mList.add(subtitleEffectsObject);
				} else {
					subtitleEffectsObject.recycle();
				}
			}
		} else {
			// With no animation, the result matches createSubtitleEffect, except that an entry
			// with no length is recycled and not returned.
			subtitleEffectsObject.setTimelineRange(toMillis(data.getTimelineStart()), toMillis(data.getTimelineEnd()));
			subtitleEffectsObject.setFadeInOut(toMillis(data.getFadeInTime()), toMillis(data.getFadeOutTime()));
			subtitleEffectsObject.setShowRectangle(mRect, mRect, size.width, size.height);
			if (subtitleEffectsObject.getTimelineTo() - subtitleEffectsObject.getTimelineFrom() > 0) {
				mList.add(subtitleEffectsObject);
			} else {
				subtitleEffectsObject.recycle();
			}
		}
		return mList;
	}
}
