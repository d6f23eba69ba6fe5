/*
 * Stand-in for Matisse's ImageEngine (com.zhihu.matisse.engine), which can't be had here. Only
 * the member the picker calls.
 */
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    /**
     * Shows the image at uri in imageView, decoded to about resize pixels square.
     */
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
}
