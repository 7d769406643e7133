/*
 * Pairs a UserInfo with an absolute expiry time in epoch milliseconds. The constructor computes it
 * from a duration, and expired() tests it against the clock.
 */
package com.lx.entity;

import com.lx.annotation.Note;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class JwtInfo implements Serializable {

    /**
     * 用户信息
     */
    private UserInfo userInfo;

    /**
     * token过期时间
     */
    private long exp;

    /**
     * Leaves exp at 0, so expired() returns true until setExp is called.
     */
    public JwtInfo() {

    }

    public JwtInfo(UserInfo userInfo, TimeUnit timeUnit, long time) {
        this.userInfo = userInfo;
        exp = calcExp(timeUnit, time);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }


    public long getExp() {
        return exp;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }

    @Note("计算超时时间")
    public long calcExp(TimeUnit timeUnit, long time) {
        // Returns the deadline without storing it. For example, TimeUnit.HOURS with 2 adds
        // 7,200,000 ms to the current time.
        return System.currentTimeMillis() + timeUnit.toMillis(time);
    }

    @Note("token是否过期")
    public boolean expired() {
        // Strict greater-than, so the token is still valid at exactly exp.
        return System.currentTimeMillis() > this.exp;
    }


    @Override
    public String toString() {
        return "JwtInfo{" +
                "userInfo=" + userInfo +
                ", exp=" + exp +
                '}';
    }
}
