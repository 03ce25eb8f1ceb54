/*
 * Media item holding a url, a status flag and an isCallStarted flag that starts false.
 */
package com.yx.flybox.model.entity;

public class MediaModel {
    public String url = null;
    public boolean status = false;
    public boolean isCallStarted = false;

    public MediaModel(String url, boolean status) {
        this.url = url;
        this.status = status;
    }


}
