// Stand-in for the QQ SDK's sign-in page (com.tencent.tauth), which is not served here.
// The user types a QQ account and taps "Authorize"; the openid is the MD5 of "<appId>:<account>"
// (32 upper-case hex digits), so the same account always gets the same openid for this app.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignInActivity extends Activity {

    static final String EXTRA_APP_ID = "app_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("QQ sign-in (stand-in)");
        EditText account = new EditText(this);
        account.setHint("QQ account");
        Button authorize = new Button(this);
        authorize.setText("Authorize");
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        layout.addView(title);
        layout.addView(account);
        layout.addView(authorize);
        layout.addView(cancel);
        setContentView(layout);

        authorize.setOnClickListener(v -> {
            String name = account.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                account.setError("QQ account");
                return;
            }
            try {
                JSONObject response = new JSONObject();
                response.put("openid", md5(getIntent().getStringExtra(EXTRA_APP_ID) + ":" + name));
                setResult(RESULT_OK, new Intent().putExtra("key_response", response.toString()));
            } catch (JSONException e) {
                setResult(RESULT_CANCELED);
            }
            finish();
        });
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
