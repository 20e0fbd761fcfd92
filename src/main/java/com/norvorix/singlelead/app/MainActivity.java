/*
 * Hosts the main screen: five tab-linked pages in a ViewPager, a menu popup that starts BLE
 * scanning or QR binding, and the handling of app events. On creation it registers with EventBus
 * and for an app-internal USB permission broadcast, asks the presenter to refresh the token for
 * the current hour and to check the app version, and starts the BLE background service. Tab and
 * page listeners keep the tab bar, the icons and the status bar in step with the visible page, and
 * they reach page fragments through the adapter's cached instances. EventBus messages drive USB
 * mass-storage copying and the handling of Bluetooth being switched off. onDestroy undoes both
 * registrations.
 */
package com.norvorix.singlelead.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.account.AppVersionActivity;
import com.norvorix.singlelead.app.adapter.HomeMenuAdapter;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.app.ble.BleScanActivity;
import com.norvorix.singlelead.app.ble.QRCodeActivity;
import com.norvorix.singlelead.app.data.DataFragment;
import com.norvorix.singlelead.app.device.DeviceFragment;
import com.norvorix.singlelead.app.measure.MeasureFragment;
import com.norvorix.singlelead.app.report.ReportFragment;
import com.norvorix.singlelead.common.MvpBaseActivity;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.listener.MyPageChangeListener;
import com.norvorix.singlelead.listener.MyTabSelectedListener;
import com.norvorix.singlelead.model.DataModel;
import com.norvorix.singlelead.model.UpdateInfo;
import com.norvorix.singlelead.oss.OtgFileCopyActivity;
import com.norvorix.singlelead.serivce.BleService;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.LanguageType;
import com.norvorix.singlelead.util.RegexUtil;
import com.norvorix.singlelead.view.MyTabLayout;
import com.clj.fastble.data.BleDevice;
import com.google.android.material.tabs.TabLayout;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.jahnen.libaums.core.UsbMassStorageDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * mPresenter and rxPermissions are not declared here and are inherited from MvpBaseActivity;
 * mPresenter is the object returned by getPresenter.
 */
public class MainActivity extends MvpBaseActivity<MainContract.Presenter> implements MainContract.View {

    private MyTabLayout tabLayout;
    private ViewPager viewPager;
    private MainPagerAdapter mainPagerAdapter;
    /**
     * Request code whose result makes onActivityResult refresh the device page's reminder state
     * and the measure page's limit line.
     */
    public static final int REQUEST_CODE = 0x02;
    /**
     * Entries of the menu popup in click-position order: 0 is Bluetooth search and 1 is scan to
     * connect. initData fills it before any popup can be built.
     */
    private List<DataModel> menuList;
    /**
     * Null until the first showCategoryPop call, then reused, so menuList and the width choice are
     * read only once.
     */
    private QMUIPopup itemPopup;
    /**
     * onActivityResult reads the "mac" extra from this request's result.
     */
    public static final int REQUEST_QR_CODE = 0x03; //二维码扫描
    // USB 授权结果：同意后发 EVENT_ACTION_PERMISSION，打开已授权的设备
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so only an explicit grant posts the event and a
            // denial does nothing.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                EventBus.getDefault().post(new MsgEvent<Integer>(EventAction.EVENT_ACTION_PERMISSION));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        EventBus.getDefault().register(this);
        // The action string must match the one built in onMsgEvent for the permission
        // PendingIntent. RECEIVER_NOT_EXPORTED still lets it arrive because this app's own
        // PendingIntent sends that broadcast.
        ContextCompat.registerReceiver(this, usbPermissionReceiver, new IntentFilter("com.norvorix.singlelead.USB_PERMISSION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The presenter compares this hour stamp with the stored token time, so after a success
        // the token is refreshed at most once per clock hour. Locale.US keeps the digits ASCII.
        mPresenter.refreshToken(new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date()));
        mPresenter.getAppVersion();
    }

    @Override
    protected MainContract.Presenter getPresenter() {
        return new MainPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ecg_patch;
    }

