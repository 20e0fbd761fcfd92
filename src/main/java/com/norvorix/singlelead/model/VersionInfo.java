/*
 * Holds a firmware version's text, its download address and a file name, with no logic.
 */
package com.norvorix.singlelead.model;

/**
 * 固件版本信息，url 为固件包下载地址
 */
public class VersionInfo {

    public String version;

    public String url;

    public String fileName;
}
