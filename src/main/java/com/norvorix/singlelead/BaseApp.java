/*
 * Holds process-wide state for the app: a static reference to itself set in onCreate, the WeChat,
 * QQ and BLE SDK handles that init sets up once, and a list of open activities. wxApi and mTencent
 * stay null until init has run. onCreate also registers a receiver that turns each USB detach
 * broadcast into an EventBus event. logout runs clearCacheData and finishAllActivity, stops
 * BleService, and then opens LoginActivity.
 */
package com.norvorix.singlelead;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.norvorix.singlelead.app.account.LoginActivity;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.oss.OssService;
import com.norvorix.singlelead.serivce.BleService;
import com.norvorix.singlelead.util.ACache;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import me.jahnen.libaums.core.UsbMassStorageDevice;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BaseApp extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before the Application is created.
     */
    public static BaseApp baseApp;

    // 为 true 时输出调试日志
    public static boolean isDebug = false;

    // 微信，init 之前为 null
    public IWXAPI wxApi;

    // QQ，init 之前为 null
    public Tencent mTencent;

    // 文件上传（OSS）
    public OssService ossService = new OssService();

    // 文件拷贝页正在读的 U 盘，由 MainActivity 在打开该页前设置
    public UsbMassStorageDevice storageDevice;

    /**
     * Only addActivity and removeActivity change it, and addActivity skips an activity that is
     * already in the list.
     */
    private final List<Activity> activityList = new ArrayList<>();

    /**
     * Read and written only inside the synchronized init.
     */
    private boolean isInit = false;

    public static BaseApp getInstance() {
        return baseApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseApp = this;
        // True only when the installed ApplicationInfo carries the debuggable flag.
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // U 盘拔出：发 EVENT_ACTION_DETACHED，文件拷贝页收到后关闭
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EventBus.getDefault().post(new MsgEvent<>(EventAction.EVENT_ACTION_DETACHED));
            }
        }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 第三方 SDK 初始化，须在用户同意隐私政策后调用；重复调用只初始化一次
     */
    public synchronized void init() {
        if (isInit) {
            return;
        }
        // Set before the SDK calls, so a later call returns even if one of those calls threw.
        isInit = true;
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, true);
        wxApi.registerApp(AppConfig.WX_APP_ID);
        mTencent = Tencent.createInstance(AppConfig.QQ_APP_ID, this);
        BleManager.getInstance().init(this);
        // Scans match only devices that advertise a service in SERVICE_UUIDS, and each scan stops
        // after 10000 ms.
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder()
                .setServiceUuids(AppConfig.SERVICE_UUIDS)
                .setScanTimeOut(10000)
                .build());
    }

    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 关闭所有页面
     */
    public void finishAllActivity() {
        // The loop runs over a copy, so it is not disturbed if removeActivity runs while an
        // activity finishes. Activities that are already finishing are skipped.
        for (Activity activity : new ArrayList<>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }

    /**
     * 清除登录状态，保留语言和调试开关
     */
    public void clearCacheData() {
        ACache cache = ACache.get(this);
        // Only these login keys are removed, and any other cache entries, such as the debug option
        // mode_request, stay.
        String[] keys = {"user_login", "access_token", "refresh_token", "token_time", "user_model",
                "user_id", "user_email", "user_phone"};
        for (String key : keys) {
            cache.remove(key);
        }
    }

    /**
     * 退出登录：清除登录状态，关闭所有页面和蓝牙服务，回到登录页
     */
    public void logout() {
        clearCacheData();
        finishAllActivity();
        stopService(new Intent(this, BleService.class));
        Intent intent = new Intent(this, LoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the Application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
