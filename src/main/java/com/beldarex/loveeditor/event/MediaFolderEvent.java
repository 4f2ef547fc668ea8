/*
 * Event carrying one MediaInfo, set at construction in a public field.
 */
package com.beldarex.loveeditor.event;

import com.beldarex.loveeditor.data.MediaInfo;

public class MediaFolderEvent extends BaseEvent {
    public MediaInfo mediaInfo;
    public MediaFolderEvent(MediaInfo mediaInfo){
        this.mediaInfo=mediaInfo;
    }
}
