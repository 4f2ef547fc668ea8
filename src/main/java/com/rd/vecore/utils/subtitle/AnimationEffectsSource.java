package com.rd.vecore.utils.subtitle;

import android.graphics.Matrix;

import com.rd.vecore.models.EffectResource;
import com.rd.vecore.models.EffectResourceStore;
import com.rd.vecore.models.EffectType;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.ImageObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an animation effect (TREMBLE..SPOTLIGHT) into engine animation effects.
 */
public class AnimationEffectsSource {

    /**
     * Builds the engine effects for a span in seconds.
     */
    public interface EffectBuilder {
        /**
         * start and end are in seconds; resourceStore may be null.
         */
        List<AnimationEffects> build(float start, float end, EffectResourceStore resourceStore);
    }

    /**
     * Shared by the builders; reset it before use.
     */
    public static Matrix matrix = new Matrix();

    /**
     * The spotlight filter over the span.
     */
    private static final EffectBuilder SPOTLIGHT = new EffectBuilder() {
        @Override
        public List<AnimationEffects> build(float start, float end, EffectResourceStore store) {
            List<AnimationEffects> list = new ArrayList<AnimationEffects>();
            // Seconds become ms, truncated: 1.25..3.5 gives 1250..3500.
            list.add(new AnimationEffects(ImageObject.FILTER_TYPE_SPOT_LIGHTS,
                    (int) (start * 1000), (int) (end * 1000)));
            return list;
        }
    };

    /**
     * Null for a type with no builder.
     */
    public static List<AnimationEffects> createEffects(EffectResource resource) {
        EffectBuilder builder = null;
        if (resource.getEffectType() == EffectType.TREMBLE) {
            // A fresh provider on each call, unlike the shared SPOTLIGHT builder.
            builder = new AnimationEffectProvider();
        } else if (resource.getEffectType() == EffectType.SPOTLIGHT) {
            builder = SPOTLIGHT;
        }
        // SLOW and REVERSE reach this return.
        if (builder == null) {
            return null;
        }
        // The store is passed through unchanged; SPOTLIGHT ignores it.
        return builder.build(resource.getTimeStart(), resource.getTimeEnd(),
                resource.getResourceStore());
    }
}
