package com.rd.xpk.editor.modal;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Several items of one scene handed on as a single entry.
 */
public class MediaObjectGroup extends VisualMediaObject {
    private final List<VisualMediaObject> members;

    public MediaObjectGroup(List<VisualMediaObject> members) {
        // This is a copy, so later changes to the caller's list do not change the group.
        // getMediaObjects returns this copy itself.
        this.members = new ArrayList<>(members);
    }

    public List<VisualMediaObject> getMediaObjects() {
        return members;
    }

    /** The span of the members on the timeline (a member without a timeline counts its own length). */
    @Override
    protected int getDuration(boolean rawTimeline) {
        int from = Integer.MAX_VALUE, to = 0;
        for (VisualMediaObject item : members) {
            from = Math.min(from, item.getTimelineFrom());
            // Example: members at 1000..3000 and 2000..5000 give 4000.
            to = Math.max(to, item.getTimelineTo() > 0 ? item.getTimelineTo()
                    : item.getTimelineFrom() + item.getDuration(rawTimeline));
        }
        // An empty group has length 0 rather than 0 - MAX_VALUE.
        return members.isEmpty() ? 0 : to - from;
    }

    @Override
    public void applyOutputRectangle(int width, int height, EnhanceVideoEditor editor) {
        for (VisualMediaObject item : members) {
            item.applyOutputRectangle(width, height, editor);
        }
    }

    @Override
    public float getDisAspectRatio(float defAsp) {
        // Only the first member's ratio counts.
        return members.isEmpty() ? defAsp : members.get(0).getDisAspectRatio(defAsp);
    }

    @Override
    protected int getMediaObjectType() {
        return 6;
    }
}
