/*
 * Builds one move animation over a span given in seconds and turned into milliseconds. Its
 * keyframes on the unit rectangle start at full size, place a 70% copy and then the full rectangle
 * at both 100 and 200, and hold full size until 500. The scaling uses the matrix shared with
 * AnimationEffectsSource.
 */
package com.rd.vecore.utils.subtitle;

import android.graphics.RectF;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

class AnimationEffectProvider implements AnimationEffectsSource.EffectBuilder {

	private int duration = 500;

	public AnimationEffectProvider() {
	}

	@Override
	public List<AnimationEffects> build(float start, float end, EffectResourceStore resourceStore) {
		List<AnimationEffects> mList = new ArrayList<AnimationEffects>();
		AnimationEffects curEffect = new AnimationEffects(duration, MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE,
				(int) (start * 1000), (int) (end * 1000));
		RectF fullRect = new RectF(0, 0, 1, 1);
		RectF shrunkRect = new RectF(fullRect);
		AnimationEffectsSource.matrix.reset();
		AnimationEffectsSource.matrix.setScale(0.7f, 0.7f, 0.5f, 0.5f);
		// Scaling by 0.7 about (0.5, 0.5) maps 0..1 to 0.15..0.85 on both axes, so the shrunk
		// rectangle stays centered.
		AnimationEffectsSource.matrix.mapRect(shrunkRect, fullRect);
		curEffect.addClipTime(fullRect, 0);// 添加0时的特效
		curEffect.addClipTime(shrunkRect, 100);// 添加100时的特效
		curEffect.addClipTime(fullRect, 100);// 添加100时的特效
		curEffect.addClipTime(shrunkRect, 200);// 添加200时的特效
		curEffect.addClipTime(fullRect, 200);// 添加200时的特效
		curEffect.addClipTime(fullRect, 500);// 添加特效结束时间

		mList.add(curEffect);
		return mList;
	}

}
