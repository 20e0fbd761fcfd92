/*
 * Profile tab that shows the user's name and avatar above a list of settings entries, each routed
 * to a screen or action on tap. initData builds the list, reads the cached user model, id and
 * phone, and asks the presenter for fresh info. The presenter answers through baseInfoSuccess or
 * baseInfoError, and both paths end in setView. onResume re-reads the cached user each time, so
 * changes saved to the cache by other screens show up.
 */
package com.norvorix.singlelead.app.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.udesk.UdeskSDKManager;
import cn.udesk.config.UdeskConfig;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.account.AccountSecurityActivity;
import com.norvorix.singlelead.app.account.BaseInfoActivity;
import com.norvorix.singlelead.app.adapter.SettingAdapter;
import com.norvorix.singlelead.app.mall.WebViewActivity;
import com.norvorix.singlelead.app.setting.cache.CacheDataActivity;
import com.norvorix.singlelead.common.MvpBaseFragment;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.model.SettingModel;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.oss.FileUploadActivity;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.LanguageType;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.jahnen.libaums.core.UsbMassStorageDevice;

import org.greenrobot.eventbus.EventBus;

public class MineFragment extends MvpBaseFragment<MineContract.Presenter>
    implements MineContract.View, OnItemClickListener {

  private LinearLayout layoutHead;
  private RecyclerView recyclerView;
  private SettingAdapter settingAdapter;
  /**
   * Reused across initData calls; it is cleared first so entries do not pile up.
   */
  private List<SettingModel> settingModelList = new ArrayList<>();

  /**
   * Ids stored in SettingModel.item that identify an entry rather than its row. REALNAME_AUTH is
   * added only under a Chinese locale, and ORDER sits second in the list.
   */
  public static final int ACCOUNT_SECURITY = 0;
  public static final int REALNAME_AUTH = 1;
  public static final int CUSTOMER_SERVICE = 2;
  public static final int USB_DEVICE = 3;
  public static final int ECG_FILE = 4;
  public static final int CLEAR_CACHE = 5;
  public static final int MORE = 6;
  public static final int ORDER = 7;
  private TextView textName;
  private ImageView iconImage;
  /**
   * Cached user from the user_model key. The order link and the chat read it, and baseInfoError
   * falls back to it.
   */
  private UserModel userModel;
  private String userId;
  private String userPhone;
  /**
   * Full avatar URL, set in initData only when headPic is non-empty, and passed to the chat SDK as
   * the customer avatar.
   */
  private String imageUrl;

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_mine;
  }

  @Override
  protected MineContract.Presenter getPresenter() {
    return new MinePresenter(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initView() {
    layoutHead = findView(R.id.layoutHead);
    recyclerView = findView(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    textName = findView(R.id.textName);
    iconImage = findView(R.id.iconImage);
  }

  @Override
  protected void initData() {

    settingModelList.clear();

    settingModelList.add(
        new SettingModel(ACCOUNT_SECURITY, R.mipmap.icon_setting_lock, getString(R.string.account_security)));
    settingModelList.add(new SettingModel(ORDER, R.mipmap.icon_setting_order, getString(R.string.my_order)));

    // The real-name entry appears only when the device language equals the Chinese language code,
    // so list positions shift by one between locales.
    if (Locale.getDefault()
        .getLanguage()
        .equals(LanguageType.CHINESE.getLanguage())) {
      settingModelList.add(
          new SettingModel(REALNAME_AUTH, R.mipmap.icon_setting_authentication, getString(R.string.realname_auth)));
    }
    settingModelList.add(
        new SettingModel(CUSTOMER_SERVICE, R.mipmap.icon_setting_customer, getString(R.string.customer_service)));
    settingModelList.add(new SettingModel(USB_DEVICE, R.drawable.ic_baseline_usb, getString(R.string.usb_device)));
    settingModelList.add(new SettingModel(ECG_FILE, R.drawable.ic_baseline_file1, getString(R.string.ecg_file)));
    settingModelList.add(new SettingModel(CLEAR_CACHE, R.mipmap.icon_setting_clear_chace, getString(R.string.clear_cache)));
    settingModelList.add(new SettingModel(MORE, R.mipmap.icon_setting_more, getString(R.string.more)));

    settingAdapter = new SettingAdapter(settingModelList);
    recyclerView.setAdapter(settingAdapter);

    // Precondition: a user_model entry is in the cache, since its headPic is read right after.
    userModel =
        (UserModel)
            ACache.get(requireActivity()).getAsObject("user_model");

    userId = ACache.get(requireActivity()).getString("user_id");
    userPhone = ACache.get(requireActivity()).getString("user_phone");

    // A headPic starting with "http" is used as is. Otherwise it is a relative path appended to
    // the image host, e.g. "a/b.png" becomes the host URL followed by "a/b.png".
    if (!TextUtils.isEmpty(userModel.headPic)) {
      imageUrl =
          userModel.headPic.startsWith("http")
              ? userModel.headPic
              : "https://images.photo-host.example/" + userModel.headPic;
    }

    // Starts the network load. The result arrives later through baseInfoSuccess or baseInfoError.
    mPresenter.baseInfo(requireActivity());
  }

  @Override
  protected void initListener() {

    settingAdapter.setOnItemClickListener(this);
    layoutHead.setOnClickListener(
        v -> startActivity(new Intent(requireActivity(), BaseInfoActivity.class)));
  }

  @Override
  public void baseInfoSuccess(UserModel userModel) {
    setView(userModel);
  }

  @Override
  public void baseInfoError() {
    // On failure the cached user loaded in initData or onResume is shown instead, if one was
    // loaded.
    if (userModel != null) {
      setView(userModel);
    }
  }

  /**
   * Glide loads the avatar cropped to a circle and shows icon_user while loading and on failure.
   * When headPic is empty, the image view is left unchanged.
   */
  private void setView(UserModel userModel) {
    textName.setText(userModel.name);
    if (!TextUtils.isEmpty(userModel.headPic)) {

      String url =
          userModel.headPic.startsWith("http")
              ? userModel.headPic
              : "https://images.photo-host.example/" + userModel.headPic;

      Glide.with(requireActivity())
          .load(url)
          .circleCrop()
          .placeholder(R.mipmap.icon_user)
          .error(R.mipmap.icon_user)
          .into(iconImage);
    }
  }

  /**
   * Renders the same way as setView but from the cache. It also replaces the userModel field, so
   * later taps use the latest cached user.
   */
  public void updateUserInfo() {
    userModel =
        (UserModel)
            ACache.get(requireActivity()).getAsObject("user_model");
    textName.setText(userModel.name);
    if (!TextUtils.isEmpty(userModel.headPic)) {

      String url =
          userModel.headPic.startsWith("http")
              ? userModel.headPic
              : "https://images.photo-host.example/" + userModel.headPic;

      Glide.with(requireActivity())
          .load(url)
          .circleCrop()
          .placeholder(R.mipmap.icon_user)
          .error(R.mipmap.icon_user)
          .into(iconImage);
    }
  }

  /**
   * Runs on every return to this tab, so name or avatar changes show without a new request.
   */
  @Override
  public void onResume() {
    super.onResume();
    updateUserInfo();
  }

  @Override
  public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
    // Dispatch uses the item id, not the position, because the list differs by locale. The checks
    // are separate ifs, but the ids are distinct, so at most one fires.
    SettingModel model = (SettingModel) adapter.getItem(position);
    if (model.item == ACCOUNT_SECURITY) {
      startActivity(new Intent(requireActivity(), AccountSecurityActivity.class));
    }

    if (model.item == REALNAME_AUTH) {
      startActivity(new Intent(requireActivity(), RealNameAuthActivity.class));
    }

    if (model.item == ORDER) {

      // The order page URL carries the cached model's phone and user id as query parameters.
      String shopUrl = "https://mall.shop-site.example/order?appKey=YOUR_APP_KEY&userPhone="+userModel.phone+"&userId="+userModel.userId+"&from=android";

      System.out.println("url=" + shopUrl);
      Intent intent = new Intent(requireActivity(), WebViewActivity.class);
      intent.putExtra("url", shopUrl);
      intent.putExtra("showTitle", true);
      intent.putExtra("title", getString(R.string.my_order));
      startActivity(intent);
    }

    if (model.item == CUSTOMER_SERVICE) {
      // The chat SDK gets the cached id as its token and customer id, the app name joined to the
      // user's name as nickname, and the cached phone.
      Map<String, String> userInfoMap = new HashMap<>();
      userInfoMap.put("sdk_token", userId);
      userInfoMap.put("nick_name", getString(R.string.app_name) + userModel.name);
      userInfoMap.put("cellphone", userPhone);
      UdeskConfig.Builder builder = new UdeskConfig.Builder();
      builder.setDefaultUserInfo(userInfoMap);
      builder.setUdeskTitlebarBgResId(R.color.colorE);
      // The avatar is passed only when initData built one.
      if (!TextUtils.isEmpty(imageUrl)) {
        builder.setCustomerUrl(imageUrl);
      }

      UdeskSDKManager.getInstance().entryChat(requireActivity(), builder.build(), userId);
    }

    if (model.item == ECG_FILE) {
      startActivity(new Intent(requireActivity(), FileUploadActivity.class));
    }

    if (model.item == USB_DEVICE) {

      // An empty array means no USB mass storage device is attached, so a dialog asks the user to
      // try again. Otherwise an ATTACHED event is posted on the EventBus for its subscribers to
      // handle.
      UsbMassStorageDevice[] devices =
          UsbMassStorageDevice.getMassStorageDevices(requireActivity());

      if (devices.length == 0) {
        new QMUIDialog.MessageDialogBuilder(requireActivity())
            .setMessage(getString(R.string.usb_open_fail_try_again))
            .addAction(getString(R.string.sure), (dialog, index) -> dialog.dismiss())
            .create()
            .show();
      } else {
        EventBus.getDefault().post(new MsgEvent<>(EventAction.EVENT_ACTION_ATTACHED));
      }
    }

    if (model.item == CLEAR_CACHE) {
      startActivity(new Intent(requireActivity(), CacheDataActivity.class));
    }

    if (model.item == MORE) {
      startActivity(new Intent(requireActivity(), MoreActivity.class));
    }
  }
}
