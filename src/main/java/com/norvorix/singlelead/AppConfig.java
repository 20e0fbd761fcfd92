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
}
