/*
 * Logged-in session data: the user, login time, Token, name and pwd.
 */
package com.yx.flybox.model.entity;

import com.yx.flybox.model.User;

import java.util.Date;

public class LoginUser {
    public User user;
    public Date time;
    public String Token;
    public String name;
    public String pwd;
}
