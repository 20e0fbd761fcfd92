/* Stand-in for Udesk's UdeskConfig: what the chat stand-in shows (user info, title bar colour; the avatar URL is kept, not shown). */
package cn.udesk.config;

import java.util.HashMap;
import java.util.Map;

public class UdeskConfig {

    public final Map<String, String> defaultUserInfo;
    public final int udeskTitlebarBgResId;
    public final String customerUrl;

    private UdeskConfig(Builder builder) {
        defaultUserInfo = builder.defaultUserInfo;
        udeskTitlebarBgResId = builder.udeskTitlebarBgResId;
        customerUrl = builder.customerUrl;
    }

    public static class Builder {

        private Map<String, String> defaultUserInfo = new HashMap<>();
        private int udeskTitlebarBgResId;
        private String customerUrl;

        public Builder setDefaultUserInfo(Map<String, String> userInfo) {
            defaultUserInfo = userInfo;
            return this;
        }

        public Builder setUdeskTitlebarBgResId(int resId) {
            udeskTitlebarBgResId = resId;
            return this;
        }

        public Builder setCustomerUrl(String url) {
            customerUrl = url;
            return this;
        }

        public UdeskConfig build() {
            return new UdeskConfig(this);
        }
    }
}
