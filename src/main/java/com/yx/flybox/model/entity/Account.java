/*
 * Account record with id, login name, password, nickname, phone and email.
 */
package com.yx.flybox.model.entity;

public class Account {
    public String Id;
    public String LoginName;
    public String Pwd;
    public String NickName;
    public String MobilePhone;
    public String Email;
}