    @Override
    protected void initView() {
        tabLayout = findView(R.id.tabLayout);
        viewPager = findView(R.id.viewPager);
        if (getIntent().hasExtra("init")) {
            BaseApp.getInstance().init();
        }
        //启动BLE后台服务
        Intent intent = new Intent(this, BleService.class);
        // From Android 8 an app in the background may not start a plain service, so a foreground
        // start is used here. That start obliges the service to call startForeground shortly
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void initData() {
        menuList = new ArrayList<>();
        menuList.add(new DataModel(R.drawable.ic_baseline_bluetooth_menu, getString(R.string.bluetooth_search)));
        menuList.add(new DataModel(R.drawable.ic_baseline_scan_small, getString(R.string.scan_to_connect)));

        // Tab order must match MainPagerAdapter's positions 0 to 4 and the icon switches in
        // initListener. Tab 0 starts with the blue icon because it is the page shown first.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.measure).setIcon(R.drawable.ic_ecg_heart_blue));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.device).setIcon(R.drawable.ic_device_gray));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.data).setIcon(R.drawable.ic_data_gray));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.report).setIcon(R.drawable.ic_report_gray));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.mine).setIcon(R.drawable.ic_baseline_mine_gray));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The page count comes from the five tabs, so a tab added without a matching adapter case
        // would get a null page.
        mainPagerAdapter = new MainPagerAdapter(tabLayout.getTabCount(), getSupportFragmentManager());
        viewPager.setAdapter(mainPagerAdapter);
        // A limit equal to the tab count keeps every page alive, so no page is destroyed while
        // swiping and the adapter's cached instances keep their views.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
    }

    @Override
    protected void initListener() {
        //ViewPager滑动事件
        viewPager.addOnPageChangeListener(new MyPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // A swipe selects the matching tab. That tab callback then calls setCurrentItem on
                // the page already shown, which ViewPager ignores, so the two listeners do not
                // loop.
                Objects.requireNonNull(tabLayout.getTabAt(position)).select();
                // Position 4 (mine) gets the dark status bar mode; every other page gets the light
                // mode that onCreate also sets.
                if (position == 4) {
                    QMUIStatusBarHelper.setStatusBarDarkMode(MainActivity.this);
                } else {
                    QMUIStatusBarHelper.setStatusBarLightMode(MainActivity.this);
                }
            }
        });

