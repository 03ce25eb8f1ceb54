// Stand-in for the multi-image-selector library: a small working replacement written from its callers.
package me.nereo.multi_image_selector.bean;

/**
 * An image on the device.
 */
public class Image {

    public String path;
    public String name;
    /** Date added, in milliseconds. */
    public long time;

    public Image() {
    }

    public Image(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Image && path != null && path.equals(((Image) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
