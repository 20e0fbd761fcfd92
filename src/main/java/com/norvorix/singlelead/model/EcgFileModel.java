/*
 * Two text fields, a file name and an upload time, with no parsing or logic.
 */
package com.norvorix.singlelead.model;

/**
 * 服务器上的心电文件
 */
public class EcgFileModel {

    public String fileName;

    public String uploadTime;
}
