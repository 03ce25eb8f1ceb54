/*
 * Maps the command named in a JSON message body to the Message subclass GsonUtil builds from it;
 * field only names the key cmd and carries no class.
 */
package com.yx.flybox.constant;

import android.text.TextUtils;

import com.andrestful.util.GsonUtil;
import com.yx.flybox.model.Message;
import com.yx.flybox.model.MessageInvite;
import com.yx.flybox.model.MessageQuitGroup;
import com.yx.flybox.model.MessageSendFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息Json字符串转换对象类型
 */
public enum MessageJsonType {
    field("cmd", null),
    invite("InviteGroupMember", MessageInvite.class),
    join("JoinGroup", MessageQuitGroup.class),
    quit("QuitGroup", MessageQuitGroup.class),
    file("SendFile", MessageSendFile.class);

    public final String type;
    public final Class<? extends Message> clazz;

    MessageJsonType(String cmd, Class<? extends Message> clazz) {
        this.type = cmd;
        this.clazz = clazz;
    }

    /**
     * Compares cmd with each type string in turn; returns null when none matches, including for a
     * null cmd.
     */
    public static MessageJsonType from(String cmd) {
        for (MessageJsonType value : values()) {
            if (TextUtils.equals(cmd, value.type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * content must be non-null, and malformed JSON is printed and yields null. Example:
     * ⊙{"cmd":"QuitGroup"} loses its marker, matches quit and becomes a MessageQuitGroup.
     */
    public static Message convert(String content) {
        Message message = null;
        try {
            if (content.startsWith(MessageContentTag.TAG_JSON)) {
                content = content.substring(1);
            }
            String cmd = new JSONObject(content).optString(field.type, null);
            if (cmd == null) {
                // Falls back to the type key; when that is missing too, optString gives an empty
                // string, which matches no entry.
                cmd = new JSONObject(content).optString("type");
            }
            MessageJsonType type = cmd == null ? null : from(cmd);
            message = type == null ? null : GsonUtil.toObject(content, type.clazz);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }
}
