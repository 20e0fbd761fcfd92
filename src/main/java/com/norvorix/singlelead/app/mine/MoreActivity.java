/*
 * More screen with links to the user agreement and privacy policy, an about page, a file-read mode
 * choice and a language switch. initData reads the cached read_type and language_index, shows
 * their labels, and resolves the language field that onClick uses to pick Chinese or English
 * document links. Both choices are made in bottom sheets that are built on first tap and reused.
 * When the language actually changes, the language sheet applies it and restarts the main task
 * through goMain.
 */
package com.norvorix.singlelead.app.mine;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.mall.WebViewActivity;
import com.norvorix.singlelead.app.setting.AboutUsActivity;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.AppUtils;
import com.norvorix.singlelead.util.LanguageType;
import com.norvorix.singlelead.util.LanguageUtil;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import java.util.Locale;

/** @Description 更多 */
public class MoreActivity extends BaseActivity {

  private QMUITopBar topBar;
  private QMUILinearLayout layoutAgreement, layoutPrivacy;
  private QMUILinearLayout layoutFile, layoutLanguage;
  private QMUILinearLayout layoutAbout, layoutContact, layoutVersion;
  private TextView textVersion, textValue;
  private QMUIBottomSheet fileSheet;
  /**
   * Label arrays loaded from resources. The code indexes readWay at 0 and 1 and languageArray at 0
   * to 2, so the arrays need at least that many entries.
   */
  private String[] readWay, languageArray;
  /**
   * Language code that picks the document links: "zh", the English code, or the device language.
   */
  String language;

