/*
 * Stand-in for Udesk's chat screen (no customer-service agent here): a title bar with the customer's
 * name (nick_name, else the customer token), the messages the customer sent, and a text box.
 */
package cn.udesk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

public class UdeskChatActivity extends Activity {

    static final String EXTRA_CUSTOMER_TOKEN = "udesk.customerToken";
    static final String EXTRA_USER_INFO = "udesk.userInfo";
    static final String EXTRA_TITLEBAR_BG = "udesk.titlebarBg";

    private LinearLayout messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressWarnings("unchecked")
        Map<String, String> userInfo = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_USER_INFO);
        String name = userInfo != null ? userInfo.get("nick_name") : null;
        if (TextUtils.isEmpty(name)) {
            name = getIntent().getStringExtra(EXTRA_CUSTOMER_TOKEN);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(name);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 24, 0, 24);
        int titleBg = getIntent().getIntExtra(EXTRA_TITLEBAR_BG, 0);
        if (titleBg != 0) {
            title.setBackgroundResource(titleBg);
        }
        root.addView(title);

        ScrollView scroll = new ScrollView(this);
        messages = new LinearLayout(this);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(this);
        EditText input = new EditText(this);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            addMessage(text);
            input.setText("");
        });
        inputRow.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        inputRow.addView(send);
        root.addView(inputRow);
        setContentView(root);
    }

    /**
     * Messages only become views on this screen; nothing is sent or stored, unlike Udesk's chat,
     * which delivers them to the service side, so they are gone once the activity is recreated.
     */
    private void addMessage(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.BLUE);
        view.setGravity(Gravity.END);
        view.setPadding(16, 8, 16, 8);
        messages.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
