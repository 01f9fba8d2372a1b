/*
 * Callback for a single result; UpdateDialog uses it with Boolean to report the user's choice.
 */
package com.torvenix.sdk;

/**
 * 插件加载、下载、更新弹窗的结果回调
 */
public interface InitCallback<T> {

    void onResult(T result);
}
