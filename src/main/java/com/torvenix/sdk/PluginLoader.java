/*
 * Manages a plugin APK kept in private storage as BmPlugin.apk, seeded from a bundled asset and
 * loaded through DLPluginManager. initPlugin makes sure the file exists, asks a version-check
 * endpoint whether a newer package is offered, and either stores the offer in AppConfig and
 * reports 0, or loads the local file and reports 1 or -1. downloadPlugin fetches a package into
 * hostTemp.apk, checks its MD5 and loads it. checkVersion reconciles the local file with the
 * asset, a pending download and an external-storage copy by versionCode. A failed load deletes the
 * cached copies and retries once from the asset.
 */
package com.torvenix.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.CarshReportEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.sdk.http.HttpCallbacks;
import com.torvenix.sdk.http.HttpClient;
import com.torvenix.sdk.http.NetworkSetup;
import com.torvenix.utils.SignUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instance methods are reached through getInstance, while pluginLoaded, baseUrl and the static
 * reporting and file helpers are shared by every caller whatever instance is used.
 */
public class PluginLoader {

    /**
     * 插件是否已经加载
     */
    public static boolean pluginLoaded = false;


    /**
     * volatile so that a thread seeing a non-null reference in the unlocked check of getInstance
     * also sees a fully constructed object.
     */
    private static volatile PluginLoader instance = null;

    private PluginLoader() {
    }

