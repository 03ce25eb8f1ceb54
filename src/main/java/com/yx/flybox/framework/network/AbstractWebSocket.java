/*
 * Sends WebSocket messages tagged with the calling method's WebAction value plus a seed, and
 * returns the manager's response. A seed comes from WebActionSeed, is empty for send-only actions,
 * or else is drawn from a shared counter.
 */
package com.yx.flybox.framework.network;

import com.zalvatia.exception.AfToastException;
import com.zalvatia.util.java.AfStackTrace;
import com.yx.flybox.annotation.WebAction;
import com.yx.flybox.annotation.WebActionSeed;
import com.yx.flybox.annotation.WebActionSendOnly;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.application.WebSocketManager;

/**
 * 公共的 WebSocket 请求类
 */
public abstract class AbstractWebSocket {

    /**
     * Shared counter behind generated seeds; only changed inside synchronized buildSeed.
     */
    static int seed = 0;

    /**
     * 请求参数 示例
     * <p>
     * 参数 只有一个   tag$param$
     * <p>
     * 参数 两个  tag$param0$param1 ; tag 由 Action 和 seed 组成
     * <p>
     * 只接受 2个 参数 或 一个参数
     */
    protected static WebSocketManager.WebSocketResponse send(String... param) throws Exception {
        // Level 1 reads the annotations of the method that called send, so send must be called
        // directly from the annotated method.
        WebAction action = AfStackTrace.getCurrentMethodAnnotation(WebAction.class, 1);
        WebActionSeed seed = AfStackTrace.getCurrentMethodAnnotation(WebActionSeed.class, 1);
        WebActionSendOnly send = AfStackTrace.getCurrentMethodAnnotation(WebActionSendOnly.class, 1);
        if (action == null) {
            throw new AfToastException("未指定Action");
        }
        WebSocketManager manager = FlyBoxService.getWebSocketManager();
        String tag = action.value() + buildSeed(seed, send);
        // One argument gives "tag$p0$"; any other count uses param[0] and param[1], so at least
        // one is needed and extras are ignored.
        return (param.length == 1)
                ? manager.send(tag, String.format("%s$%s$", tag, param[0]), send != null)
                : manager.send(tag, String.format("%s$%s$%s", tag, param[0], param[1]), send != null);
    }

    protected static synchronized String buildSeed(WebActionSeed wseed, WebActionSendOnly send) {
        String seedstr;
        if (send != null) {
            seedstr = "";
        } else if (wseed != null) {
            seedstr = wseed.value();
        } else {
            // Wraps before overflow: the first generated seed is "-1", and after 999999999 the
            // next is "-0".
            seed = (seed + 1) % 1000000000;
            seedstr = "-" + seed;
        }
        return seedstr;
    }
}
