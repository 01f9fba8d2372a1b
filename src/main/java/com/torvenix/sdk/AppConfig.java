/*
 * Shared holder whose public fields receive the update-check answer and are read by UpdateDialog.
 * Until they are filled, the fields hold null or 0.
 */
package com.torvenix.sdk;

/**
 * 插件更新信息（检查更新接口返回）
 */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    public String pluginUrl;
    public String md5;
    public int packageSize;
    public String updateContent;
    /** 1：弹窗询问用户是否更新；其他：静默下载 */
    public int downloadMode;
    public String packageVersionName;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * updateContent is left out of this string.
     */
    @Override
    public String toString() {
        return "AppConfig{pluginUrl=" + pluginUrl + ", md5=" + md5 + ", packageSize=" + packageSize
                + ", downloadMode=" + downloadMode + ", packageVersionName=" + packageVersionName + "}";
    }
}
