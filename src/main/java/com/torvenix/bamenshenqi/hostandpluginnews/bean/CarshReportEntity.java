/*
 * Serializable crash record built from a game id and the stack-trace text; every other field comes
 * from an initializer that reads Build and BMUser.BMID at construction. MyCrashHandler writes one
 * of these to a file when a thread dies and reads it back later. Changing an initializer changes
 * every new report.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.os.Build;

import com.torvenix.sdk.BMUser;

import java.io.Serializable;

/**
 * 崩溃日志，保存到本地，下次登录时上报
 */
public class CarshReportEntity implements Serializable {

    /**
     * Kept fixed so reports saved earlier still deserialize. Changing this value makes reading
     * older saved files throw.
     */
    private static final long serialVersionUID = 1L;

    /** 崩溃；1、2 为 SDK 自身的错误 */
    public static final int ERROR_CODE_CRASH = 0;

    private final int gameId;
    private final String logInfo;
    private final int errorCode = ERROR_CODE_CRASH;
    /**
     * Brand and model are joined with an underscore when the object is built, so a saved report
     * keeps the device it crashed on.
     */
    private final String deviceModel = Build.BRAND + "_" + Build.MODEL;
    private final String deviceSystem = Build.VERSION.RELEASE;
    private final int terminalType = 1;
    private final int userId = -1;
    private final String version = "2.9.0";
    private final String versionCode = "290000";
    private final int edition = 0;
    /**
     * BMUser.BMID is the constant 1, so every report carries platformId 4, productId 15 and
     * statisticsNo "400".
     */
    private final int platformId = BMUser.BMID == 1 ? 4 : 1;
    private final int productId = BMUser.BMID == 1 ? 15 : 4;
    private final String statisticsNo = BMUser.BMID == 1 ? "400" : "35";
    private final String terminal = "android";

    public CarshReportEntity(int gameId, String logInfo) {
        this.gameId = gameId;
        this.logInfo = logInfo;
    }

    public int getGameId() {
        return gameId;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSystem() {
        return deviceSystem;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public int getUserId() {
        return userId;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public int getEdition() {
        return edition;
    }

    public int getPlatformId() {
        return platformId;
    }

    public int getProductId() {
        return productId;
    }

    public String getStatisticsNo() {
        return statisticsNo;
    }

    public String getTerminal() {
        return terminal;
    }
}
