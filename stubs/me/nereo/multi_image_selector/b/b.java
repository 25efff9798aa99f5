/*
 * Replacement for the image bean of the multi-image-selector library, which no registry serves:
 * an image's path, name and time, equal by path. The class name is the one the app's code uses.
 */
package me.nereo.multi_image_selector.b;

import android.text.TextUtils;

public class b {
    public String path;
    public String name;
    public long time;

    public b(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof b) {
            return TextUtils.equals(path, ((b) o).path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
