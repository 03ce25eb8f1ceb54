package com.yx.flybox.model.entity;

/**
 * A media folder on the device: its id, name and the newest video in it (for the thumbnail).
 */
public class BucketEntry {

    public int bucketId;
    public String bucketName;
    public String bucketUrl;

    public BucketEntry() {
    }

    public BucketEntry(int bucketId, String bucketName, String bucketUrl) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.bucketUrl = bucketUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use bucketId only. Name and url are ignored, so two entries for one
        // bucket count as the same in a set or indexOf.
        return o instanceof BucketEntry && ((BucketEntry) o).bucketId == bucketId;
    }

    @Override
    public int hashCode() {
        return bucketId;
    }
}
