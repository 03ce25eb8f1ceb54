/*
 * Prefix markers that identify message bodies carrying an image, a file, or JSON.
 */
package com.yx.flybox.constant;

/**
 * 消息主体头部标识
 */
public class MessageContentTag {
    public static final String TAG_IMG = "@IMG:";
    public static final String TAG_FILE = "@FILE:";
    public static final String TAG_JSON = "⊙";
}
