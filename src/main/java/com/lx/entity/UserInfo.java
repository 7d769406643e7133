/*
 * Logged-in user's id, type, token type and department. ExampleApplication accepts it as a login
 * body and returns it from /me. It is Serializable, so SerializedObjectCodec stores it by Java
 * serialization, and subclasses can add fields.
 */
package com.lx.entity;

import com.lx.annotation.Note;

import java.io.Serializable;

@Note("登录用户信息, 可继承添加字段")
public class UserInfo implements Serializable {

    @Note("用户ID")
    private String userId;

    @Note("用户类型")
    private String userType;

    @Note("token类型")
    private String tokenType;

    @Note("部门ID")
    private String deptId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }
}
