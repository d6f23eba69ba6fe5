/*
 * Stand-in for Matisse's SelectionSpec (com.zhihu.matisse), which can't be had here: the picker
 * settings shared with MatisseActivity.
 */
package com.zhihu.matisse;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.Set;

public final class SelectionSpec {
    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypes = MimeType.ofImage();
    public boolean showSingleMediaType;
    public boolean countable;
    public int themeId;
    public int maxSelectable = 1;
    public ImageEngine imageEngine;
    public float thumbnailScale = 0.5f;

    public static SelectionSpec getInstance() {
        return instance;
    }

    static SelectionSpec reset() {
        instance = new SelectionSpec();
        return instance;
    }
}
