/*
 * Adds a veto hook to UploadListener for replacing a registered listener.
 */
package com.yx.flybox.upload;

public interface UploadExtendListener extends UploadListener {
    boolean onBreakAway(UploadListener listener);
}
