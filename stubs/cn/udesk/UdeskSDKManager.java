/* Stand-in for Udesk's UdeskSDKManager: entryChat opens the chat stand-in (UdeskChatActivity) for the customer. */
package cn.udesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import cn.udesk.config.UdeskConfig;

public class UdeskSDKManager {

    private static final UdeskSDKManager INSTANCE = new UdeskSDKManager();

    public static UdeskSDKManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only starts this local screen; unlike Udesk's entryChat, no Udesk server is contacted.
     */
    public void entryChat(Context context, UdeskConfig config, String customerToken) {
        Intent intent = new Intent(context, UdeskChatActivity.class)
                .putExtra(UdeskChatActivity.EXTRA_CUSTOMER_TOKEN, customerToken)
                .putExtra(UdeskChatActivity.EXTRA_USER_INFO, new HashMap<>(config.defaultUserInfo))
                .putExtra(UdeskChatActivity.EXTRA_TITLEBAR_BG, config.udeskTitlebarBgResId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
