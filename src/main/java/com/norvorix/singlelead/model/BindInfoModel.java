/*
 * Plain holder of three int binding flags, one per third-party account type.
 */
package com.norvorix.singlelead.model;

/**
 * 第三方账号绑定状态，1 表示已绑定
 */
public class BindInfoModel {

    public int wechatBind;

    public int qqBind;

    public int appleBind;
}
