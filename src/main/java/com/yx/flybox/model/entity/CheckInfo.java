/*
 * File check fields for dir, codes, name and size; every string starts empty and every number
 * starts at zero.
 */
package com.yx.flybox.model.entity;

public class CheckInfo {
    public String dir = "";
    public String pCode = "";
    public int byPartCode = 0;
    public long size = 0;
    public String code= "";
    public String name= "";
}
