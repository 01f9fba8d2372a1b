/*
 * Runs the host side of a dynamically loaded login and payment plugin: entry calls check storage
 * and phone-state permissions, ask PluginLoader for a version check, then reuse, initialize,
 * download or locally load the plugin before starting its login activity through DLPluginManager.
 * Results come back through listeners registered with BmNews280Manange and BmNewsManange, which
 * turn a status code plus an entity into a Bundle or payment callback for the game. The static
 * context and cpGameId are set by newInstance and each login, then read by the static pay, report
 * and init methods. The instance field httpStartTime marks a login in progress and blocks a second
 * one until it is cleared. Pay and report calls only go ahead once the plugin package is
 * registered with DLPluginManager; otherwise they show a toast and return.
 */
package com.torvenix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsLibManange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.SDKCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLIntent;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.permissions.OnPermission;
import com.torvenix.permissions.XXPermissions;
import com.torvenix.utils.BmResourceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance handed out by newInstance, though most entry points are static and rely
 * on the static context and cpGameId rather than on the instance.
 */
public class BMApi {


    /**
     * Put into the map passed to the plugin's five-argument init, under "host_version_name",
     * together with the channel constant below under "host_joke_channel".
     */
    private static final String HOST_VERSION_NAME = "2.9.3";
    private static final String HOST_JOKE_CHANNEL = "HGSDK";
    public final static String USER_SEVER_NAME = "serviceName";
    public final static String USER_SEVER_ID = "serviceId";
    /**
     * Bundle keys the game fills before a pay call. Of the three user keys, only the role name is
     * checked, and it must be 1 to 80 characters.
     */
    public final static String USER_ROLE_NAME = "roleName";

    /**
     * Pay bundle keys. The product name must be 1 to 64 characters, the total amount a
     * non-negative long and the order number 1 to 100 characters. REMARK is passed through without
     * being checked.
     */
    public final static String PRODUCT_NAME = "productName";
    public final static String TOTAL_AMOUNT = "totalAmount";
    public final static String GAME_ORDER_NO = "gameOrderNo";
    public final static String REMARK = "remark";
    /**
     * Game id from the most recent newInstance call. It is given to the crash handler, to the
     * plugin's init method and added to every pay bundle. It is 0 until newInstance runs.
     */
    static int cpGameId;
    /**
     * Replaced by newInstance and again by each login flow. The static pay and report methods and
     * the speed handler use whichever context was stored last.
     */
    private static Context context;
    /**
     * Package name used to look up the loaded plugin in DLPluginManager and to target every
     * DLIntent. A null lookup result is treated as "plugin not loaded".
     */
    public final static String pluginPkg = "com.torvenix.bamenshenqi.pluginpaysdk";


