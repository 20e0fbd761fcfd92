/*
 * Displays the connected device's state as a set of cards: connection, battery and charging,
 * electrode lead, storage, pending uploads, firmware version and the heart-rate reminder. The
 * constructor inflates the layout into this view, and initView looks up every child, styles the
 * cards, wires clicks and starts the storage and upload cards gray. After that the host calls the
 * public setters as device events arrive. Most cards have a private gray/blue helper pair that
 * switches colours and icons. disConnected resets the texts and grays every card. The context is
 * cast to MainActivity and Activity, so the view must be built with a MainActivity or those casts
 * throw ClassCastException.
 */
package com.norvorix.singlelead.app.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.setting.HrHighRemindActivity;
import com.norvorix.singlelead.dfu.DfuActivity;
import com.norvorix.singlelead.event.FileMessageEvent;
import com.norvorix.singlelead.event.LeadInfoEvent;
import com.norvorix.singlelead.event.StorageInfoEvent;
import com.norvorix.singlelead.event.UploadInfoEvent;
import com.norvorix.singlelead.util.ACache;
import com.clj.fastble.data.BleDevice;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.layout.QMUIRelativeLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

/**
 * One onClick handles the three views registered in addListener and picks the action by view id.
 */
public class DeviceHeaderView extends FrameLayout implements View.OnClickListener {
    private Context context;
    private QMUILinearLayout layoutConnect;
    private QMUIRelativeLayout  layoutTop;
    private QMUILinearLayout layoutStatus;
    private QMUILinearLayout layoutStorage;
    private QMUILinearLayout layoutUpload;
    private QMUILinearLayout layoutHrTip;
    private QMUILinearLayout layoutBattery;
    private QMUILinearLayout layoutFirmware;
    private TextView textName,textMac,textLead, textStatus, textConnect,
    textVoltage, textStorageUsed, textLeftDay, textStorageLeft, textNeedUpload, textOtherDevice;
    private QMUITopBar  topBar;
    private TextView textStorage;
    private TextView textBattery;
    private TextView textAbnormal;
    /**
     * Returns the upload card itself, not a copy, so a caller that changes it changes what this
     * header shows.
     */
    public QMUILinearLayout getLayoutUpload() {
        return layoutUpload;
    }

    private TextView textVersion;
    private TextView textRemind;
    /**
     * Corner radius in pixels, converted from 8dp in initView; at a density of 2.0 this is 16px.
     */
    private int mRadius;
    /**
     * Shadow elevation in pixels from 6dp, used only by the reminder and firmware cards; at a
     * density of 2.0 it is 12px.
     */
    private int mShadow;
    private TextView textUploadTitle;
    private boolean isCharging = false;
    private QMUIRoundButton btnUnbind;

