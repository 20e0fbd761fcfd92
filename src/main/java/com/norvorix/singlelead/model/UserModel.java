/*
 * Holds a user's profile as text fields plus an int isCreate flag. Being Serializable lets ACache
 * store it with Java serialization. No serialVersionUID is declared, so adding, renaming or
 * retyping a field changes the serialized form. An object cached before such a change then fails
 * to read back, and ACache.getAsObject returns null for it.
 */
package com.norvorix.singlelead.model;

import java.io.Serializable;

/**
 * 用户信息，由服务器返回的 JSON 经 Gson 填充，并以 "user_model" 缓存在 ACache
 */
public class UserModel implements Serializable {

    public String userId;

    public String name;

    public String phone;

    public String sex;

    public String birthday;

    public String height;

    public String weight;

    public String heart;

    public String headPic;

    public String idType;

    public String idNumber;

    public String realName;

    // 0 表示尚未填写基本信息
    public int isCreate;

    @Override
    public String toString() {
        // Lists every field in declaration order. A null string field prints as 'null' inside the
        // quotes.
        return "UserModel{" +
                "userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", sex='" + sex + '\'' +
                ", birthday='" + birthday + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", heart='" + heart + '\'' +
                ", headPic='" + headPic + '\'' +
                ", idType='" + idType + '\'' +
                ", idNumber='" + idNumber + '\'' +
                ", realName='" + realName + '\'' +
                ", isCreate=" + isCreate +
                '}';
    }
}
