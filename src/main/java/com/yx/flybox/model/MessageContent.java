/*
 * Message subtype that adds a cmd string; MessageSystem and MessageSendFile build on it.
 */
package com.yx.flybox.model;

public class MessageContent extends Message {
    public String cmd;
}
