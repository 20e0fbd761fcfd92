/*
 * Sends the launch to MainActivity with extra "init" set to true when the cache holds "user_login"
 * equal to "1", and to LoginActivity otherwise, then closes itself.
 */
package com.norvorix.singlelead.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norvorix.singlelead.app.account.LoginActivity;
import com.norvorix.singlelead.util.ACache;

/**
 * 启动页：有保存的登录（"user_login" 为 "1"）进入主页并初始化 SDK，否则进入登录页
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("1".equals(ACache.get(this).getAsString("user_login"))) {
            startActivity(new Intent(this, MainActivity.class).putExtra("init", true));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // Finishing here takes the splash page off the back stack.
        finish();
    }
}
