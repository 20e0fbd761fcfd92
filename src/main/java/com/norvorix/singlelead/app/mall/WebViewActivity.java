/*
 * Shows a web page passed in the intent, with an optional title bar and a load progress bar. Link
 * handling is done in the client set up by addListener. Payment-app links are handed to an
 * external app, and all other links are reloaded in place with an added Referer header. Page
 * scripts can call back into the activity as jsObj, either to close the screen or to open a
 * customer-service chat filled in from the cached user details.
 */
package com.norvorix.singlelead.app.mall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import cn.udesk.UdeskSDKManager;
import cn.udesk.config.UdeskConfig;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WebViewActivity extends AppCompatActivity {

    private String webUrl = "";
    private String title = "";
    /**
     * Defaults to showing the top bar; the showTitle extra can hide it.
     */
    private boolean showTitle = true;
    private WebView webView;
    private QMUITopBar topBar;
    private QMUIProgressBar progressBar;
    private boolean isNewMall = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        setContentView(R.layout.activity_web_test);
        topBar = findViewById(R.id.topBar);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        // The cache, disk files included, is cleared each time the screen opens.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBlockNetworkImage(false);
        // Page scripts reach this activity as jsObj. Only the methods marked @JavascriptInterface,
        // back and kefu, can be called from there.
        webView.addJavascriptInterface(this, "jsObj");
        webView.getSettings().setDomStorageEnabled(true);
        webView.removeJavascriptInterface("searchBoxJavaBredge_");
        // 1024*1024*8 = 8388608 bytes, an 8 MB application cache kept in the app's cache
        // directory.
        webView.getSettings().setAppCacheMaxSize(1024*1024*8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAppCacheEnabled(true);

        if (getIntent().hasExtra("url")) {
            webUrl = getIntent().getStringExtra("url");
        }
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            topBar.setTitle(title);
        }
        // If the extra is present but not a boolean, the default of true is used.
        if (getIntent().hasExtra("showTitle")){
            showTitle = getIntent().getBooleanExtra("showTitle", true);
        }
        // A hidden bar still gets a white background; the visible bar uses the page background
        // colour.
        if (!showTitle){
            topBar.setVisibility(View.GONE);
            topBar.setBackgroundColor(getResources().getColor(R.color.white));
        }else {
            topBar.setVisibility(View.VISIBLE);
            topBar.setBackgroundColor(getResources().getColor(R.color.pageBackground));
        }
        webView.loadUrl(webUrl);
        addListener();
    }

    private void addListener() {
        // The top bar back button returns RESULT_OK, the same as the page's back call.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> {
            setResult(Activity.RESULT_OK);
            finish();
        });
        topBar.setOnClickListener(null);
        webView.setWebViewClient(new QMUIWebViewClient(false, false) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at each page start and set INVISIBLE on finish, so the layout keeps its
                // space and does not shift.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String host = uri.getAuthority();
                // Payment links are matched by scheme prefix or by host and opened through
                // ACTION_VIEW in whichever app handles them.
                if (url.contains("weixin://wap/pay?") || url.contains("alipays:") || Objects.equals(host, "mclient.alipay.com")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // The payment app is not installed; the page stays.
                        e.printStackTrace();
                    }
                } else {
                    // Every other link loads in this WebView with a fixed Referer header added.
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "https://shop.example");
                    view.loadUrl(url, extraHeaders);
                }
                // Both branches return true, so the WebView never follows a link on its own and
                // each navigation goes through this method.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Copies the page load percentage, 0 to 100, onto the bar.
                progressBar.setProgress(newProgress);
            }
        });
    }

    /**
     * Called from page script; closes the screen with RESULT_OK, like the top bar back button.
     */
    @JavascriptInterface
    public void back(){
        setResult(Activity.RESULT_OK);
        finish();
    }

    @JavascriptInterface
    public void kefu(){
        // User details come from the cached object stored under user_model.
        UserModel userModel = (UserModel)ACache.get(this).getAsObject("user_model");
        // Avatar paths starting with http are used as they are, other paths get the image host
        // prefix, and a null avatar gives an empty string, which skips setCustomerUrl below.
        String headPicUrl = userModel.headPic !=null ? (userModel.headPic.startsWith("http") ? userModel.headPic : "https://img.example/" + userModel.headPic) : "";
        Map<String, String> defaultUserInfo = new HashMap<>();
        // The user id serves both as the SDK token and as the chat's customer id.
        defaultUserInfo.put("sdk_token", userModel.userId);
        // The nickname is the app name followed directly by the user's name.
        defaultUserInfo.put("nick_name", getString(R.string.app_name)+ userModel.name);
        defaultUserInfo.put("cellphone", userModel.phone !=null ? userModel.phone : "");
        UdeskConfig.Builder builder = new UdeskConfig.Builder();
        builder.setDefaultUserInfo(defaultUserInfo);
        builder.setUdeskTitlebarBgResId(R.color.colorE);
        if (!TextUtils.isEmpty(headPicUrl)){
            builder.setCustomerUrl(headPicUrl);
        }
        //进入客服窗口
        UdeskSDKManager.getInstance().entryChat(this, builder.build(), userModel.userId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView after the activity itself has been torn down.
        webView.destroy();
    }
}
