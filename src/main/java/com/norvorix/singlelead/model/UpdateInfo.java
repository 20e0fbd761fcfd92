package com.norvorix.singlelead.model;

import java.io.Serializable;

/**
 * App 版本信息：update 为 1 表示有新版本，force 为 1 表示必须更新
 */
public class UpdateInfo implements Serializable {

    public int update;

    public int force;

    public String remark;

    public String version;

    public String downloadUrl;
}