        //TabLayout选中事件
        tabLayout.addOnTabSelectedListener(new MyTabSelectedListener() {

            @Override
            public void onTabSelected(MyTabLayout.Tab tab) {
                // The selected tab gets its blue icon and onTabUnselected restores the gray one,
                // so only the selected tab is blue.
                if (tab.getPosition() == 0) {
                    tab.setIcon(R.drawable.ic_ecg_heart_blue);
                } else if (tab.getPosition() == 1) {
                    tab.setIcon(R.drawable.ic_device_blue);
                } else if (tab.getPosition() == 2) {
                    tab.setIcon(R.drawable.ic_data_blue);
                } else if (tab.getPosition() == 3) {
                    tab.setIcon(R.drawable.ic_report_blue);
                } else if (tab.getPosition() == 4) {
                    tab.setIcon(R.drawable.ic_baseline_mine_blue);
                }
                viewPager.setCurrentItem(tab.getPosition());

                // The data and report pages reload on every selection, by tap or by swipe, through
                // the adapter's cached fragment rather than a new one.
                if (tab.getPosition() == 2) {
                    DataFragment dataFragment = (DataFragment) mainPagerAdapter.getItem(2);
                    dataFragment.refreshData();
                }
                if (tab.getPosition() == 3) {
                    ReportFragment reportFragment = (ReportFragment) mainPagerAdapter.getItem(3);
                    reportFragment.refreshPage();
                }
            }

            @Override
            public void onTabUnselected(MyTabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    tab.setIcon(R.drawable.ic_ecg_heart_gray);
                } else if (tab.getPosition() == 1) {
                    tab.setIcon(R.drawable.ic_device_gray);
                } else if (tab.getPosition() == 2) {
                    tab.setIcon(R.drawable.ic_data_gray);
                } else if (tab.getPosition() == 3) {
                    tab.setIcon(R.drawable.ic_report_gray);
                } else if (tab.getPosition() == 4) {
                    tab.setIcon(R.drawable.ic_baseline_mine_gray);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs for any result code of that request.
        if (requestCode == REQUEST_CODE) {
            DeviceFragment deviceFragment = (DeviceFragment) mainPagerAdapter.getItem(1);
            if (deviceFragment != null) {
                deviceFragment.updateRemindState();
            }

            MeasureFragment measureFragment = (MeasureFragment) mainPagerAdapter.getItem(0);
            if (measureFragment != null) {
                measureFragment.updateLimitLine();
            }
        }
        // A QR result needs data, and its "mac" must pass RegexUtil.isMac; otherwise only a long
        // error toast is shown and nothing is stored.
        if (requestCode == REQUEST_QR_CODE && data != null) {
            String mac = data.getStringExtra("mac");
            if (RegexUtil.isMac(mac)) {
                openBle(mac);
            } else {
                Toast.makeText(this, getString(R.string.mac_format_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 解绑设备
     */
    public void unbindDevice() {
        // Asks for confirmation. The negative-styled unbind action disconnects the current device
        // if there is one, clears the saved MAC and notifies subscribers; this is the reverse of
        // openBle.
        new QMUIDialog.MessageDialogBuilder(this)
                .setMessage(getString(R.string.sure_to_unbind_device))
                .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                .addAction(0, getResources().getString(R.string.unbind_device), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                    dialog.dismiss();
                    BleDevice bleDevice = BLEManager.getInstance().getBleDevice();
                    if (bleDevice != null) {
                        BLEManager.getInstance().disconnect(bleDevice);
                    }
                    // An empty value, not a removed key, marks that no device is bound. openBle
                    // writes the same key.
                    ACache.get(this).put("last_mac", "");
                    EventBus.getDefault().post(new MsgEvent<Integer>(EventAction.DEVICE_BIND_UPDATE));
                })
                .create()
                .show();
    }

    /**
     * Subscribers run on the main thread, so the startActivity and UI calls below are allowed.
     * Each action check is independent of the others.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // Action EVENT_ACTION_ATTACHED: each permitted mass storage device opens OtgFileCopyActivity; others get a
        // permission request answered through the USB_PERMISSION broadcast.
        if (EventAction.EVENT_ACTION_ATTACHED == event.getAction()) {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(MainActivity.this);
            for (UsbMassStorageDevice device : devices) {
                System.out.println("==========" + device.getUsbDevice());
                if (usbManager.hasPermission(device.getUsbDevice())) {
                    // Stores the device on BaseApp before starting OtgFileCopyActivity. With
                    // several permitted devices, each loop pass overwrites it and starts the
                    // activity again.
                    BaseApp.getInstance().storageDevice = device;
                    startActivity(new Intent(MainActivity.this, OtgFileCopyActivity.class));
                } else {
                    // setPackage makes the intent explicit to this app, which matches the
                    // not-exported receiver registered in onCreate.
                    Intent keyIntent = new Intent("com.norvorix.singlelead.USB_PERMISSION").setPackage(getPackageName());
                    PendingIntent permissionIntent;
                    // From Android 12 a PendingIntent must declare its mutability or creation
                    // throws; it is mutable so UsbManager can add the device and grant extras, and
                    // explicit (this package) as Android 14 requires of a mutable one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        permissionIntent = PendingIntent.getBroadcast(this, 0, keyIntent, PendingIntent.FLAG_MUTABLE);
                    } else {
                        // Below Android 12, PendingIntents are mutable by default. Request code 0
                        // with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action and
                        // refreshes its extras.
                        permissionIntent = PendingIntent.getBroadcast(this, 0, keyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    // The user's answer comes back through usbPermissionReceiver, which posts
                    // EVENT_ACTION_PERMISSION to the branch below.
                    usbManager.requestPermission(device.getUsbDevice(), permissionIntent);
                }
            }
        }

        // Action EVENT_ACTION_PERMISSION opens only devices that already have permission and requests nothing.
        if (EventAction.EVENT_ACTION_PERMISSION == event.getAction()) {
            UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(MainActivity.this);
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            for (UsbMassStorageDevice device : devices) {
                if (usbManager.hasPermission(device.getUsbDevice())) {
                    BaseApp.getInstance().storageDevice = device;
                    startActivity(new Intent(MainActivity.this, OtgFileCopyActivity.class));
                }
            }
        }

        // Bluetooth switched off: BLE setup is first marked unfinished. Then subscribers are told
        // to start the BLE timer and that the device is disconnected, and disConnectedPassive is
        // called last.
        if (EventAction.ECG_BLE_STATE_OFF == event.getAction()) {
            BLEManager.getInstance().setInitFinish(false);
            EventBus.getDefault().post(new MsgEvent<Integer>(EventAction.TIMER_BLE_START));
            EventBus.getDefault().post(new MsgEvent<Integer>(EventAction.DEVICE_DISCONNECTED));
            BLEManager.getInstance().disConnectedPassive();
        }
    }

    @Override
    public void onBackPressed() {
        // A short measurement in progress needs confirmation. Confirming stops it through
        // stopShortSuccess and then goes home; cancel keeps the user on the page.
        MeasureFragment measureFragment = (MeasureFragment) mainPagerAdapter.getItem(0);
        if (measureFragment.isShortMode()) {
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(getString(R.string.shore_measure_not_finish_tip))
                    .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                        dialog.dismiss();
                        measureFragment.stopShortSuccess();
                        keepHome();
                    })
                    .create()
                    .show();
        } else {
            keepHome();
        }
    }

    /**
     * Sends the user to the launcher instead of finishing, so this activity is not destroyed and
     * its pages keep their state when the app returns to the foreground.
     */
    private void keepHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * 显示分类Popup
     */
    public void showCategoryPop(View v) {
        // Built lazily: after the first call the same popup, adapter and width are reused.
        if (itemPopup == null) {
            HomeMenuAdapter popAdapter = new HomeMenuAdapter(this, menuList);
            AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
                if (itemPopup != null) {
                    itemPopup.dismiss();
                }
                // Position 0 starts BLE scanning behind permission checks. Position 1 asks for the
                // camera and, only if that is granted, opens the QR scanner under REQUEST_QR_CODE.
                if (position == 0) {
                    startScanBle();
                }
                if (position == 1) {
                    rxPermissions.request(Manifest.permission.CAMERA)
                            .subscribe(aBoolean -> {
                                if (aBoolean) {
                                    startActivityForResult(new Intent(MainActivity.this, QRCodeActivity.class), REQUEST_QR_CODE);
                                }
                            });
                }
            };
            String languageIndex = ACache.get(this).getAsString("language_index");
            // A language_index of "0" means Chinese and "1" picks LanguageType.ENGLISH; any other
            // value, including null, falls back to the device locale. Only a resolved "zh" gives a
            // 130 dp popup and everything else gives 180 dp. For example, index "0" gives 130 dp,
            // and no stored index on a device whose locale language is "zh" also gives 130 dp.
            int width = ("zh".equals("0".equals(languageIndex) ? "zh" :
                    "1".equals(languageIndex) ? LanguageType.ENGLISH.getLanguage() :
                            Locale.getDefault().getLanguage()) ? 130 : 180);
            // Sizes are converted from dp to pixels. The popup prefers to open above the anchor,
            // shifted 50 dp horizontally with a 5 dp vertical offset when placed on top, and an
            // outside touch dismisses it.
            itemPopup = QMUIPopups.listPopup(MainActivity.this,
                    QMUIDisplayHelper.dp2px(MainActivity.this, width),
                    QMUIDisplayHelper.dp2px(MainActivity.this, 320),
                    popAdapter, onItemClickListener)
                    .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                    .preferredDirection(QMUIPopup.DIRECTION_TOP)
                    .radius(QMUIDisplayHelper.dp2px(MainActivity.this, 8))
                    .shadow(true)
                    .dimAmount(.4f)
                    .dismissIfOutsideTouch(true)
                    .offsetX(QMUIDisplayHelper.dp2px(MainActivity.this, 50))
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(MainActivity.this, 5))
                    .skinManager(QMUISkinManager.defaultInstance(MainActivity.this))
                    .onDismiss(() -> {
                    });
        }
        itemPopup.show(v);
    }

    /**
     * Android 12 and later need the new Bluetooth runtime permissions plus fine location; older
     * versions request BLUETOOTH and fine location. RxPermissions emits true only when every
     * permission in the request is granted, and only then does the scan screen open; a refusal
     * does nothing.
     */
    private void startScanBle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rxPermissions.request(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(aBoolean -> {
                        if (aBoolean) {
                            startActivity(new Intent(this, BleScanActivity.class));
                        }
                    });
        } else {
            rxPermissions.request(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(aBoolean -> {
                        if (aBoolean) {
                            startActivity(new Intent(this, BleScanActivity.class));
                        }
                    });
        }
    }

    /**
     * Requests the same permission sets as startScanBle. Once they are granted, it saves the
     * scanned MAC as last_mac and posts DEVICE_BIND_UPDATE without connecting here. Without
     * permission the MAC is dropped.
     */
    private void openBle(String mac) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rxPermissions.request(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(aBoolean -> {
                        if (aBoolean) {
                            Toast.makeText(this, getString(R.string.scan_succeeded), Toast.LENGTH_SHORT).show();
                            ACache.get(this).put("last_mac", mac);
                            EventBus.getDefault().post(new MsgEvent<Integer>(EventAction.DEVICE_BIND_UPDATE));
                        }
                    });
        } else {
            rxPermissions.request(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(aBoolean -> {
                        if (aBoolean) {
                            Toast.makeText(this, getString(R.string.scan_succeeded), Toast.LENGTH_SHORT).show();
                            ACache.get(this).put("last_mac", mac);
                            EventBus.getDefault().post(new MsgEvent<Integer>(EventAction.DEVICE_BIND_UPDATE));
                        }
                    });
        }
    }

    @Override
    public void appVersionSuccess(UpdateInfo updateInfo) {
        // Only update == 1 opens AppVersionActivity with the whole UpdateInfo; any other value is
        // ignored.
        if (updateInfo.update == 1) {
            Intent intent = new Intent(this, AppVersionActivity.class);
            intent.putExtra("info", updateInfo);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate, so the destroyed activity receives no further
        // events or broadcasts.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(usbPermissionReceiver);
    }


}
