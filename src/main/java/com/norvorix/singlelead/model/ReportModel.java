/*
 * Plain field holder. Most values are kept as text, isOpen is an int flag and size is a long.
 * isChecked is a boolean that stays false unless it is set.
 */
package com.norvorix.singlelead.model;

/**
 * 报告：服务器列表项（Gson 填充），或本地缓存的报告文件
 */
public class ReportModel {

    public String id;

    public String userId;

    public String fileName;

    public String fullName;

    public String ecgType;

    public String uploadTime;

    public String recordTime;

    public String aiStatus;

    public int isOpen;

    public long size;

    public boolean isChecked;
}
