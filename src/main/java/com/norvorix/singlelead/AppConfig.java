package com.norvorix.singlelead;

import java.util.UUID;

/**
 * 全局配置
 */
public class AppConfig {

    // 贴片广播的服务，扫描时按它过滤
    public static final UUID[] SERVICE_UUIDS = {UUID.fromString("0000bf01-0000-1000-8000-00805f9b34fb")};

    // 微信开放平台 AppID
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    // QQ 互联 AppID
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    // 登录与注销时密码加密用的 AES 密钥（16 字节）
    public static final String AES_KEY = "YOUR_AES_KEY_16B";

    // 服务器地址（系统属性 server.url）：运行与测试时指向本机 127.0.0.1 上的服务器替身，端口取系统属性 server.port
    public static String serverUrl() {
        return System.getProperty("server.url", "http://127.0.0.1:" + Integer.getInteger("server.port", 18480));
    }

    // 同一服务器的 http 地址，调试选项 mode_request 为 "1" 时使用（系统属性 server.httpUrl）
    public static String serverHttpUrl() {
        return System.getProperty("server.httpUrl", serverUrl());
    }

    // 微信开放平台接口地址（系统属性 wechat.url），默认同样指向服务器替身
    public static String wechatUrl() {
        return System.getProperty("wechat.url", serverUrl());
    }
}
