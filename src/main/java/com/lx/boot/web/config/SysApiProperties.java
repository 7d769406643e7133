/*
 * Holds a password string and a user type defaulting to "user", both read through getters.
 */
package com.lx.boot.web.config;

import com.lx.annotation.Note;

public class SysApiProperties {
    @Note("密码md5")
    private String password;

    public String getPassword() {
        return password;
    }

    @Note("用户类型")
    private String userType = "user";

    public String getUserType() {
        return userType;
    }
}
