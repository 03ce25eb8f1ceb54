/*
 * Sends login, logout and client-info actions over the web socket, each tagged with an action code
 * declared here. resetPassword makes no request.
 */
package com.yx.flybox.api.socket;

import com.zalvatia.exception.AfToastException;
import com.yx.flybox.annotation.WebAction;
import com.yx.flybox.annotation.WebActionSeed;
import com.yx.flybox.annotation.WebActionSendOnly;
import com.yx.flybox.framework.network.AbstractWebSocket;
import com.yx.flybox.model.ClientInfo;
import com.yx.flybox.model.entity.LoginUser;

import java.net.URLEncoder;

public class ClientApi extends AbstractWebSocket {

    public final static int login = 10;
    public final static int logout = 20;
    public final static int friendState = 30;
    public final static int clientInfo = 1;

    @WebAction(login)
    public static LoginUser login(String userName, String pwd, int isRe) throws Exception {
        // User name and password are URL-encoded as UTF-8, so characters such as & cannot split
        // the fields. isRe is sent as a plain number.
        return send("userName=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&isRe=" + isRe).to(LoginUser.class);
    }

    @WebAction(logout)
    @WebActionSendOnly
    public static void logout(String userId) throws Exception {
        send("userId=" + userId);
    }

    @WebAction(clientInfo)
    @WebActionSeed
    public static ClientInfo clientInfo() throws Exception {
        // Also sends a JSON object naming the Android platform.
        return send("clientVersion=1&messageVersion=1", "{\"Platform\":\"Android\"}").to(ClientInfo.class);
    }

    public static void resetPassword(String oldpwd, String newpwd) {
        // Always throws a toast exception saying the server offers no password reset endpoint. No
        // request is made.
        throw new AfToastException("服务器尚未提供密码重置接口");
    }
}
