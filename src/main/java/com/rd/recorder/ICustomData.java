package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * Source of the custom overlay bitmap drawn over the preview.
 */
interface ICustomData {
    /**
     * The view passes this source to its renderer, which asks it for the bitmap.
     */
    Bitmap getBmp();
}
