/*
 * Holds one account's fields as plain public values; UserDao.save maps each field to the user
 * table column of the same meaning, and VVPApplication keeps the current and pending users as
 * instances. Serializable lets a User be put in an Intent or Bundle. The constructor copies its
 * fifteen arguments in order with no checks, so two swapped arguments of the same type go
 * unnoticed.
 */
package com.bravano.vvportal.bean;

import java.io.Serializable;

/** A user account as the server sends it and the user table keeps it. */
public class User implements Serializable {

    public int id;
    public int loginType;
    public int sex;
    public long birthday;
    public double balance;
    public String email;
    public String token;
    public String nickName;
    public String phone;
    public String avatarUrl;
    public String signature;
    public String address;
    public int provinceId;
    public int cityId;
    public long registerTime;

    public User(int id, int loginType, int sex, long birthday, double balance, String email, String token,
                String nickName, String phone, String avatarUrl, String signature, String address,
                int provinceId, int cityId, long registerTime) {
        this.id = id;
        this.loginType = loginType;
        this.sex = sex;
        this.birthday = birthday;
        this.balance = balance;
        this.email = email;
        this.token = token;
        this.nickName = nickName;
        this.phone = phone;
        this.avatarUrl = avatarUrl;
        this.signature = signature;
        this.address = address;
        this.provinceId = provinceId;
        this.cityId = cityId;
        this.registerTime = registerTime;
    }
}
