// Stand-in for the QQ SDK (com.tencent.tauth), which is not served here: a plain sign-in stand-in.
// login() opens SignInActivity, which returns to the caller's onActivityResult(11101, RESULT_OK, data)
// with the extra "key_response" = {"openid": ...}; a cancel returns RESULT_CANCELED and no data.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {

    public static final int REQUEST_LOGIN = 11101;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra(SignInActivity.EXTRA_APP_ID, appId);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }
}
