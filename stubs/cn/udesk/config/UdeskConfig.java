/* Stand-in for Udesk's UdeskConfig: what the chat stand-in shows (user info, title bar colour; the avatar URL is not shown). */
package cn.udesk.config;

import java.util.HashMap;
import java.util.Map;

public class UdeskConfig {

    public final Map<String, String> defaultUserInfo;
    public final int udeskTitlebarBgResId;

    private UdeskConfig(Builder builder) {
        defaultUserInfo = builder.defaultUserInfo;
        udeskTitlebarBgResId = builder.udeskTitlebarBgResId;
    }

    public static class Builder {

        private Map<String, String> defaultUserInfo = new HashMap<>();
        private int udeskTitlebarBgResId;

        public Builder setDefaultUserInfo(Map<String, String> userInfo) {
            defaultUserInfo = userInfo;
            return this;
        }

        public Builder setUdeskTitlebarBgResId(int resId) {
            udeskTitlebarBgResId = resId;
            return this;
        }

        /** The customer's avatar; the chat stand-in shows none. */
        public Builder setCustomerUrl(String url) {
            return this;
        }

        public UdeskConfig build() {
            return new UdeskConfig(this);
        }
    }
}
