/*
 * Replacement for the image bean of the multi-image-selector library, which no registry serves:
 * an image's path, name and time, equal by path.
 */
package me.nereo.multi_image_selector.bean;

import android.text.TextUtils;

public class Image {
    public String path;
    public String name;
    public long time;

    public Image(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Image) {
            return TextUtils.equals(path, ((Image) o).path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
