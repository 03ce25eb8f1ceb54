/*
 * App update notice with downUr, message, new version, its description and needConfirm as text.
 */
package com.yx.flybox.model;

public class UpdateInfo {
    public String downUr;
    public String msg;
    public String appNewVersion;
    public String needConfirm;

    public String appNewVersionDesc;
}
