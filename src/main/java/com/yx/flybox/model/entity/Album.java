/*
 * Image album keyed by its path, holding a cover image and a list of images.
 */
package com.yx.flybox.model.entity;

import android.text.TextUtils;

import me.nereo.multi_image_selector.bean.Image;

import java.util.List;

public class Album {

    public String path;
    public String name;
    public Image cover;
    public List<Image> images;

    @Override
    public boolean equals(Object o) {
        // A non-Album argument fails the cast; the stack trace is printed and identity equality
        // decides instead.
        try {
            Album other = (Album) o;
            // Two albums with null paths compare equal; hashCode below matches.
            return TextUtils.equals(other.path, path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, so albums with equal paths always share a hash.
        return path == null ? 0 : path.hashCode();
    }
}
