/*
 * Holds a whitelist pattern for third-party callers and a private key string, each read through a
 * getter.
 */
package com.lx.boot.web.config;

import com.lx.annotation.Note;

public class ApiProperties {
    @Note("三方对外接口ip白名单(正则匹配)")
    private String whiteList;
    @Note("接口RSA私钥")
    private String privateKey;

    public String getWhiteList() {
        return whiteList;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