    /**
     * Counts too-slow messages during one download. It is set to 0 just before the monitor starts
     * and to -100 when the download finishes. Because the handler compares it with ==, a late
     * message after completion counts up from -100 and would need 102 more messages to reach 2, so
     * the fallback effectively cannot fire twice.
     */
    public static int httpAndDownloadApkTime = 0;
    /**
     * With the limit at 2, the second too-slow message of a download run triggers the local-plugin
     * fallback. The first message only increments the counter.
     */
    public static int maxHttpAndDownloadApkTime = 2;
    // 收到 -100 的次数达到上限时停止测速，改为加载本地插件
    Handler mSpeedHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SpeedMonitor.MSG_TOO_SLOW:
                    httpAndDownloadApkTime++;
                    // Equality rather than >= makes the fallback run once per download run. For
                    // example, messages take the counter 0→1 (nothing happens), then 1→2 (fallback
                    // runs), then 2→3 (no longer equal, so nothing happens).
                    if (httpAndDownloadApkTime == maxHttpAndDownloadApkTime) {
                        speedMonitor.stop();
                        // Fallback: stop measuring and load the plugin already on disk instead of
                        // waiting for the download. On success the plugin is initialized with an
                        // empty URL and md5.
                        PluginLoader.getInstance().loadPluginOnStart(context, new InitCallback<Integer>() {
                            @Override
                            public void onResult(Integer result) {
                                int c = result;
                                if (c == 1) {
                                    Log.i("com.torvenix.bm", "cp:mSpeedHandler" + cpGameId);
                                    initBmPlugin(context, cpGameId, "", "");
                                    // oldcallbackListener is set only by oldLoginCallBack, so null
                                    // here means the pending login came from bmProxyLogin and must
                                    // be finished through the 280 path.
                                    if (oldcallbackListener == null) login280ProxyCallBack(newcallbackListener, context);
                                    else loginCallBack(oldcallbackListener, context);
                                } else {
                                    Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    break;
            }
        }
    };
    /**
     * Recreated for each silent download. It is stopped either by the fallback in mSpeedHandler or
     * by the download callback, whichever runs.
     */
    SpeedMonitor speedMonitor;

    /**
     * Holds a timestamp while a login is waiting for plugin setup and 0 otherwise. Both login
     * flows return early while it is non-zero, so every success and failure branch has to reset it
     * to 0, or later logins would be blocked.
     */
    long httpStartTime;
    /**
     * Used only to log how long the plugin download took and how long the network request took
     * before it.
     */
    long downloadAppStartTime;
    long downloadAppEndTime;

    /**
     * volatile so the double-checked locking in newInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static BMApi bmApi;


    /**
     * 初始化
     */
    public static BMApi newInstance(Context context1, int cpId, String packageName) {
        // Sets static state on every call, even when the instance already exists, so the latest
        // context and game id replace the earlier ones.
        Log.i("com.torvenix.bm", "newInstance" + "-listener:" + packageName);
        context = context1;
        cpGameId = cpId;
        // The crash handler is created with the game id and then initialized with the context just
        // stored.
        MyCrashHandler crashHandler = MyCrashHandler.getInstance(cpGameId);
        crashHandler.init(context);
        // Every newInstance call clears pluginLoaded, so the next login goes through initPlugin
        // again instead of taking the already-loaded shortcut.
        PluginLoader.pluginLoaded = false;
        // Double-checked locking: the unlocked test avoids synchronizing on most calls, and the
        // second test inside the lock stops two threads from both creating an instance.
        if (bmApi == null) {
            synchronized (BMApi.class) {
                if (bmApi == null) {
                    bmApi = new BMApi();
                }
            }
        }
        return bmApi;
    }

    Dialog dialog;

    private CallbackListener oldcallbackListener;

    private BMLoginCallbackListener newcallbackListener;

    /**
     * Login entry for the CallbackListener flow. When all three permissions are already held, it
     * runs the version check and continues to oldLoginCallBack from its callback. Otherwise it
     * requests them, and only an Activity context can do that.
     */
    private void openBmLoginDialog(CallbackListener callbackListener, Context context1) {
        Log.i("com.torvenix.bm", "openBmLoginDialog()");
        boolean result = XXPermissions.isHasPermission(context1, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        if (result) {
            PluginLoader.checkVersion(context1, new InitCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    oldLoginCallBack(callbackListener, context1);
                }
            });
            // The crash log report starts right after checkVersion is called, without waiting for
            // that check's callback.
            PluginLoader.reportCrashLog(cpGameId);
            Log.i("com.torvenix.bm", "已有权限");
            return;
        }

        Log.i("com.torvenix.bm", "申请权限");

        // XXPermissions.with takes an Activity. For any other context the method shows a toast and
        // the login does not start.
        if (context1 instanceof Activity) {
            XXPermissions.with((Activity) context1)
                    .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")
                    .request(new OnPermission() {

                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            PluginLoader.checkVersion(context1, new InitCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    oldLoginCallBack(callbackListener, context1);
                                }
                            });
                            PluginLoader.reportCrashLog(cpGameId);
                            Log.i("com.torvenix.bm", "得到权限");
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            // The denied branch runs the same steps as the granted one, so
                            // refusing the permissions does not stop the login.
                            PluginLoader.checkVersion(context1, new InitCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    oldLoginCallBack(callbackListener, context1);
                                }
                            });
                            PluginLoader.reportCrashLog(cpGameId);

                        }
                    });
        } else {
            Toast.makeText(context1, "context 需要传Activity的", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Shared continuation of the old-style login. It records the start time, stores the context
     * and listener, then either logs in right away when the plugin is loaded or branches on the
     * initPlugin result: 1 means ready, 0 means a download is needed, and any other value fails
     * with a toast.
     */
    private void oldLoginCallBack(CallbackListener callbackListener, Context context1) {
        // A second call while one is pending returns without any message. The first call's
        // callback later finishes the login with the listener it captured.
        if (httpStartTime != 0) return;
        httpStartTime = System.currentTimeMillis();
        Log.i("com.torvenix.bm", "httpStartTime:" + httpStartTime);
        context = context1;
        oldcallbackListener = callbackListener;
        if (PluginLoader.pluginLoaded) {
            // The plugin is already loaded, so skip initPlugin and go straight to login, clearing
            // the in-progress marker first.
            httpStartTime = 0;
            loginCallBack(callbackListener, context1);
            return;
        }
        PluginLoader.getInstance().initPlugin(context1, new InitCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                int c = result;
                if (c == 1) {
                    // The marker is cleared before plugin init so that a later login is not
                    // blocked, even if init or login then fails.
                    httpStartTime = 0;
                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                    initBmPlugin(context1, cpGameId, "", "");
                    loginCallBack(callbackListener, context1);
                } else if (c == 0) {
                    // A downloadMode other than 1 downloads silently while SpeedMonitor watches
                    // for slow progress. Mode 1 asks the user through UpdateDialog instead.
                    if (AppConfig.getInstance().downloadMode != 1) {
                        downloadAppStartTime = System.currentTimeMillis();
                        speedMonitor = new SpeedMonitor(mSpeedHandler);
                        // The counter is reset before the monitor starts so the first too-slow
                        // message counts as 1 toward the limit of 2.
                        httpAndDownloadApkTime = 0;
                        speedMonitor.start();

                        Log.i("com.torvenix.bm", "downloadAppStartTime:" + downloadAppStartTime);
                        // httpStartTime still holds the login start here, so this difference is
                        // the time spent in initPlugin before the download began.
                        Log.i("com.torvenix.bm", "网络请求时间：" + (downloadAppStartTime - httpStartTime) + " ms");


                        // The last argument is false on this silent path and true on the
                        // forced-update path, which are the only two values passed.
                        PluginLoader.getInstance().downloadPlugin(AppConfig.getInstance().pluginUrl, AppConfig.getInstance().md5, context1, new InitCallback<Integer>() {
                            @Override
                            public void onResult(Integer result) {
                                int c = result;

                                downloadAppEndTime = System.currentTimeMillis();
                                Log.i("com.torvenix.bm", "downloadAppEndTime:" + downloadAppEndTime);
                                Log.i("com.torvenix.bm", "网络请求时间+下载包的总时间：" + (downloadAppEndTime - httpStartTime) + "ms");
                                Log.i("com.torvenix.bm", "下载包的时间：" + (downloadAppEndTime - downloadAppStartTime) + "ms");
                                //执行清理变量
                                httpStartTime = 0;
                                httpAndDownloadApkTime = -100;
                                if (speedMonitor != null) {
                                    speedMonitor.stop();
                                }
                                // A downloaded plugin is initialized with an empty URL and md5.
                                // After a failed download, the fallback loads the local plugin and
                                // passes the configured URL and md5 into init instead.
                                if (c == 1) {
                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                    initBmPlugin(context1, cpGameId, "", "");
                                    loginCallBack(callbackListener, context1);
                                } else {
                                    PluginLoader.getInstance().loadPluginOnStart(context1, new InitCallback<Integer>() {
                                        @Override
                                        public void onResult(Integer result) {
                                            int c = result;
                                            if (c == 1) {
                                                Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                initBmPlugin(context1, cpGameId, AppConfig.getInstance().pluginUrl, AppConfig.getInstance().md5);
                                                loginCallBack(callbackListener, context1);
                                            } else {
                                                Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                Toast.makeText(context1, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }, false);
                    } else {
                        // The null check keeps a second dialog from opening. The in-progress guard
                        // is still set while the dialog is up, because httpStartTime is cleared
                        // only when the user answers.
                        if (hotDialog == null) {
                            hotDialog = new UpdateDialog(context1, new InitCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    // The dialog reports true for a forced update, which downloads
                                    // with the flag set to true, and false to keep using the local
                                    // plugin through loadPluginOnStart.
                                    boolean forceUpdate = result;
                                    // Clearing the field lets a later login show a new dialog once
                                    // this one has been answered.
                                    hotDialog = null;
                                    httpStartTime = 0;
                                    if (forceUpdate) {
                                        //强制更新
                                        PluginLoader.getInstance().downloadPlugin(AppConfig.getInstance().pluginUrl, AppConfig.getInstance().md5, context1, new InitCallback<Integer>() {
                                            @Override
                                            public void onResult(Integer result) {
                                                int downloadResult = result;
                                                if (downloadResult == 1) {
                                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                    initBmPlugin(context1, cpGameId, "", "");
                                                    loginCallBack(callbackListener, context1);
                                                } else {
                                                    Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                                    Toast.makeText(context1, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, true);
                                    } else {
                                        //非强制更新
                                        PluginLoader.getInstance().loadPluginOnStart(context1, new InitCallback<Integer>() {
                                            @Override
                                            public void onResult(Integer result) {
                                                int c = result;
                                                if (c == 1) {
                                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                    initBmPlugin(context1, cpGameId, AppConfig.getInstance().pluginUrl, AppConfig.getInstance().md5);
                                                    loginCallBack(callbackListener, context1);
                                                } else {
                                                    Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                    Toast.makeText(context1, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                }
                            });
                            hotDialog.show();
                        }
                    }

                } else {
                    // Any initPlugin result other than 0 or 1 ends the attempt here. Clearing the
                    // marker lets the user retry.
                    httpStartTime = 0;
                    Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                    Toast.makeText(context1, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * One update dialog per login flow, so an open dialog in one flow does not block the other
     * flow's dialog.
     */
    UpdateDialog hotDialog;
    UpdateDialog hotDialogProxy280;

    /**
     * Final step of the old flow. It clears the marker and logs the activity class and package;
     * this casts the context to Activity, so callers pass an Activity or null. The login starts
     * only if DLPluginManager knows the plugin package, otherwise a toast is shown.
     */
    final void loginCallBack(CallbackListener callbackListener, Context context1) {
        httpStartTime = 0;
        if (context1 != null) {
            Activity activity = (Activity) context1;
            Application application = activity.getApplication();
            Log.i("com.torvenix.bm", activity.getClass() + "&&" + application.getPackageName());
        }
        if (DLPluginManager.getInstance(context1).getPackage(pluginPkg) == null) {
            Toast.makeText(context1, "插件加载失败", Toast.LENGTH_SHORT).show();
        } else {
            login(context1, callbackListener);
        }
    }

    /**
     * Registers the result listener before starting the plugin activity so the plugin's answer has
     * a receiver. Only status 256 with a BmNewInfoEntity content produces a callback, and any
     * other status or content is ignored.
     */
    private void login(Context context1, CallbackListener callbackListener) {

        BmNews280Manange.logininit(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object object) {
                BaseEntity o = (BaseEntity) object;
                if (o != null) {
                    Log.i("com.torvenix.bm", "login:" + o.getStatus());
                    if (o.getStatus() == 256) {
                        Object content = o.getContent();
                        if (content instanceof BmNewInfoEntity) {
                            BmNewInfoEntity entity = (BmNewInfoEntity) content;

                            String code = entity.getBmCode();
                            int uid = entity.getUuid();
                            boolean isAuthenticated = entity.isAuth();
                            String birthday = entity.getBirthday();
                            if (callbackListener != null) {
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + uid + "&&" + isAuthenticated + "&&" + birthday);
                                Bundle bundle = new Bundle();
                                // The same bm code is stored under both the TOKEN and code keys.
                                // The 280 flow's login280Proxy stores only the code key.
                                bundle.putString("com.torvenix.sdk.TOKEN", code);
                                bundle.putString("com.torvenix.sdk.code", code);
                                bundle.putBoolean("isAuthenticated", isAuthenticated);
                                bundle.putInt("com.torvenix.sdk.UID", uid);
                                bundle.putString("birthday", birthday);
                                callbackListener.onLoginSuccess(bundle);
                            }
                        }
                    }

                }


            }
        });

        // Starts the plugin's login activity with isAutoLogin set to true. A non-zero result from
        // startPluginActivity is reported and ends in the exit dialog.
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.plugin.mvp.ui.activity.BmLoginActiivty");
        intent.putExtra("isAutoLogin", true);
        int loginRet = DLPluginManager.getInstance(context1).startPluginActivity(context1, intent);

        if (loginRet != 0) {
            Log.i("com.torvenix.bm", "loginResult START_RESULT error = " + loginRet);
            PluginLoader.reportException(getCpGameId(), "BmApi login startPluginActivity error = " + loginRet);
            showPluginErrorDialog(context1);
        }
    }

    /**
     * Same checks and steps as bmPay280Activity, but it reports through a CallbackListener. It
     * needs the static context from newInstance or a login and a loaded plugin package.
     */
    private static void openPayActivity(Bundle bundle, CallbackListener callbackListener) {
        if (context == null) {
            Log.i("com.torvenix.bm", "openPayActivity:context==null");
            return;
        }

        if (DLPluginManager.getInstance(context).getPackage(pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            Log.i("com.torvenix.bm", "openPayActivity()");
            // Each rule shows its own toast and returns, so checks stop at the first failure. For
            // example, a 65-character product name is rejected before the amount is looked at.
            if (TextUtils.isEmpty(bundle.getString(PRODUCT_NAME)) || bundle.getString(PRODUCT_NAME).length() > 64) {
                Toast.makeText(context, "商品名称为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }
            // getLong returns 0 when the key is missing, so a bundle without an amount passes this
            // check.
            long totalAmount = bundle.getLong(TOTAL_AMOUNT);
            if (totalAmount < 0) {
                Toast.makeText(context, "商品价格不能为负数", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(bundle.getString(GAME_ORDER_NO)) || bundle.getString(GAME_ORDER_NO).length() > 100) {
                Toast.makeText(context, "订单号为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(bundle.getString(USER_ROLE_NAME)) || bundle.getString(USER_ROLE_NAME).length() > 80) {
                Toast.makeText(context, "游戏角色名称为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }

            // Writes into the caller's bundle, so the game id and pay_env stay in the Bundle
            // object the caller passed in.
            bundle.putInt("cpGameId", cpGameId);

            SharedPreferences mainSharedPreferences = context.getSharedPreferences("hostmain", Context.MODE_PRIVATE);
            boolean neturl = mainSharedPreferences.getBoolean("neturl", false);
            // pay_env is 2 when the "neturl" preference is true and 1 when it is false or was
            // never set.
            bundle.putInt("pay_env", neturl ? 2 : 1);
            // Only status 512 with a BmPayEntity is handled. Code 0 maps to success, -1 to error
            // and -400 to cancel, and any other code produces no callback.
            BmNewsManange.payInit(new SDKCallBackListener() {
                @Override
                public void onSccueess(Object o) {

                    BaseEntity entity = (BaseEntity) o;

                    if (entity != null) {
                        Log.i("com.torvenix.bm", "openBmLoginDialog:" + entity.getStatus());
                        if (entity.getStatus() == 512) {
                            Object content = entity.getContent();
                            if (content instanceof BmPayEntity) {
                                BmPayEntity payEntity = (BmPayEntity) content;
                                int code = payEntity.getCode();
                                String orderID = payEntity.getOrderNum();
                                String des = payEntity.getMsg();
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + code + ":" + orderID + ":" + des);
                                if (callbackListener != null) {
                                    if (code == 0) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                        callbackListener.onPaymentSuccess(code, des, orderID);
                                    } else if (code == -1) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                        callbackListener.onPaymentError(code, des, orderID);
                                    } else if (code == -400) {//取消
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                        callbackListener.onPayCancel(orderID);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            Log.i("com.torvenix.bm", "PayActivity()");
            DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.paysdk.PayActivity");
            intent.putExtra("paysdk", bundle);
            DLPluginManager.getInstance(context).startPluginActivity(context, intent);
        }
    }


    /**
     * 初始化 BM插件
     * 通过反射调用插件中 BmPluginInIt 的 init 方法，并按屏幕方向设置 DLPluginManager
     */
    static void initBmPlugin(Context context, int cpGameId, String pluginUrl, String md5) {
        Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin()");
        initJiaLib();

        try {
            // The class is looked up inside the loaded plugin package. When it is not found, init
            // is skipped but the orientation step below still runs.
            Class clazz = BmResourceUtils.getClass(DLPluginManager.getInstance(context).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
            if (clazz != null) {
                Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin clazz != null");
                SharedPreferences mainSharedPreferences = context.getSharedPreferences("hostmain", Context.MODE_PRIVATE);
                boolean neturl = mainSharedPreferences.getBoolean("neturl", false);
                // Class.newInstance requires a no-argument constructor that can be reached. If it
                // is missing, InstantiationException or IllegalAccessException goes to the
                // matching catch below.
                Object myObject = clazz.newInstance();
                try {
                    Method method = clazz.getMethod("init", Context.class, int.class, String.class, Map.class, boolean.class);
                    Map sdkValue = new HashMap<>();
                    sdkValue.put("md5", md5);
                    sdkValue.put("host_version_name", HOST_VERSION_NAME);
                    sdkValue.put("host_joke_channel", HOST_JOKE_CHANNEL);
                    method.invoke(myObject, context, cpGameId, pluginUrl, sdkValue, neturl);
                } catch (NoSuchMethodException nsme) {
                    Log.e("com.torvenix.bm", "BmPluginInIt init NoSuchMethodException--" + nsme.toString());
                    Method method = clazz.getMethod("init", Context.class, int.class, String.class, boolean.class);
                    method.invoke(myObject, context, cpGameId, pluginUrl, neturl);
                }
            } else {
                Log.i("com.torvenix.bm", "BmPluginInIt->initBmPlugin clazz == null");
            }

            // Casts the context to Activity to read the display size. A ClassCastException here
            // lands in the final catch-all.
            Display dis = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point point = new Point();
            dis.getSize(point);
            //横屏 false
            //竖屏 true
            if (point.x > point.y) {
                DLPluginManager.getInstance(context).setVer(false);
            } else {
                DLPluginManager.getInstance(context).setVer(true);
            }

            Log.i("com.torvenix.bm", "BmPluginInIt->success");
        } catch (NoSuchMethodException nsme) {

            Log.e("com.torvenix.bm", "NoSuchMethodException--" + nsme.toString());
            nsme.printStackTrace();
        } catch (IllegalAccessException iae) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + iae.toString());
            iae.printStackTrace();
        } catch (InvocationTargetException ite) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + ite.toString());
            ite.printStackTrace();
        } catch (InstantiationException ie) {
            Log.e("com.torvenix.bm", "InstantiationException--" + ie.toString());
            ie.printStackTrace();
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "Exception--" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * 上传服务器信息
     */
    public static void reportServiceInfo(String content) {
        Log.i("com.torvenix.bm", "调用BmApi_ReportServiceInfo");
        if (context == null) {
            Log.i("com.torvenix.bm", "reportServiceInfo:context==null");
            return;
        }

        if (DLPluginManager.getInstance(context).getPackage(pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            Log.i("com.torvenix.bm", "reportServiceInfo:context，请先登录");
        } else {
            try {
                Class<?> clazz = BmResourceUtils.getClass(DLPluginManager.getInstance(context).getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
                if (clazz != null) {
                    Method method = clazz.getMethod("reportServiceInfo", String.class);
                    method.invoke(null, content);

                    Log.i("com.torvenix.bm", "reportServiceInfo clazz != null");

                } else {
                    Log.i("com.torvenix.bm", "reportServiceInfo clazz == null");
                }
            } catch (NoSuchMethodException nsme) {
                Log.e("com.torvenix.bm", "NoSuchMethodException--" + nsme.toString());
                nsme.printStackTrace();
            } catch (IllegalAccessException iae) {
                Log.e("com.torvenix.bm", "IllegalAccessException--" + iae.toString());
                iae.printStackTrace();
            } catch (InvocationTargetException ite) {
                Log.e("com.torvenix.bm", "InvocationTargetException--" + ite.toString());
                ite.printStackTrace();
            } catch (Exception e) {
                Log.e("com.torvenix.bm", "Exception--" + e.toString());
                e.printStackTrace();
            }
        }
    }


    /** 空实现 */
    public static void showFloatView() {
    }

    /** 空实现 */
    public static void hideFloatView() {
    }


    public void onDestroy() {
    }

    /**
     * 打开登录页面
     */
    public void bmLogin280Dialog(Context context1, BMLoginCallbackListener callbackListener) {
        Log.i("com.torvenix.bm", "bmLogin280Dialog");
        boolean result = XXPermissions.isHasPermission(context1, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        if (result) {
            Log.i("com.torvenix.bm", "bmLogin280Dialog 已有权限");
            PluginLoader.checkVersion(context1, new InitCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    bmProxyLogin(context1, callbackListener);
                }
            });
            PluginLoader.reportCrashLog(cpGameId);
            Log.i("com.torvenix.bm", "已有权限");
            return;
        }

        Log.i("com.torvenix.bm", "bmLogin280Dialog 申请权限");

        if (context1 instanceof Activity) {
            XXPermissions.with((Activity) context1)
                    .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")
                    .request(new OnPermission() {

                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            PluginLoader.checkVersion(context1, new InitCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    bmProxyLogin(context1, callbackListener);
                                }
                            });
                            PluginLoader.reportCrashLog(cpGameId);
                            Log.i("com.torvenix.bm", "得到权限");
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            PluginLoader.checkVersion(context1, new InitCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    bmProxyLogin(context1, callbackListener);
                                }
                            });
                            PluginLoader.reportCrashLog(cpGameId);

                        }
                    });
        } else {
            Toast.makeText(context1, "context 需要传Activity的", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Same steps as oldLoginCallBack but for the BMLoginCallbackListener. Unlike that method, it
     * logs when it finds a login already pending, and it stores the context and listener before
     * setting the start time.
     */
    private void bmProxyLogin(Context context1, BMLoginCallbackListener callbackListener) {
        Log.i("com.torvenix.bm", "bmProxyLogin()");
        // Same in-progress guard as in oldLoginCallBack: a non-zero start time means an earlier
        // call is still waiting for initPlugin or the download.
        if (httpStartTime != 0) {
            Log.i("com.torvenix.bm", "bmProxyLogin() 正在调用登录中");
            return;
        }
        context = context1;
        newcallbackListener = callbackListener;
        httpStartTime = System.currentTimeMillis();
        Log.i("com.torvenix.bm", "httpStartTime:" + httpStartTime);

        // The plugin is already loaded, so clear the in-progress marker and log in without calling
        // initPlugin or initBmPlugin again.
        if (PluginLoader.pluginLoaded) {
            Log.i("com.torvenix.bm", "bmProxyLogin() isFirstLoadPlugin true");
            httpStartTime = 0;
            login280ProxyCallBack(callbackListener, context1);
            return;
        }

        Log.i("com.torvenix.bm", "bmProxyLogin() isFirstLoadPlugin false");

        // Same three-way branch on the initPlugin result as the old flow, ending in
        // login280ProxyCallBack instead of loginCallBack.
        PluginLoader.getInstance().initPlugin(context1, new InitCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                int c = result;
                Log.i("com.torvenix.bm", "myApp.initPlugin onBack " + c);
                if (c == 1) {
                    httpStartTime = 0;
                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                    initBmPlugin(context1, cpGameId, "", "");
                    login280ProxyCallBack(callbackListener, context1);
                } else if (c == 0) {
                    if (AppConfig.getInstance().downloadMode != 1) {
                        downloadAppStartTime = System.currentTimeMillis();
                        speedMonitor = new SpeedMonitor(mSpeedHandler);
                        httpAndDownloadApkTime = 0;
                        speedMonitor.start();

                        Log.i("com.torvenix.bm", "downloadAppStartTime:" + downloadAppStartTime);
                        Log.i("com.torvenix.bm", "网络请求时间：" + (downloadAppStartTime - httpStartTime) + " ms");


                        PluginLoader.getInstance().downloadPlugin(AppConfig.getInstance().pluginUrl, AppConfig.getInstance().md5, context1, new InitCallback<Integer>() {
                            @Override
                            public void onResult(Integer result) {
                                int c = result;
                                Log.i("com.torvenix.bm", "myApp.downloadApk onBack " + c);

                                downloadAppEndTime = System.currentTimeMillis();
                                Log.i("com.torvenix.bm", "downloadAppEndTime:" + downloadAppEndTime);
                                Log.i("com.torvenix.bm", "网络请求时间+下载包的总时间：" + (downloadAppEndTime - httpStartTime) + "ms");
                                Log.i("com.torvenix.bm", "下载包的时间：" + (downloadAppEndTime - downloadAppStartTime) + "ms");
                                //执行清理变量
                                httpStartTime = 0;
                                // Moves the counter out of reach of the limit so a late too-slow
                                // message cannot start the fallback after this download has
                                // finished.
                                httpAndDownloadApkTime = -100;
                                if (speedMonitor != null) speedMonitor.stop();
                                if (c == 1) {
                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                    initBmPlugin(context1, cpGameId, "", "");
                                    login280ProxyCallBack(callbackListener, context1);
                                } else {
                                    PluginLoader.getInstance().loadPluginOnStart(context1, new InitCallback<Integer>() {
                                        @Override
                                        public void onResult(Integer result) {
                                            int c = result;
                                            if (c == 1) {
                                                Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                initBmPlugin(context1, cpGameId, AppConfig.getInstance().pluginUrl, AppConfig.getInstance().md5);
                                                login280ProxyCallBack(callbackListener, context1);
                                            } else {
                                                Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                Toast.makeText(context1, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }, false);
                    } else {
                        // Uses its own dialog field, so the old flow's hotDialog does not block
                        // this one.
                        if (hotDialogProxy280 == null) {
                            hotDialogProxy280 = new UpdateDialog(context1, new InitCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    boolean forceUpdate = result;
                                    httpStartTime = 0;
                                    hotDialogProxy280 = null;
                                    if (forceUpdate) {
                                        //强制更新
                                        PluginLoader.getInstance().downloadPlugin(AppConfig.getInstance().pluginUrl, AppConfig.getInstance().md5, context1, new InitCallback<Integer>() {
                                            @Override
                                            public void onResult(Integer result) {
                                                int downloadResult = result;
                                                if (downloadResult == 1) {
                                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                    initBmPlugin(context1, cpGameId, "", "");
                                                    login280ProxyCallBack(callbackListener, context1);
                                                } else {
                                                    Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                                    Toast.makeText(context1, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, true);
                                    } else {
                                        //非强制更新
                                        PluginLoader.getInstance().loadPluginOnStart(context1, new InitCallback<Integer>() {
                                            @Override
                                            public void onResult(Integer result) {
                                                int c = result;
                                                if (c == 1) {
                                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                    initBmPlugin(context1, cpGameId, AppConfig.getInstance().pluginUrl, AppConfig.getInstance().md5);
                                                    login280ProxyCallBack(callbackListener, context1);
                                                } else {
                                                    Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                    Toast.makeText(context1, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                }
                            });
                            hotDialogProxy280.show();
                        }
                    }

                } else {
                    httpStartTime = 0;
                    Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                    Toast.makeText(context1, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Unlike loginCallBack, this does not check that DLPluginManager has the plugin package; it
     * goes straight to login280Proxy. mSpeedHandler also calls it, so it is package-private.
     */
    final void login280ProxyCallBack(BMLoginCallbackListener callbackListener, Context context1) {
        Log.i("com.torvenix.bm", "login280ProxyCallBack()");
        login280Proxy(context1, callbackListener);
    }

    /**
     * Clears the marker, registers the login listener and starts the plugin login activity, in the
     * same order as login so that the listener exists before the activity can answer.
     */
    private void login280Proxy(Context context1, BMLoginCallbackListener callbackListener) {
        Log.i("com.torvenix.bm", "login280Proxy()");
        httpStartTime = 0;
        BmNews280Manange.logininit(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object object) {
                BaseEntity o = (BaseEntity) object;
                if (o != null) {
                    Log.i("com.torvenix.bm", "login280:" + o.getStatus());
                    if (o.getStatus() == 256) {
                        Object content = o.getContent();
                        if (content instanceof BmNewInfoEntity) {
                            BmNewInfoEntity entity = (BmNewInfoEntity) content;
                            String code = entity.getBmCode();
                            int uid = entity.getUuid();
                            boolean isAuthenticated = entity.isAuth();
                            String birthday = entity.getBirthday();
                            if (callbackListener != null) {
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + uid + "&&" + isAuthenticated + "&&" + birthday);
                                Bundle bundle = new Bundle();
                                // Only the code key is filled here. A game switching from
                                // CallbackListener to this flow will not find the TOKEN key.
                                bundle.putString("com.torvenix.sdk.code", code);
                                bundle.putBoolean("isAuthenticated", isAuthenticated);
                                bundle.putInt("com.torvenix.sdk.UID", uid);
                                bundle.putString("birthday", birthday);
                                callbackListener.onLoginSuccess(bundle);
                            }
                        }
                    }

                }
            }
        });
        Log.i("com.torvenix.bm", "login280Proxy()->startPluginActivity");
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.plugin.mvp.ui.activity.BmLoginActiivty");
        intent.putExtra("isAutoLogin", true);
        int loginRet = DLPluginManager.getInstance(context1).startPluginActivity(context1, intent);

        // A non-zero start result is reported with the game id and then shows the exit dialog.
        if (loginRet != 0) {
            Log.i("com.torvenix.bm", "START_RESULT error = " + loginRet);
            PluginLoader.reportException(getCpGameId(), "BmApi login280Proxy startPluginActivity error = " + loginRet);
            showPluginErrorDialog(context1);
        }
    }

    /**
     * Calls PluginLoader.resetPluginFiles before showing the dialog, then offers only an exit
     * button. Pressing it calls System.exit(0), which ends the whole process. A null context skips
     * both steps.
     */
    private void showPluginErrorDialog(Context context) {
        if (context == null) {
            return;
        }

        PluginLoader.resetPluginFiles(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage("加载出错，请退出游戏重试")
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 支付
     */
    public static void bmPay280Activity(Bundle bundle, BMPaymentCallbackListener callbackListener) {
        if (context == null) {
            Log.i("com.torvenix.bm", "bmPay280Activity:context==null");
            return;
        }

        if (DLPluginManager.getInstance(context).getPackage(pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            Log.i("com.torvenix.bm", "bmPay280Activity()");
            if (TextUtils.isEmpty(bundle.getString(PRODUCT_NAME)) || bundle.getString(PRODUCT_NAME).length() > 64) {
                Toast.makeText(context, "商品名称为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }
            long totalAmount = bundle.getLong(TOTAL_AMOUNT);
            if (totalAmount < 0) {
                Toast.makeText(context, "商品价格不能为负数", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(bundle.getString(GAME_ORDER_NO)) || bundle.getString(GAME_ORDER_NO).length() > 100) {
                Toast.makeText(context, "订单号为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(bundle.getString(USER_ROLE_NAME)) || bundle.getString(USER_ROLE_NAME).length() > 80) {
                Toast.makeText(context, "游戏角色名称为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }

            bundle.putInt("cpGameId", cpGameId);

            SharedPreferences mainSharedPreferences = context.getSharedPreferences("hostmain", Context.MODE_PRIVATE);
            boolean neturl = mainSharedPreferences.getBoolean("neturl", false);
            bundle.putInt("pay_env", neturl ? 2 : 1);
            BmNewsManange.payInit(new SDKCallBackListener() {
                @Override
                public void onSccueess(Object o) {

                    BaseEntity entity = (BaseEntity) o;

                    if (entity != null) {
                        Log.i("com.torvenix.bm", "openBmLoginDialog:" + entity.getStatus());
                        if (entity.getStatus() == 512) {
                            Object content = entity.getContent();
                            if (content instanceof BmPayEntity) {
                                BmPayEntity payEntity = (BmPayEntity) content;
                                int code = payEntity.getCode();
                                String orderID = payEntity.getOrderNum();
                                String des = payEntity.getMsg();
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + code + ":" + orderID + ":" + des);
                                if (callbackListener != null) {
                                    if (code == 0) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                        callbackListener.onPaymentSuccess(code, des, orderID);
                                    } else if (code == -1) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                        callbackListener.onPaymentError(code, des, orderID);
                                    } else if (code == -400) {//取消
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                        callbackListener.onPayCancel(orderID);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            Log.i("com.torvenix.bm", "PayActivity()");
            DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.paysdk.PayActivity");
            intent.putExtra("paysdk", bundle);
            DLPluginManager.getInstance(context).startPluginActivity(context, intent);
        }
    }

    /** 切换账号 */
    public static void bmAccountSwitch280(BMSwitchAccountCallBackListener accountCallBack) {
        Log.i("com.torvenix.bm", "初始化切换账号bmAccountSwitch280");
        BmNews280Manange.switchAccountInit(accountCallBack);
    }


    /**
     * Called at the start of every initBmPlugin, so the listener is registered again on each init.
     * A status of 1 is only logged.
     */
    private static void initJiaLib() {
        BmNewsLibManange.setJiaLibInIt(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object object) {
                if (object != null) {
                    if (object instanceof BaseEntity) {
                        BaseEntity entity = (BaseEntity) object;
                        if (entity.getStatus() == 1) {
                            Log.i("com.torvenix.bm", "JiaLib entity.getStatus() == 1");
                        }
                    }
                }

            }
        });
    }


    /**
     * Returns the id from the last newInstance call, or 0 if newInstance has not run.
     */
    public static int getCpGameId() {
        return cpGameId;
    }
}
