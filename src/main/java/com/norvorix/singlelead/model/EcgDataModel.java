/*
 * Holds a local File together with its UploadState, percent progress and record-time text.
 */
package com.norvorix.singlelead.model;

import java.io.File;

/**
 * 本地心电文件及其上传状态
 */
public class EcgDataModel {

    public File file;

    public UploadState state;

    // 上传进度 0-100
    public int progress;

    public String recordTime;
}
