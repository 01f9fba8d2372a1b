/*
 * Immutable pair of a status code and an untyped payload, both fixed at construction. Whoever
 * reads getContent must cast it.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * 插件回调宿主的消息：256 登录，512 支付
 */
public class BaseEntity {

    private final int status;
    private final Object content;

    public BaseEntity(int status, Object content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public Object getContent() {
        return content;
    }
}