    public static PluginLoader getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (PluginLoader.class) {
                if (instance == null) {
                    instance = new PluginLoader();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化插件：本地插件不存在时先从assets复制，再检查插件更新
     *
     * @param context Application
     */
    public final void initPlugin(final Context context, final InitCallback<Integer> onBackListener) {
        Log.i("com.torvenix.bm", "initPlugin()111");
        // Every path in this class uses this same private-storage path for the active plugin, so
        // the file written here is the one loadPlugin, retryLoadPlugin and checkVersion later read
        // or replace.
        String apkPath = context.getFilesDir() + "/BmPlugin.apk";
        final File apk = new File(apkPath);
        if (apk.exists()) {
            Log.i("com.torvenix.bm", "filePlugin.exists() " + apkPath);
            // An existing file is not re-seeded from assets here; whether it gets replaced is left
            // to the update check, a later download and checkVersion.
            checkPluginUpdate(context, apkPath, apk, onBackListener);
            Log.i("com.torvenix.bm", "插件加载成功_1");
        } else {
            Log.i("com.torvenix.bm", "filePlugin not exists() " + apkPath);
            // copyAssets reports its own failures and returns normally, so after a failed copy the
            // update check still runs, finds no parsable archive and falls through to loadPlugin.
            copyAssets(context, "pluginpaysdk.apk", apkPath);
            Log.i("com.torvenix.bm", apkPath);
            checkPluginUpdate(context, apkPath, new File(apkPath), onBackListener);
            Log.i("com.torvenix.bm", "插件加载成功_4");
        }
    }

    /**
     * Base for the version-check and exception-report requests, chosen by BMUser.BMID when the
     * class initializes; setBaseUrl can replace it, which affects only requests built afterwards.
     */
    private static String baseUrl = BMUser.BMID == 1 ? "https://api.sdk-one.example/" : "https://api.sdk-two.example/";

    /**
     * 设置请求接口BaseUrl
     */
    public static void setBaseUrl(int type) {
        // Type 1 switches to the test host over plain HTTP, type 2 restores the same
        // BMID-dependent default chosen at class load, and any other value leaves the current base
        // untouched.
        switch (type) {
            case 1:
                baseUrl = "http://api.test.sdk-two.example/";
                break;
            case 2:
                baseUrl = BMUser.BMID == 1 ? "https://api.sdk-one.example/" : "https://api.sdk-two.example/";
                break;
            default:
                break;
        }
    }

    //Asset copy
    private void copyAssets(Context context, String oldPath, String newPath) {
        try {
            // AssetManager.list returns the children of an asset directory and an empty array for
            // a plain file, which is how the method tells the two apart; the plugin asset is a
            // single file, so it takes the copy branch.
            String[] fileNames = context.getAssets().list(oldPath);
            if (fileNames.length > 0) {
                File file = new File(newPath);
                // For a directory the target is created as a directory and each child is copied
                // recursively into it under the same name.
                file.mkdirs();
                for (String fileName : fileNames) {
                    copyAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {
                // FileOutputStream truncates an existing target, so a previous plugin at newPath
                // is overwritten rather than appended to; try-with-resources closes both streams
                // even when a read or write throws.
                try (InputStream is = context.getAssets().open(oldPath);
                     FileOutputStream fos = new FileOutputStream(new File(newPath))) {
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
                Log.i("com.torvenix.bm", "copyAssets_成功");
            }
        } catch (Exception e) {
            // Failures are reported and logged but not rethrown, so callers cannot tell whether
            // the copy happened; they only find out when the resulting file fails to parse or
            // load.
            reportException(BMApi.getCpGameId(), "插件assets复制失败_" + e.toString());
            Log.i("com.torvenix.bm", "copyAssets_失败:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Finds the process name for pid by scanning the running-process list; returns null when the
     * system returns no list or no entry carries that pid.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        if (l == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : l) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * 显示dialog
     */
    protected AlertDialog loadingDialog;

    /**
     * 网络请求更新插件包
     */
    private void checkPluginUpdate(final Context context, final String localApkPath,
                                   final File localApkFile, final InitCallback<Integer> backListener) {
        Log.i("com.torvenix.bm", "apkPath pkgInfo 获取开始 :: " + localApkPath);
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo parses the APK without installing it; null means the file is
        // missing or not a readable package, in which case no request is made and loadPlugin runs
        // directly.
        final PackageInfo pkgInfo = pm.getPackageArchiveInfo(localApkPath, PackageManager.GET_ACTIVITIES);
        Log.i("com.torvenix.bm", "apkPath pkgInfo 获取结束 :: " + localApkPath);
        if (pkgInfo != null) {
            Log.i("com.torvenix.bm", "apkPath pkgInfo != null");
            String versionName = pkgInfo.versionName;
            int versionCode = pkgInfo.versionCode;
            Log.i("com.torvenix.bm", "apkPath pkgInfo versionName:" + versionName + "&&versionCode:" + versionCode);
            Map<String, String> bodyMap = new HashMap<>();
            // platformId, productId and statisticsNo follow BMUser.BMID: 1 sends 4, 15 and 400,
            // any other value sends 1, 4 and 35; reportException sends the same pairs.
            bodyMap.put("platformId", BMUser.BMID == 1 ? "4" : "1");
            bodyMap.put("productId", BMUser.BMID == 1 ? "15" : "4");
            bodyMap.put("appId", String.valueOf(BMApi.getCpGameId()));
            bodyMap.put("versionType", "1");
            bodyMap.put("statisticsNo", BMUser.BMID == 1 ? "400" : "35");
            bodyMap.put("terminal", "android");
            // versionCode carries a fixed SDK version string, while packageVersionCode carries the
            // integer versionCode read from the local plugin archive.
            bodyMap.put("versionCode", "2.9.2");
            bodyMap.put("packageVersionCode", String.valueOf(versionCode));
            // A non-null dialog means a check or download is already showing progress, so this
            // call returns without a request and without invoking backListener; only
            // dismissLoadingDialog clears the field and reopens this path.
            if (loadingDialog != null) {
                Log.i("com.torvenix.bm", "progress != null -> return");
                return;
            }
            showLoadingDialog(context, "加载中...请稍候");
            // Only a response whose status is 1 and whose content carries packageUrl is treated as
            // an offered update; every other outcome, including parse errors and network failure,
            // loads the local plugin instead.
            HttpClient.get(baseUrl + "api/platform/v1/sdk-version/check-update-package", bodyMap, new HttpCallbacks.ResponseCallback() {
                @Override
                public void onSuccess(Object response) {
                    String jsonStr = (String) response;
                    Log.i("com.torvenix.bm", "HTTPIP+http " + jsonStr);
                    if (!TextUtils.isEmpty(jsonStr)) {
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            Log.i("com.torvenix.bm", "HTTPIP+http json" + json.toString());
                            if (json.has("status")) {
                                if (json.getInt("status") == 1) {
                                    if (json.has("content")) {
                                        // content is read as a string and parsed a second time, so
                                        // its value must itself be valid JSON object text.
                                        JSONObject contentObj = new JSONObject(json.getString("content"));
                                        Log.i("com.torvenix.bm", "contentObj.toString : " + contentObj.toString());
                                        // Update details go into the shared AppConfig singleton
                                        // rather than into the callback, so whoever handles result
                                        // 0 must read the URL, MD5, size and mode from there.
                                        AppConfig bean = AppConfig.getInstance();
                                        if (contentObj.has("packageUrl")) {
                                            // Fields absent from content keep whatever value
                                            // AppConfig already holds, so values from an earlier
                                            // check can remain alongside a newer packageUrl.
                                            bean.pluginUrl = contentObj.getString("packageUrl");
                                            if (contentObj.has("mD5")) {
                                                bean.md5 = contentObj.getString("mD5");
                                            }
                                            if (contentObj.has("packageSize")) {
                                                bean.packageSize = contentObj.getInt("packageSize");
                                            }
                                            if (contentObj.has("updateContent")) {
                                                bean.updateContent = contentObj.getString("updateContent");
                                            }
                                            if (contentObj.has("updateType")) {
                                                bean.downloadMode = contentObj.getInt("updateType");
                                            }
                                            if (contentObj.has("packageVersionName")) {
                                                bean.packageVersionName = contentObj.getString("packageVersionName");
                                            }
                                            // Result 0 signals that an update is offered; no
                                            // plugin is loaded on this branch and the loading
                                            // dialog stays open until something calls
                                            // dismissLoadingDialog.
                                            if (backListener != null) {
                                                backListener.onResult(0);
                                            }
                                            Log.i("com.torvenix.bm", "bean.toString : " + bean.toString());
                                        } else {
                                            Log.i("com.torvenix.bm", "插件加载9");
                                            loadPlugin(context, localApkFile, backListener);
                                        }
                                    } else {
                                        Log.i("com.torvenix.bm", "插件加载7");
                                        loadPlugin(context, localApkFile, backListener);
                                    }
                                } else {
                                    Log.i("com.torvenix.bm", "插件加载6");
                                    loadPlugin(context, localApkFile, backListener);
                                }
                            } else {
                                Log.i("com.torvenix.bm", "插件加载5");
                                loadPlugin(context, localApkFile, backListener);
                            }
                        } catch (Exception e) {
                            Log.i("com.torvenix.bm", "插件加载4：" + e.getMessage());
                            loadPlugin(context, localApkFile, backListener);
                        }
                    } else {
                        Log.i("com.torvenix.bm", "插件加载3");
                        loadPlugin(context, localApkFile, backListener);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    Log.i("com.torvenix.bm", "插件加载2:" + code + "->" + msg);
                    // A network failure also loads the local file, so the caller still gets 1 or
                    // -1 instead of waiting.
                    loadPlugin(context, localApkFile, backListener);
                }
            });
        } else {
            Log.i("com.torvenix.bm", "apkPath pkgInfo == null");
            Log.i("com.torvenix.bm", "插件加载1");
            loadPlugin(context, localApkFile, backListener);
        }
    }

    private void loadPlugin(final Context context, File apk, InitCallback<Integer> onBackListener) {
        // The dialog is dismissed first, so every path that ends in a load also clears the guard
        // that checkPluginUpdate tests.
        dismissLoadingDialog();
        Log.i("com.torvenix.bm", "loadingPlugin(context, apk, backListener)");
        boolean isLoadSuccess = false;
        try {
            // A non-null result from loadApk counts as success and sets the shared pluginLoaded
            // flag, which makes checkVersion return at once afterwards.
            if (DLPluginManager.getInstance(context).loadApk(apk.getAbsolutePath()) != null) {
                isLoadSuccess = true;
                pluginLoaded = true;
                Log.i("com.torvenix.bm", "插件加载成功_5");
                Log.i("com.torvenix.bm", "用户插件加载成功^_^");
            } else {
                pluginLoaded = false;
                Log.i("com.torvenix.bm", "用户插件加载失败^_^ loadPlugin_pkg == nul");
                reportException(BMApi.getCpGameId(), "插件加载失败_loadPlugin_pkg == null");
            }
        } catch (Exception e) {
            reportException(BMApi.getCpGameId(), "插件加载失败_exception = " + e.getMessage() + "::" + e.toString());
            Log.i("com.torvenix.bm", "插件加载失败_6：" + e.getMessage() + ":::" + e.toString());
        }
        // On failure every cached copy is deleted before the retry, so a damaged file cannot be
        // picked up again and the retry starts from the bundled asset. Example: a corrupt
        // hostTemp.apk fails here, resetPluginFiles removes it together with BmPlugin.apk and the
        // external copy, and retryLoadPlugin copies the asset back and loads that.
        if (!isLoadSuccess) {
            resetPluginFiles(context);
            isLoadSuccess = retryLoadPlugin(context);
            if (isLoadSuccess) {
                Log.i("com.torvenix.bm", "tryLoadPluginAgain return true");
            }
            pluginLoaded = isLoadSuccess;
        }
        // The callback receives 1 when either the first load or the retry succeeded and -1 when
        // both failed.
        if (onBackListener != null) {
            Log.i("com.torvenix.bm", "backListener onBack " + isLoadSuccess);
            onBackListener.onResult(isLoadSuccess ? 1 : -1);
        }
    }

    /**
     * 插件加载失败后，重新从assets中复制插件进行加载，如再次失败，返回false
     */
    private boolean retryLoadPlugin(Context context) {
        Log.i("com.torvenix.bm", "tryLoadPluginAgain() 用户插件加载失败_重试");
        try {
            DLPluginManager.getInstance(context).removeLoadApk();
            String loadpluginApk = context.getFilesDir() + "/BmPlugin.apk";
            // resetPluginFiles has just deleted BmPlugin.apk, so this copy recreates it from the
            // bundled asset; if the copy fails, loadApk finds no usable file and false is
            // returned.
            copyAssets(context, "pluginpaysdk.apk", loadpluginApk);
            File loadpluginFile = new File(loadpluginApk);
            String pluginApkPath = loadpluginFile.getAbsolutePath();
            if (DLPluginManager.getInstance(context).loadApk(pluginApkPath) != null) {
                Log.i("com.torvenix.bm", "用户插件加载失败_重试成功");
                return true;
            } else {
                Log.i("com.torvenix.bm", "用户插件加载失败_重试失败 dlPkg = null");
                return false;
            }
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "用户插件加载失败_重试失败 exp = " + e.toString());
            return false;
        }
    }

    /**
     * 删除本地及sd卡中的插件文件
     */
    public static void resetPluginFiles(Context context) {
        Log.i("com.torvenix.bm", "resetPluginApk()");
        try {
            // Deletes the active plugin, the staged asset copy, the downloaded package and the
            // external-storage cache in turn, so the next load or check rebuilds from the bundled
            // asset; a missing file is only logged and does not stop the others.
            File pluginFile = new File(context.getFilesDir() + "/BmPlugin.apk");
            deleteFile(pluginFile);
            File tempFile = new File(context.getFilesDir() + "/bmtemp.apk");
            deleteFile(tempFile);
            File hostFile = new File(context.getFilesDir() + "/hostTemp.apk");
            deleteFile(hostFile);
            String pluginPath = getPluginPath();
            // The external cache path is the storage root followed by the relative path from
            // getPluginPath, the same path checkVersion reads and writes.
            String sdPluginPath = Environment.getExternalStorageDirectory().getAbsolutePath() + pluginPath;
            File sdFile = new File(sdPluginPath);
            deleteFile(sdFile);
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "插件加载失败_resetPlugin = " + e.getMessage() + "::" + e.toString());
            reportException(BMApi.getCpGameId(), "插件加载失败_resetPlugin =  " + e.toString());
        }
    }

    /**
     * File.delete returns false instead of throwing when a delete fails, so that result is only
     * logged; the catch covers errors such as a denied access check.
     */
    private static void deleteFile(File file) {
        try {
            Log.i("com.torvenix.bm", "deletePluginFile file = " + file.getAbsolutePath());
            if (file.exists()) {
                boolean isDel = file.delete();
                Log.i("com.torvenix.bm", "deletePluginFile file result = " + isDel);
            } else {
                Log.i("com.torvenix.bm", "deletePluginFile file not exists");
            }
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "插件加载失败_deletePlugin = " + e.getMessage() + "::" + e.toString());
            reportException(BMApi.getCpGameId(), "插件加载失败_deletePlugin =  " + e.toString());
        }
    }

    /**
     * 加载本地插件，不存在时先从assets复制
     */
    public final void loadPluginOnStart(Context context, InitCallback<Integer> backListener) {
        // Unlike initPlugin, makes no network request: it loads the local plugin straight away,
        // seeding it from assets first when absent.
        Log.i("com.torvenix.bm", "loadingPlugin(context, backListener)");
        String apkPath = context.getFilesDir() + "/BmPlugin.apk";
        File plugin = new File(apkPath);
        if (plugin.exists()) {
            Log.i("com.torvenix.bm", "插件加载9");
            loadPlugin(context, plugin, backListener);
        } else {
            Log.i("com.torvenix.bm", "插件加载10");
            copyAssets(context, "pluginpaysdk.apk", apkPath);
            // plugin was built before the copy, but a File only names a path, so it refers to the
            // newly copied file.
            loadPlugin(context, plugin, backListener);
        }
    }

    /**
     * 下载方法
     * @param url   网络请求url
     * @param md5   下载文件MD5值
     * @param context   应用上下文
     * @param onBackListener    下载回调监听
     * @param isShowDownloadProgress    是否显示进度条
     */
    public final void downloadPlugin(String url, final String md5, final Context context,
                                     final InitCallback<Integer> onBackListener, final boolean isShowDownloadProgress) {
        // The dialog is only created when none is open, so a dialog left from checkPluginUpdate
        // stays on screen with its original text.
        if (isShowDownloadProgress) {
            showLoadingDialog(context, "正在下载中...，请耐心等待1-3分钟时间...");
        }
        // The download is written to hostTemp.apk in private storage, the same name checkVersion
        // treats as a pending newer plugin and resetPluginFiles deletes.
        HttpCallbacks.FileDownloadCallback downCallback = new HttpCallbacks.FileDownloadCallback(context.getFilesDir().getAbsolutePath(), "hostTemp.apk") {
            @Override
            public void onSuccess(Object response) {
                File file = (File) response;
                if (isShowDownloadProgress) {
                    dismissLoadingDialog();
                }
                Log.i("com.torvenix.bm", "下载成功：" + BMApi.httpAndDownloadApkTime + "&&" + isShowDownloadProgress);
                // Results are acted on only when progress is shown or BMApi.httpAndDownloadApkTime
                // is below BMApi.maxHttpAndDownloadApkTime; otherwise the result is dropped and
                // onBackListener is never called. Example: a silent download finishing with the
                // counter equal to the maximum is ignored.
                if (isShowDownloadProgress || BMApi.httpAndDownloadApkTime < BMApi.maxHttpAndDownloadApkTime) {
                    if (file == null) {
                        Log.i("com.torvenix.bm", "下载失败...response == null");
                        downloadFailLoadPlugin(context, onBackListener);
                        return;
                    }
                    // An empty expected MD5 counts as failure, so a download is only loaded after
                    // its digest matches the server value exactly; TextUtils.equals is
                    // case-sensitive, so both hex strings must use the same letter case.
                    if (!TextUtils.isEmpty(md5)) {
                        try {
                            String fileMD5 = SignUtil.getFileMD5ToString(file);
                            if (TextUtils.equals(md5, fileMD5)) {
                                Log.i("com.torvenix.bm", "效验md5相同 : " + md5 + ", " + fileMD5);
                                // The verified file is loaded straight from hostTemp.apk; it is
                                // not copied over BmPlugin.apk here, and a failed load deletes it
                                // through resetPluginFiles.
                                loadPlugin(context, file, onBackListener);
                            } else {
                                Log.i("com.torvenix.bm", "效验md5不相同 : " + md5 + ", " + fileMD5);
                                downloadFailLoadPlugin(context, onBackListener);
                            }
                        } catch (Exception e) {
                            Log.i("com.torvenix.bm", "解析md5失败" + e);
                            downloadFailLoadPlugin(context, onBackListener);
                        }
                    } else {
                        Log.i("com.torvenix.bm", "下载失败(md5 is empty)..." + file.length());
                        downloadFailLoadPlugin(context, onBackListener);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (isShowDownloadProgress) {
                    dismissLoadingDialog();
                }
                Log.i("com.torvenix.bm", "下载失败：" + BMApi.httpAndDownloadApkTime + "&&" + isShowDownloadProgress);
                Log.i("com.torvenix.bm", "下载失败onFailure：" + code + "&&" + msg);
                if (isShowDownloadProgress || BMApi.httpAndDownloadApkTime < BMApi.maxHttpAndDownloadApkTime) {
                    downloadFailLoadPlugin(context, onBackListener);
                }
            }
        };
        // NetworkSetup.init runs before every download request, and the URL is requested with no
        // extra query parameters.
        NetworkSetup.init();
        HttpClient.get(url, null, downCallback);
    }

    /**
     * Discards the downloaded package and falls back to the active plugin, re-seeding it from
     * assets only when missing, so a failed download still ends in a load and a callback.
     */
    private void downloadFailLoadPlugin(Context context, InitCallback<Integer> backListener) {
        Log.i("com.torvenix.bm", "downloadFailLoadPlugin() deletePluginFile HOSTLOADPLUGINAPK");
        File hostFile = new File(context.getFilesDir() + "/hostTemp.apk");
        deleteFile(hostFile);
        Log.i("com.torvenix.bm", "downloadFailLoadPlugin() prepare LOADPLUGINAPK");
        String loadpluginApk = context.getFilesDir() + "/BmPlugin.apk";
        File loadpluginFile = new File(loadpluginApk);
        if (!loadpluginFile.exists()) {
            copyAssets(context, "pluginpaysdk.apk", loadpluginApk);
        }
        loadPlugin(context, loadpluginFile, backListener);
    }

    /**
     * Shows at most one dialog at a time, and an empty text falls back to a default message. The
     * dialog can be cancelled by back press or outside touch, but that does not clear
     * loadingDialog, so the guard in checkPluginUpdate stays set until dismissLoadingDialog runs.
     */
    private void showLoadingDialog(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            text = "载入中，请稍候...";
        }
        if (null == loadingDialog) {
            loadingDialog = ProgressDialogs.create(context, text);// 显示
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        }
    }

    /**
     * The field is nulled even when the dialog was not showing, which is what lets the next check
     * or download create a new one.
     */
    protected final void dismissLoadingDialog() {
        Log.i("com.torvenix.bm", "dismissLoadingDialog()");
        if (null != loadingDialog && loadingDialog.isShowing()) {
            Log.i("com.torvenix.bm", "progress.dismiss()");
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * The read and write external-storage permissions that checkVersion requires before touching
     * the external plugin cache.
     */
    public static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Reconciles plugin copies by versionCode without loading anything, then reports true through
     * onBackListener, which is dereferenced without a null check. Returns at once when a plugin is
     * already loaded, so the active file is not replaced while in use.
     */
    public static void checkVersion(final Context context, InitCallback<Boolean> onBackListener) {
        Log.i("com.torvenix.bm", "isCheckVersion()");
        if (pluginLoaded) {
            Log.i("com.torvenix.bm", "HostMyApp.isFristLoadPlugin = true");
            Log.i("com.torvenix.bm", "onBackListener.onBack(true)");
            onBackListener.onResult(true);
            return;
        }
        final String apkPath = context.getFilesDir() + "/BmPlugin.apk";
        final File apk = new File(apkPath);
        // With BmPlugin.apk present the order is: replace it with a newer bundled asset, otherwise
        // with a newer pending download, then with storage permission sync it against the external
        // copy.
        if (apk.exists()) {
            Log.i("com.torvenix.bm", apkPath + " :: LOADPLUGINAPK exists");
            try {
                PackageManager pm = context.getPackageManager();
                Log.i("com.torvenix.bm", "LOADPLUGINAPK pkgInfo 获取开始 :: " + apk.getAbsolutePath());
                final PackageInfo pkgInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                Log.i("com.torvenix.bm", "LOADPLUGINAPK pkgInfo 获取完成 :: " + apk.getAbsolutePath());
                final File tempPlugin = new File(context.getFilesDir() + "/bmtemp.apk");
                final File hostPlugin = new File(context.getFilesDir() + "/hostTemp.apk");
                Log.i("com.torvenix.bm", "准备获取assets中的插件,getAssets().open(ASSETSLOADPLUGINAPK)");
                // The asset is staged to bmtemp.apk because getPackageArchiveInfo needs a file
                // path; the staged copy supplies both the asset's versionCode and the signatures
                // used later to vet the external copy.
                InputStream is = context.getAssets().open("pluginpaysdk.apk");
                Log.i("com.torvenix.bm", "开始读写assets中的插件至临时文件 :: " + context.getFilesDir() + "/bmtemp.apk");
                try (InputStream in = is; FileOutputStream fos = new FileOutputStream(tempPlugin)) {
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
                Log.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo 获取开始 :: " + tempPlugin.getAbsolutePath());
                PackageInfo tempPkgInfo = pm.getPackageArchiveInfo(tempPlugin.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                Log.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo 获取完成 :: " + tempPlugin.getAbsolutePath());
                PackageInfo assetSignInfo = pm.getPackageArchiveInfo(tempPlugin.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                // assetSignatures is null when the staged asset cannot be parsed, which makes
                // every isSignedBy check below fail, so no external file is then copied into
                // private storage.
                final Signature[] assetSignatures = assetSignInfo != null ? assetSignInfo.signatures : null;
                if (pkgInfo != null) {
                    Log.i("com.torvenix.bm", "LOADPLUGINAPK pkgInfo != null");
                    int versionCode = pkgInfo.versionCode;
                    int copyVersionCode = tempPkgInfo.versionCode;
                    Log.i("com.torvenix.bm", "assets:" + copyVersionCode + ":::versionCode:" + versionCode);
                    // Example: local versionCode 100 and asset 120 copies bmtemp.apk over
                    // BmPlugin.apk and deletes the staged file; with asset 100 the pending
                    // hostTemp.apk is compared instead.
                    if (copyVersionCode > versionCode) {
                        Log.i("com.torvenix.bm", "assets > versionCode");
                        boolean isCopy = copyFile(tempPlugin.getAbsolutePath(), apk.getAbsolutePath());
                        tempPlugin.delete();
                        Log.i("com.torvenix.bm", "copy:" + isCopy);
                    } else {
                        Log.i("com.torvenix.bm", "assets <= versionCode");
                        if (hostPlugin.exists()) {
                            Log.i("com.torvenix.bm", "hostFile.exists()");
                            Log.i("com.torvenix.bm", "HOSTLOADPLUGINAPK pkgInfo 获取开始 :: " + hostPlugin.getAbsolutePath());
                            PackageInfo hostPkg = pm.getPackageArchiveInfo(hostPlugin.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            Log.i("com.torvenix.bm", "HOSTLOADPLUGINAPK pkgInfo 获取结束 :: " + hostPlugin.getAbsolutePath());
                            // An unparsable download counts as version 0, so it never replaces the
                            // local file; the download is deleted only after it has been copied
                            // in.
                            int hostVersionCode = hostPkg != null ? hostPkg.versionCode : 0;
                            if (hostVersionCode > versionCode) {
                                Log.i("com.torvenix.bm", "hostVersionCode = " + hostVersionCode + " > versionCode = " + versionCode);
                                boolean isCopy = copyFile(hostPlugin.getAbsolutePath(), apk.getAbsolutePath());
                                hostPlugin.delete();
                                Log.i("com.torvenix.bm", "Hostcopy:" + isCopy);
                            } else {
                                Log.i("com.torvenix.bm", "hostVersionCode = " + hostVersionCode + " <= versionCode = " + versionCode);
                            }
                        } else {
                            Log.i("com.torvenix.bm", "hostFile not exists()");
                        }
                    }
                } else {
                    Log.i("com.torvenix.bm", "LOADPLUGINAPK pkgInfo == null");
                }
                if (hasStoragePermissions(context, storagePermissions)) {
                    //拥有读写存储卡的权限
                    Log.i("com.torvenix.bm", "hasHostPermissions11 读写文件权限 非首次安装");
                    Log.i("com.torvenix.bm", "LOADPLUGINAPK new pkgInfo 获取开始 :: " + apk.getAbsolutePath());
                    // The local archive is parsed again because the steps above may have just
                    // replaced it.
                    PackageInfo newPkgInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    Log.i("com.torvenix.bm", "LOADPLUGINAPK new pkgInfo 获取结束 :: " + apk.getAbsolutePath());
                    if (newPkgInfo != null) {
                        Log.i("com.torvenix.bm", "LOADPLUGINAPK new pkgInfo != null");
                        int newLoadplugCode = newPkgInfo.versionCode;
                        String sdPath = getPluginPath();
                        String sdPluginPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sdPath;
                        File sdFile = new File(sdPluginPath);
                        if (sdFile.exists()) {
                            Log.i("com.torvenix.bm", "sdFilePlugin exists");
                            Log.i("com.torvenix.bm", "getSdCardPlugin pkgInfo 获取开始 :: " + sdPath);
                            PackageInfo sdPakgInfo = pm.getPackageArchiveInfo(sdPluginPath, PackageManager.GET_ACTIVITIES);
                            Log.i("com.torvenix.bm", "getSdCardPlugin pkgInfo 获取结束 :: " + sdPath);
                            if (sdPakgInfo != null) {
                                Log.i("com.torvenix.bm", "getSdCardPlugin pkgInfo != null");
                                int sdFileVersionCode = sdPakgInfo.versionCode;
                                // A newer local file is pushed out to the external cache, a newer
                                // external file is pulled in only when its signatures equal the
                                // bundled asset's, and equal versions leave both alone. Example:
                                // local 120 and external 110 copies out; local 110 and external
                                // 120 copies in if signed alike.
                                if (newLoadplugCode > sdFileVersionCode) {
                                    Log.i("com.torvenix.bm", "newLoadplugCode > sdFileVersionCode");
                                    boolean cached = copyFile(apk.getAbsolutePath(), sdPluginPath);
                                    Log.i("com.torvenix.bm", "缓存->本地1:" + cached);
                                } else if (sdFileVersionCode > newLoadplugCode) {
                                    Log.i("com.torvenix.bm", "newLoadplugCode < sdFileVersionCode");
                                    if (isSignedBy(pm, sdPluginPath, assetSignatures)) {
                                        boolean isCopied = copyFile(sdPluginPath, apk.getAbsolutePath());
                                        Log.i("com.torvenix.bm", "本地->缓存1:" + isCopied);
                                    } else {
                                        Log.i("com.torvenix.bm", "getSdCardPlugin signature mismatch");
                                    }
                                } else {
                                    Log.i("com.torvenix.bm", "目标文件 == sd卡目录文件");
                                }
                            } else {
                                Log.i("com.torvenix.bm", "getSdCardPlugin pkgInfo == null");
                            }
                        } else {
                            Log.i("com.torvenix.bm", "sdFilePlugin not exists");
                            // The external cache folder is created before the first copy because
                            // copyFile opens the target with FileOutputStream, which fails when
                            // the parent folder is missing; the folder matches the prefix from
                            // getPluginPath.
                            String dpackage = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "bmsdk" + File.separator + ".bmsdk";
                            File dFile = new File(dpackage);
                            if (!dFile.exists()) {
                                dFile.mkdirs();
                            }
                            boolean sdcopy = copyFile(apk.getAbsolutePath(), sdPluginPath);
                            Log.i("com.torvenix.bm", "sdcopy:" + sdcopy);
                        }
                    } else {
                        Log.i("com.torvenix.bm", "LOADPLUGINAPK new pkgInfo == null");
                    }
                }
            } catch (Exception e) {
                Log.i("com.torvenix.bm", apkPath + " :: LOADPLUGINAPK exists Exception" + e.getMessage());
            }
        } else {
            Log.i("com.torvenix.bm", apkPath + " :: LOADPLUGINAPK not exists");
            // With no private copy only the external cache is reconciled against the bundled
            // asset; BmPlugin.apk is created here only when the external copy is newer and signed
            // like the asset, otherwise initPlugin or loadPluginOnStart seed it from assets.
            if (hasStoragePermissions(context, storagePermissions)) {
                //拥有读写存储卡的权限
                Log.i("com.torvenix.bm", "hasHostPermissions22 读写文件权限 首次安装");
                String sdPath = getPluginPath();
                String sdPluginPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sdPath;
                File sdFile = new File(sdPluginPath);
                if (sdFile.exists()) {
                    Log.i("com.torvenix.bm", "sdcard filePluginPerms exists");
                    try {
                        PackageManager pm = context.getPackageManager();
                        Log.i("com.torvenix.bm", "sdcard filePluginPerms pkgInfo 获取开始 :: " + sdFile.getAbsolutePath());
                        final PackageInfo pkgInfo = pm.getPackageArchiveInfo(sdFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        Log.i("com.torvenix.bm", "sdcard filePluginPerms pkgInfo 获取结束 :: " + sdFile.getAbsolutePath());
                        final File tempPlugin = new File(context.getFilesDir() + "/bmtemp.apk");
                        Log.i("com.torvenix.bm", "准备获取assets中的插件,getAssets().open(ASSETSLOADPLUGINAPK)222");
                        InputStream is = context.getAssets().open("pluginpaysdk.apk");
                        Log.i("com.torvenix.bm", "开始读写assets中的插件至临时文件222 :: " + context.getFilesDir() + "/bmtemp.apk");
                        try (InputStream in = is; FileOutputStream fos = new FileOutputStream(tempPlugin)) {
                            byte[] buffer = new byte[1024];
                            int byteCount;
                            while ((byteCount = in.read(buffer)) != -1) {
                                fos.write(buffer, 0, byteCount);
                            }
                            fos.flush();
                        }
                        Log.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo222 获取开始222 :: " + tempPlugin.getAbsolutePath());
                        PackageInfo tempPkgInfo = pm.getPackageArchiveInfo(tempPlugin.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        Log.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo222 获取结束222 :: " + tempPlugin.getAbsolutePath());
                        // Both archives must parse; if either fails, no copy happens and each null
                        // is only logged.
                        if (pkgInfo != null && tempPkgInfo != null) {
                            Log.i("com.torvenix.bm", "sdcard filePluginPerms pkgInfo != null && TEMPLOADPLUGINAPK pkgInfo222 != null");
                            int versionCode = pkgInfo.versionCode;
                            int copyVersionCode = tempPkgInfo.versionCode;
                            // Example: external 130 and asset 120 copies the external file into
                            // private storage if its signatures match the asset's; external 110
                            // and asset 120 overwrites the external file with the staged asset.
                            if (versionCode > copyVersionCode) {
                                Log.i("com.torvenix.bm", "versionCode > assets");
                                PackageInfo assetSignInfo = pm.getPackageArchiveInfo(tempPlugin.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                                Signature[] assetSignatures = assetSignInfo != null ? assetSignInfo.signatures : null;
                                if (isSignedBy(pm, sdFile.getAbsolutePath(), assetSignatures)) {
                                    boolean isCopied = copyFile(sdFile.getAbsolutePath(), context.getFilesDir() + "/BmPlugin.apk");
                                    Log.i("com.torvenix.bm", "sd卡->data/data:" + isCopied);
                                } else {
                                    Log.i("com.torvenix.bm", "sdcard filePluginPerms signature mismatch");
                                }
                            } else if (versionCode < copyVersionCode) {
                                Log.i("com.torvenix.bm", "versionCode < assets");
                                boolean isCopied = copyFile(tempPlugin.getAbsolutePath(), sdFile.getAbsolutePath());
                                Log.i("com.torvenix.bm", "assets->sd卡:" + isCopied);
                            } else {
                                Log.i("com.torvenix.bm", "versionCode == assets");
                            }
                        } else {
                            if (pkgInfo == null) {
                                Log.i("com.torvenix.bm", "sdcard filePluginPerms pkgInfo == null");
                            }
                            if (tempPkgInfo == null) {
                                Log.i("com.torvenix.bm", "TEMPLOADPLUGINAPK pkgInfo222 == null");
                            }
                        }
                    } catch (Exception e) {
                        Log.i("com.torvenix.bm", "sdcard filePluginPerms exists Exception" + e);
                    }
                } else {
                    Log.i("com.torvenix.bm", "sdcard filePluginPerms exists");
                }
            } else {
                Log.i("com.torvenix.bm", "not hasHostPermissions 没有读写文件权限");
            }
        }
        Log.i("com.torvenix.bm", "onBackListener.onBack(true)222");
        // Reached after every branch, including caught exceptions, so the caller continues
        // whatever was copied.
        onBackListener.onResult(true);
    }

    /**
     * Copies oldPath to newPath in 1 KB chunks, overwriting any existing target; returns false
     * without copying when the source is missing, not a regular file or unreadable, and false when
     * opening or writing throws, such as when the target folder does not exist.
     */
    private static boolean copyFile(String oldPath, String newPath) {
        try {
            int byteread;
            File oldFile = new File(oldPath);
            if (!oldFile.exists()) {
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }
            try (FileInputStream fileInputStream = new FileInputStream(oldFile);
                 FileOutputStream fileOutputStream = new FileOutputStream(newPath)) {
                byte[] buffer = new byte[1024];
                while ((byteread = fileInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, byteread);
                }
                fileOutputStream.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only when the archive at apkPath parses with signatures and its array equals expected
     * element by element in the same order; a null or empty expected array always fails, so a
     * missing reference never approves a file.
     */
    private static boolean isSignedBy(PackageManager pm, String apkPath, Signature[] expected) {
        if (expected == null || expected.length == 0) {
            return false;
        }
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        return info != null && info.signatures != null && Arrays.equals(info.signatures, expected);
    }

    private static boolean hasStoragePermissions(Context context, String... perms) {
        // Below API 23 storage permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Every listed permission must be granted and the first missing one returns false; an
        // empty list returns true.
        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a crash record saved by MyCrashHandler for game_id to the exception-report endpoint; a
     * missing record or one with gameId 0 sends nothing.
     */
    public static void reportCrashLog(int game_id) {
        try {
            CarshReportEntity carshReportEntity = MyCrashHandler.getInstance(game_id).deSerialization();
            if (carshReportEntity != null && carshReportEntity.getGameId() != 0) {
                Map<String, String> bodyMap = new HashMap<>();
                // The record is labelled sdk when its log mentions the com.torvenix package or its
                // errorCode is 1 or 2, and game otherwise.
                if (carshReportEntity.getLogInfo().contains("com.torvenix") || carshReportEntity.getErrorCode() == 1 || carshReportEntity.getErrorCode() == 2) {
                    bodyMap.put("source", "sdk");
                } else {
                    bodyMap.put("source", "game");
                }
                bodyMap.put("deviceModel", carshReportEntity.getDeviceModel());
                bodyMap.put("deviceSystem", carshReportEntity.getDeviceSystem());
                bodyMap.put("terminalType", String.valueOf(carshReportEntity.getTerminalType()));
                bodyMap.put("userId", String.valueOf(carshReportEntity.getUserId()));
                bodyMap.put("gameId", String.valueOf(carshReportEntity.getGameId()));
                bodyMap.put("version", carshReportEntity.getVersion());
                bodyMap.put("versionCode", carshReportEntity.getVersionCode());
                bodyMap.put("edition", String.valueOf(carshReportEntity.getEdition()));
                bodyMap.put("errorCode", String.valueOf(carshReportEntity.getErrorCode()));
                bodyMap.put("logInfo", carshReportEntity.getLogInfo());
                // When BMUser.BMID is 1 the fixed platform, product and statistics values replace
                // those stored in the record.
                bodyMap.put("platformId", BMUser.BMID == 1 ? "4" : String.valueOf(carshReportEntity.getPlatformId()));
                bodyMap.put("productId", BMUser.BMID == 1 ? "15" : String.valueOf(carshReportEntity.getProductId()));
                bodyMap.put("statisticsNo", BMUser.BMID == 1 ? "400" : carshReportEntity.getStatisticsNo());
                bodyMap.put("terminal", carshReportEntity.getTerminal());
                HttpClient.post(baseUrl + "api/temporary/v1/exception/report", bodyMap, new HttpCallbacks.ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.i("com.torvenix.bm", "异常日志上传成功");
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.i("com.torvenix.bm", "code:" + code + ":::" + msg);
                    }
                });
            }
        } catch (IOException e) {
            // Read and deserialization failures are printed and otherwise ignored, so no report is
            // sent for that record.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 外层之行的异常上报
     *
     * @param gameId    游戏id
     * @param errorInfo 错误信息异常日志
     */
    public static void reportException(int gameId, String errorInfo) {
        // Builds a report from fixed fields such as userId -1, errorCode 1 and a fixed version,
        // plus the device brand, model and OS release; source is sent as sdk. errorInfo must be
        // non-null because contains is called on it.
        Map<String, String> bodyMap = new HashMap<>();
        if (!errorInfo.contains("com.torvenix")) {
            bodyMap.put("source", "sdk");
        }
        bodyMap.put("source", "sdk");
        bodyMap.put("deviceModel", Build.BRAND + "_" + Build.MODEL);
        bodyMap.put("deviceSystem", Build.VERSION.RELEASE);
        bodyMap.put("terminalType", "1");
        bodyMap.put("userId", "-1");
        bodyMap.put("gameId", String.valueOf(gameId));
        bodyMap.put("version", "2.9.0");
        bodyMap.put("versionCode", "290000");
        bodyMap.put("edition", "0");
        bodyMap.put("errorCode", "1");
        bodyMap.put("logInfo", errorInfo);
        bodyMap.put("platformId", BMUser.BMID == 1 ? "4" : "1");
        bodyMap.put("productId", BMUser.BMID == 1 ? "15" : "4");
        bodyMap.put("statisticsNo", BMUser.BMID == 1 ? "400" : "35");
        bodyMap.put("terminal", "android");
        // The post's outcome is only logged, so callers such as copyAssets and deleteFile continue
        // at once without waiting for it.
        HttpClient.post(baseUrl + "api/temporary/v1/exception/report", bodyMap, new HttpCallbacks.ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.i("com.torvenix.bm", "parent异常日志上传成功");
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.i("com.torvenix.bm", "parent->code:" + code + ":::" + msg);
            }
        });
    }

    /**
     * 根据平台宿主APP 版本获取sd卡目录 插件名称
     */
    private static String getPluginPath() {
        // Returns a path relative to the external-storage root inside /bmsdk/.bmsdk, with the file
        // name chosen by BMUser.BMID; callers prepend Environment.getExternalStorageDirectory.
        if ("2.9.0".equals("2.9.2")) {
            return BMUser.BMID == 1 ? "/bmsdk/.bmsdk/YY290BmPlugin.apk" : "/bmsdk/.bmsdk/Bm290Plugin.apk";
        }
        return BMUser.BMID == 1 ? "/bmsdk/.bmsdk/Hg292BmPlugin.apk" : "/bmsdk/.bmsdk/Bm292Plugin.apk";
    }
}