    public DeviceHeaderView(Context context) {
        super(context);
        this.context = context;
        // Inflating with this view as the root attaches the layout's children here, so the
        // findViewById calls in initView only work after this line.
        LayoutInflater.from(context).inflate(R.layout.layout_header_view_patch, this);
        initView();
    }
    private void initView() {

        mRadius = QMUIDisplayHelper.dp2px(getContext(), 8);
        mShadow = QMUIDisplayHelper.dp2px(getContext(), 6);


        layoutConnect = findViewById(R.id.layoutConnect);
        layoutStatus = findViewById(R.id.layoutStatus);
        layoutStorage = findViewById(R.id.layoutStorage);
        layoutUpload = findViewById(R.id.layoutUpload);
        layoutBattery=findViewById(R.id.layoutBattery);
        layoutTop=findViewById(R.id.layoutTop);

        layoutConnect.setRadius(mRadius, 2);
        layoutStorage.setRadius(mRadius, 2);
        layoutStatus.setRadius(mRadius, 4);
        layoutUpload.setRadius(mRadius, 4);

        layoutHrTip = findViewById(R.id.layoutHrTip);
        layoutFirmware = findViewById(R.id.layoutFirmware);

        // These two tappable cards get a shadow with alpha 0.25 on top of the radius, unlike the
        // status cards above.
        layoutHrTip.setRadiusAndShadow(mRadius, mShadow, 0.25f);
        layoutFirmware.setRadiusAndShadow(mRadius, mShadow, 0.25f);


        textMac = findViewById(R.id.textMac);
        textName = findViewById(R.id.textName);
        textLead = findViewById(R.id.textLead);
        textStatus = findViewById(R.id.textStatus);
        textConnect = findViewById(R.id.textConnect);
        textBattery = findViewById(R.id.textBattery);
        textLeftDay = findViewById(R.id.textLeftDay);
        textVoltage = findViewById(R.id.textVoltage);
        textAbnormal = findViewById(R.id.textAbnormal);
        textStorage = findViewById(R.id.textStorage);
        textStorageUsed = findViewById(R.id.textStorageUsed);
        textStorageLeft = findViewById(R.id.textStorageLeft);
        textNeedUpload = findViewById(R.id.textNeedUpload);
        textOtherDevice = findViewById(R.id.textOtherDevice);
        textUploadTitle = findViewById(R.id.textUploadTitle);
        bluetoothText=findViewById(R.id.bluetoothText);
        btnUnbind=findViewById(R.id.btnUnbind);
        iconBattery=findViewById(R.id.iconBattery);
        iconBle=findViewById(R.id.iconBle);
        imageLead=findViewById(R.id.imageLead);
        imageStorage=findViewById(R.id.imageStorage);
        imageUpload=findViewById(R.id.imageUpload);

        textVersion = findViewById(R.id.textVersion);
        textRemind = findViewById(R.id.textRemind);
        topBar = findViewById(R.id.topBar);
        topBar.setBackgroundColor(getResources().getColor(R.color.pageBackground));
        topBar.setTitle(getResources().getString(R.string.device));
        // The plus button's click casts the context to MainActivity and anchors that activity's
        // popup to the button, found again by the id R.id.right.
        topBar.addRightImageButton(R.drawable.ic_baseline_add_icon_small, R.id.right).setOnClickListener(v -> {
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.showCategoryPop(topBar.findViewById(R.id.right));
        });
        // Only storage and upload are grayed here; the connection, battery, top and lead cards
        // keep the layout's defaults until setDeviceInfo or disConnected runs.
        updateRemindState(); //更新心率提醒状态
        addListener();
        setStorageGray();
        setUploadGray();
    }
    private void addListener() {
        layoutHrTip.setOnClickListener(this);
        layoutFirmware.setOnClickListener(this);
        btnUnbind.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        // The ids are distinct, so at most one of these independent ifs runs per click. The
        // reminder screen's result returns to the host activity with request code 2.
        if(view.getId()==R.id.layoutHrTip){
            Intent intent = new Intent(context, HrHighRemindActivity.class);
            ((Activity) context).startActivityForResult(intent, 2);
        }
        if (view.getId()==R.id.layoutFirmware){
            String versionInfo = textVersion.getText().toString();
            // disConnected clears the version text to "", so tapping the firmware card while
            // disconnected does nothing.
            if (TextUtils.isEmpty(versionInfo))
                return;
            Intent intent = new Intent(context, DfuActivity.class);
            intent.putExtra("versionInfo", versionInfo);
            ((Activity) context).startActivity(intent);
        }
        // Unbind is possible only while the button is enabled; setDeviceInfo enables it and
        // disConnected disables it.
        if (view.getId()==R.id.btnUnbind){
            ((MainActivity) context).unbindDevice();
        }

    }
    /**
     * The shown name comes from the cached "last_name" value, not from the BleDevice; only the MAC
     * is read from the device. It lights the battery, Bluetooth and top cards but leaves lead,
     * storage and upload to their own events. The battery icon is reset to the low image until
     * setBatteryInfo reports a level.
     */
    public void setDeviceInfo(BleDevice bleDevice) {
        String name = ACache.get(BaseApp.getInstance()).getAsString("last_name");
        textName.setText(TextUtils.isEmpty(name) ? "" :name);
        textMac.setText(bleDevice.getMac());
        textConnect.setText(getResources().getString(R.string.connected));
        textStatus.setText(getResources().getString(R.string.online));
        textLeftDay.setText(R.string.uncharged);
        textStatus.setTextColor(getResources().getColor(R.color.blue));
        btnUnbind.setEnabled(true);
        btnUnbind.setBackgroundColor(context.getResources().getColor(R.color.blue));
        //蓝牙状态亮
        setBatteryBlue();
        setBleBlue();
        setTopBlue();
    }
    /**
     * A null or empty name is ignored, so the previous name stays on screen.
     */
    public void setDeviceName(String name) {
        if (!TextUtils.isEmpty(name))
            textName.setText(name);
    }
    /**
     * While charging, the text shows full or charging in green and the lead card is grayed with
     * its text set to NA.
     */
    public void setChargeInfo(boolean charging, boolean isFull, String voltValue) {
        isCharging = charging;
        if (charging) {
            if (isFull) {
                textLeftDay.setText(R.string.full);
            } else {
                textLeftDay.setText(R.string.charging);
            }
            textLeftDay.setTextColor(getResources().getColor(R.color.colorGreen));
            setLeadGray();
        } else {
            textLeftDay.setText(R.string.uncharged);
            textLeftDay.setTextColor(getResources().getColor(R.color.colorText));
        }
        String voltage = ACache.get(context).getString("voltage_switch");
        // The voltage is shown only when the cached "voltage_switch" is set and is not "0". The
        // text is updated in both branches, so the latest value is ready if the switch later turns
        // on; for example, "3900" becomes "3900mV".
        if(TextUtils.isEmpty(voltage) || "0".equals(voltage)) {
            textVoltage.setVisibility(View.GONE);
            textVoltage.setText(voltValue + "mV");
        }else
        {
            textVoltage.setVisibility(View.VISIBLE);
            textVoltage.setText(voltValue+"mV");
        }
    }
    public void setDeviceVersion(String version) {
        textVersion.setText(version);
    }
    private int count;
    /**
     * Shows the total from the event in the file_count string and lights the upload card; the lead
     * card is grayed as a side effect.
     */
    public void setFileMessage(FileMessageEvent fileMessage) {
        //正常显亮
        setUploadBlue();
        setLeadGray();
        count = fileMessage.all;
        textNeedUpload.setText(String.format(getResources().getString(R.string.file_count), fileMessage.all));
    }
    /**
     * Same display as the overload above, but the number comes from UploadInfoEvent.count.
     */
    public void setFileMessage(UploadInfoEvent fileMessage) {
        //正常显亮
        setUploadBlue();
        setLeadGray();
        textNeedUpload.setText(String.format(getResources().getString(R.string.file_count), fileMessage.count));
    }
    /**
     * setLeadBlue runs first to reset colours; the branch below then sets the final icon, text and
     * border.
     */
    public void setLeadState(LeadInfoEvent event) {
        //正常显亮
        setLeadBlue();
        layoutStatus.setBackgroundColor(getResources().getColor(R.color.white));
        textAbnormal.setTextColor(getResources().getColor(R.color.colorText));
        // The lead counts as connected only when both raV and laV are zero. For example, raV 0 and
        // laV 1 shows lead_off with a yellow icon and border.
        if (event.raV == 0 && event.laV == 0) {//正常
            textAbnormal.setText(getResources().getString(R.string.normal_connection));
            imageLead.setImageResource(R.drawable.ic_baseline_lead_blue);
            textAbnormal.setTextColor(getResources().getColor(R.color.colorGreen));
            layoutStatus.setBorderColor(getResources().getColor(R.color.blue));

        } else {//异常
            textAbnormal.setText(getResources().getString(R.string.lead_off));
            imageLead.setImageResource(R.drawable.ic_baseline_lead_yellow);
            textAbnormal.setTextColor(getResources().getColor(R.color.colorYellow));
            layoutStatus.setBorderColor(getResources().getColor(R.color.colorYellow));
        }
    }
    /**
     * Order matters at the end. setBatteryGray runs after the battery icon is set to low above, so
     * the gray icon is what stays. setLeadGray sets the lead text to NA again.
     */
    public void disConnected() {
        textVoltage.setVisibility(View.GONE);
        textName.setText("--");
        textMac.setText("--");
        textStatus.setText("--");
        textStorage.setText(R.string.storage_space);
        textStorageUsed.setText(R.string.used_na);
        textStorageLeft.setText(R.string.can_record_na_hours);
        textAbnormal.setText("NA");
        textBattery.setText("NA");
        iconBattery.setImageResource(R.mipmap.icon_battery_low);
        textLeftDay.setText("NA");
        textLeftDay.setTextColor(getResources().getColor(R.color.colorGray));
        textConnect.setText(R.string.disconnected);
        textNeedUpload.setText("NA");
        textStatus.setTextColor(getResources().getColor(R.color.colorText));
        textVersion.setText("");
        btnUnbind.setEnabled(false);
        btnUnbind.setBackgroundColor(getResources().getColor(R.color.gray));
        setLeadGray();

        setStorageGray();
        setUploadGray();
        setBatteryGray();
        setBleGray();
        setTopGray();
    }
    /**
     * Only the hours left are filled in from event.left; textStorageUsed is not touched here, so
     * it keeps its last text, such as the used_na set by disConnected.
     */
    public void setStorageInfo(StorageInfoEvent event) {
        //正常显亮
        setStorageBlue();
        textStorage.setText(getResources().getString(R.string.storage_space));
        textStorageLeft.setText(String.format(getResources().getString(R.string.can_record_value_hours), event.left));
    }
    /**
     * Thresholds: 0 to 30 gives the low icon, 31 to 60 the 50 icon, 61 to 80 the 75 icon, and
     * above 80 the full icon; 45 shows icon_battery_50 and "45%". Values are not clamped, so -5
     * shows low and 120 shows full. Text colours are unchanged, so a gray card stays gray.
     */
    public void setBatteryInfo(int battery) {
        if (battery <= 30)
            iconBattery.setImageResource(R.mipmap.icon_battery_low);
        else if (battery <= 60)
            iconBattery.setImageResource(R.mipmap.icon_battery_50);
        else if (battery <= 80)
            iconBattery.setImageResource(R.mipmap.icon_battery_75);
        else
            iconBattery.setImageResource(R.mipmap.icon_battery_full);
        textBattery.setText(battery + "%");
    }
    /**
     * Only the cached value "1" shows on; a missing value or any other string shows off. Being
     * public, it can be called again after the setting changes.
     */
    public void updateRemindState() {
        String state = ACache.get(context).getString("hr_open");
        textRemind.setText("1".equals(state) ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
    }
    /**
     * The argument goes straight to setVisibility, so it must be View.VISIBLE, View.INVISIBLE or
     * View.GONE.
     */
    public void showOrHideBottomText(int status) {
        textOtherDevice.setVisibility(status);
    }



    /**
     * Unlike the other gray helpers, this one also overwrites the lead text with NA, so callers
     * that gray the lead card lose its last status.
     */
    private void setLeadGray() {
        textAbnormal.setText("NA");
        textAbnormal.setTextColor(getResources().getColor(R.color.colorGray));
        textLead.setTextColor(getResources().getColor(R.color.colorGray));
        imageLead.setImageResource(R.drawable.ic_baseline_lead_gray);
        layoutStatus.setBackgroundColor(getResources().getColor(R.color.colorE));
        layoutStatus.setBorderColor(getResources().getColor(R.color.colorE));
    }
    /**
     * Only colours and a default yellow icon are set here; setLeadState sets the text and the
     * final icon.
     */
    private void setLeadBlue(){
        textAbnormal.setTextColor(getResources().getColor(R.color.colorText));
        textLead.setTextColor(getResources().getColor(R.color.colorText));
        imageLead.setImageResource(R.drawable.ic_baseline_lead_yellow);
        layoutStatus.setBackgroundColor(getResources().getColor(R.color.white));
        layoutStatus.setBorderColor(getResources().getColor(R.color.blue));
    }
    /**
     * These views are declared here but assigned in initView along with the others.
     */
    private ImageView imageStorage;
    private ImageView imageUpload;   
    private TextView bluetoothText;
    private ImageView iconBattery;
    private ImageView iconBle;
    private ImageView imageLead;   
    
    /**
     * Gray state used before any storage event and after disconnect.
     */
    private void setStorageGray() {
        layoutStorage.setBorderColor(getResources().getColor(R.color.colorE));
        layoutStorage.setBackgroundColor(getResources().getColor(R.color.colorE));
        imageStorage.setImageResource(R.drawable.ic_baseline_storage_gray);
        textStorage.setTextColor(getResources().getColor(R.color.colorGray));
        textStorageUsed.setTextColor(getResources().getColor(R.color.colorGray));
        textStorageLeft.setTextColor(getResources().getColor(R.color.colorGray));
    }
    /**
     * The hours-left text turns blue while the other storage texts use the normal text colour.
     */
    private void setStorageBlue() {
        layoutStorage.setBorderColor(getResources().getColor(R.color.blue));
        layoutStorage.setBackgroundColor(getResources().getColor(R.color.white));
        imageStorage.setImageResource(R.drawable.ic_baseline_storage_blue);
        textStorage.setTextColor(getResources().getColor(R.color.colorText));
        textStorageUsed.setTextColor(getResources().getColor(R.color.colorText));
        textStorageLeft.setTextColor(getResources().getColor(R.color.blue));
    }

    //Data upload to network
    private void setUploadGray() {
        textUploadTitle.setTextColor(getResources().getColor(R.color.colorGray));
        textNeedUpload.setTextColor(getResources().getColor(R.color.colorGray));
        imageUpload.setImageResource(R.drawable.ic_baseline_upload_gray);
        layoutUpload.setBackgroundColor(getResources().getColor(R.color.colorE));
        layoutUpload.setBorderColor(getResources().getColor(R.color.colorE));
    }
    /**
     * The pending-file count is drawn in blue to stand out from the title.
     */
    private void setUploadBlue() {
        textUploadTitle.setTextColor(getResources().getColor(R.color.colorText));
        textNeedUpload.setTextColor(getResources().getColor(R.color.blue));
        imageUpload.setImageResource(R.drawable.ic_baseline_upload_blue);
        layoutUpload.setBackgroundColor(getResources().getColor(R.color.white));
        layoutUpload.setBorderColor(getResources().getColor(R.color.blue));
    }

    /**
     * The level icon is replaced with a gray drawable, so the level is not shown again until
     * setBatteryInfo runs.
     */
    private void setBatteryGray(){
        //电池图片置灰
        iconBattery.setImageResource(R.drawable.ic_baseline_battery_gray);
        textLeftDay.setTextColor(getResources().getColor(R.color.colorGray));
        textBattery.setTextColor(getResources().getColor(R.color.colorGray));
        layoutBattery.setBackgroundColor(getResources().getColor(R.color.colorE));
        layoutBattery.setBorderColor(getResources().getColor(R.color.colorE));
    }
    /**
     * Resets the icon to the low image rather than keeping the previous level.
     */
    private void setBatteryBlue(){
        //电池图片亮
        iconBattery.setImageResource(R.mipmap.icon_battery_low);
        textLeftDay.setTextColor(getResources().getColor(R.color.colorText));
        textBattery.setTextColor(getResources().getColor(R.color.colorText));
        layoutBattery.setBackgroundColor(getResources().getColor(R.color.white));
        layoutBattery.setBorderColor(getResources().getColor(R.color.blue));
    }

    /**
     * Connected state for the Bluetooth card; setDeviceInfo calls it and setBleGray undoes it.
     */
    private void setBleBlue(){
        bluetoothText.setTextColor(getResources().getColor(R.color.colorText));
        textConnect.setTextColor(getResources().getColor(R.color.colorText));
        iconBle.setImageResource(R.mipmap.icon_bluetooth_blue);
        layoutConnect.setBackgroundColor(getResources().getColor(R.color.white));
        layoutConnect.setBorderColor(getResources().getColor(R.color.blue));
    }
    private void setBleGray(){
        bluetoothText.setTextColor(getResources().getColor(R.color.colorGray));
        textConnect.setTextColor(getResources().getColor(R.color.colorGray));
        iconBle.setImageResource(R.drawable.ic_baseline_bluetooth_gray);
        layoutConnect.setBackgroundColor(getResources().getColor(R.color.colorE));
        layoutConnect.setBorderColor(getResources().getColor(R.color.colorE));
    }

    /**
     * Only the top card's background and border change; its texts are reset by disConnected
     * itself.
     */
    private void setTopGray(){
        layoutTop.setBackgroundColor(getResources().getColor(R.color.colorE));
        layoutTop.setBorderColor(getResources().getColor(R.color.colorE));
    }
    private void setTopBlue(){
        layoutTop.setBackgroundColor(getResources().getColor(R.color.white));
        layoutTop.setBorderColor(getResources().getColor(R.color.blue));
    }

}