  private TextView textLanguage;
  private QMUIBottomSheet languageSheet;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_more;
  }

  @Override
  protected void initView() {
    topBar = findView(R.id.topBar);
    topBar.setTitle(getString(R.string.more));

    layoutAgreement = findView(R.id.layoutAgreement);
    layoutFile = findView(R.id.layoutFile);
    layoutAbout = findView(R.id.layoutAbout);
    layoutContact = findView(R.id.layoutContact);
    layoutVersion = findView(R.id.layoutVersion);
    layoutPrivacy = findView(R.id.layoutPrivacy);
    layoutLanguage = findView(R.id.layoutLanguage);

    textVersion = findView(R.id.textVersion);
    textValue = findView(R.id.textValue);
    textLanguage = findView(R.id.textLanguage);
  }

  @Override
  protected void initData() {

    // Hidden, so the listener set on it in initListener cannot be reached by a tap.
    layoutContact.setVisibility(View.GONE);

    topBar
        .addLeftImageButton(R.mipmap.icon_back, R.id.icon_back)
        .setOnClickListener(v -> finish());
    // The version name is shown with a "v" prefix.
    textVersion.setText("v" + AppUtils.getAppVersionName(this));
    readWay = getResources().getStringArray(R.array.array_file_read);
    languageArray = getResources().getStringArray(R.array.array_language);

    // Any value other than "usb_manager", including none, shows readWay[0].
    String readType =
        ACache.get(this).getAsString("read_type");
    if ("usb_manager".equals(readType)) {
      textValue.setText(readWay[1]);
    } else {
      textValue.setText(readWay[0]);
    }

    // Index 0 is Chinese, 1 is English and 2 follows the device; a missing index defaults to 2. A
    // non-numeric or out-of-range value would make parseInt or the array lookup throw, while the
    // sheet below only writes 0 to 2.
    String languageIndex =
        ACache.get(this).getString("language_index");
    if (TextUtils.isEmpty(languageIndex)) {
      languageIndex = "2";
    }
    textLanguage.setText(languageArray[Integer.parseInt(languageIndex)]);

    // With index 2 the device language is used, so a device set to Chinese also resolves to "zh"
    // and gets the Chinese links.
    if ("0".equals(languageIndex)) {
      language = "zh";
    } else if ("1".equals(languageIndex)) {
      language = LanguageType.ENGLISH.getLanguage();
    } else {
      language = Locale.getDefault().getLanguage();
    }
  }

  @Override
  protected void initListener() {
    // Every row shares this activity as its listener, and onClick tells the rows apart by view id.
    layoutAgreement.setOnClickListener(this);
    layoutPrivacy.setOnClickListener(this);
    layoutFile.setOnClickListener(this);
    layoutAbout.setOnClickListener(this);
    layoutContact.setOnClickListener(this);
    layoutVersion.setOnClickListener(this);
    layoutLanguage.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.layoutAgreement) {
      // Only the exact code "zh" picks the Chinese document; any other language gets the English
      // one.
      String url =
          language.equals("zh")
              ? "https://resource.shop-site.example/personageOne/#/digitalPeopleTwo"
              : "https://testenv.vendor-site.example/user-protocol/#/fileView?url=https://cdn.vendor-site.example/files/pdf/user_agreement_en.pdf";

      goWebView(url, getString(R.string.user_agreement));
    }
    if (v.getId() == R.id.layoutPrivacy) {

      String url =
          language.equals("zh")
              ? "https://testenv.vendor-site.example/user-protocol/#/fileView?url=https://cdn.vendor-site.example/files/pdf/ai_patch_privacy_policy_cn.pdf"
      : "https://testenv.vendor-site.example/user-protocol/#/fileView?url=https://cdn.vendor-site.example/files/pdf/privacy_policy_en.pdf";
      goWebView(url, getString(R.string.privacy_policy));

    }
    if (v.getId() == R.id.layoutAbout) {
      startActivity(new Intent(this, AboutUsActivity.class));
    }
    if (v.getId() == R.id.layoutFile) {
      // Built once and reused. Position 0 stores external_storage and position 1 stores
      // usb_manager, the value initData checks.
      if (fileSheet == null) {
        fileSheet =
            new QMUIBottomSheet.BottomListSheetBuilder(this)
                .setGravityCenter(true)
                .setTitle(getString(R.string.file_read))
                .addItem(readWay[0])
                .addItem(readWay[1])
                .setOnSheetItemClickListener(
                    (dialog, itemView, position, tag) -> {
                      dialog.dismiss();
                      textValue.setText(readWay[position]);
                      ACache.get(this)
                          .put(
                              "read_type",
                              position == 0
                                  ? "external_storage"
                                  : "usb_manager");
                    })
                .build();
      }
      fileSheet.show();
    }

    if (v.getId() == R.id.layoutLanguage) {
      if (languageSheet == null) {
        languageSheet =
            new QMUIBottomSheet.BottomListSheetBuilder(this)
                .setGravityCenter(true)
                .setTitle(getString(R.string.language_switch))
                .addItem(languageArray[0])
                .addItem(languageArray[1])
                .addItem(languageArray[2])
                .setOnSheetItemClickListener(
                    (dialog, itemView, position, tag) -> {
                      dialog.dismiss();
                      textLanguage.setText(languageArray[position]);
                      // The language in use is read from the language key and defaults to Chinese
                      // when empty. Comparing against it avoids a restart when the pick matches
                      // what is already applied.
                      String cacheLanguage =
                          ACache.get(MoreActivity.this)
                              .getString("language");
                      if (TextUtils.isEmpty(cacheLanguage)) {
                        cacheLanguage = LanguageType.CHINESE.getLanguage();
                      }

                      if (position == 0) {
                        if (!cacheLanguage.equals(LanguageType.CHINESE.getLanguage())) {
                          LanguageUtil.changeLanguage(
                              MoreActivity.this, LanguageType.CHINESE.getLanguage());
                          goMain();
                        }
                      } else if (position == 1) {
                        if (!cacheLanguage.equals(LanguageType.ENGLISH.getLanguage())) {
                          LanguageUtil.changeLanguage(
                              MoreActivity.this, LanguageType.ENGLISH.getLanguage());
                          goMain();
                        }
                      } else if (position == 2) {
                        // For position 2 a restart happens only if the device language differs
                        // from the cached one. For example, a cached "en" on a device set to
                        // Chinese switches to "zh".
                        if (!cacheLanguage.equals(Locale.getDefault().getLanguage())) {
                          LanguageUtil.changeLanguage(
                              MoreActivity.this, Locale.getDefault().getLanguage());
                          goMain();
                        }
                      }
                      // The index is saved on every pick, including picks that leave the language
                      // unchanged, so initData shows the chosen label next time.
                      ACache.get(MoreActivity.this)
                          .put("language_index", String.valueOf(position));
                    })
                .build();
      }
      languageSheet.show();
    }
  }

  /**
   * Launches the main screen by its action string with CLEAR_TASK and NEW_TASK, which clears the
   * current task so screens are recreated in the new language. This activity is passed to
   * BaseApp.removeActivity before the launch.
   */
  private void goMain() {
    Intent intent = new Intent("com.norvorix.singlelead.main");
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    BaseApp.getInstance().removeActivity(this);
    startActivity(intent);
  }

  /**
   * Opens WebViewActivity with url and title extras only; unlike the order link in MineFragment,
   * no showTitle extra is set.
   */
  private void goWebView(String url, String title) {
    Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("url", url);
    intent.putExtra("title", title);
    startActivity(intent);
  }
}
