package com.rd.vecore.utils.subtitle;

import com.rd.vecore.models.EffectResource;
import com.rd.vecore.models.EffectType;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;

import java.util.List;

/**
 * Applies a time effect to the video objects whose timeline meets its span. SLOW takes its
 * speed from the first extra argument (a number), else plays at half speed. REVERSE has no
 * engine member on a playing object (ExportUtils reverses a file), so it changes nothing here.
 */
public class EffectApplier {

    public static void apply(EffectResource effect, List<VisualMediaObject> objects,
                             Object[] extraArgs) {
        // Seconds are converted to ms and truncated. The span is half-open, so an object ending at
        // 2000 ms misses an effect that starts at 2000 ms.
        int from = (int) (effect.getTimeStart() * 1000);
        int to = (int) (effect.getTimeEnd() * 1000);
        for (VisualMediaObject mo : objects) {
            if (!(mo instanceof VideoObject) || mo.getTimelineFrom() >= to
                    || mo.getTimelineTo() <= from) {
                continue;
            }
            if (effect.getEffectType() == EffectType.SLOW) {
                float speed = 0.5f;
                if (extraArgs != null && extraArgs.length > 0 && extraArgs[0] instanceof Number) {
                    speed = ((Number) extraArgs[0]).floatValue();
                }
                ((VideoObject) mo).setSpeed(speed);
            }
        }
    }
}
