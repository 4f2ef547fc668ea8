/*
 * Event carrying one MediaInfo in a public field; unlike MediaFolderEvent it does not extend
 * BaseEvent.
 */
package com.beldarex.loveeditor.event;

import com.beldarex.loveeditor.data.MediaInfo;

/**
 * @Package com.beldarex.loveeditor.event
 * @class MediaSelectionEvent
 */
public class MediaSelectionEvent {
    public MediaInfo mediaInfo;

    public MediaSelectionEvent(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
