/*
 * Supplies token settings bound under the server.token prefix: a default timeout in minutes, a
 * repeat-login flag and a JWT key. Per-token-type overrides are looked up under
 * server.token.<type>.timeoutMinutes or server.token.<type>.multiple, with the defaults used as
 * fallbacks.
 */
package com.lx.boot.web.config;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.config.annotation.Properties;
import com.lx.util.LX;

@Properties(prefix = "server.token")
public class AuthProperties {
    @Note("token默认超时时间(单位:分钟)")
    private int timeoutMinutes = 600;
    @Note("可以重复登录!")
    private boolean multiple = false;
    @Note("JWT的密钥")
    private String jwtKey = "JWT_KEY_PLACEHOLDER";

    @Note("获取不同类型的用户登录超时时间,如果为空则取默认超时时间")
    public int getTimeoutMinutesByTokenType(String tokenType) {
        if (LX.isEmpty(tokenType)) return timeoutMinutes;
        // For tokenType "admin" this reads server.token.admin.timeoutMinutes and passes the field
        // value (600 unless configured) as the fallback when that key is absent.
        return OS.getProperty("server.token." + tokenType + ".timeoutMinutes", timeoutMinutes, Integer.class);
    }

    @Note("获取不同类型的用户是否允许重复登录,如果为空则取默认值")
    public boolean getMultipleByTokenType(String tokenType) {
        if (LX.isEmpty(tokenType)) return multiple;
        return OS.getProperty("server.token." + tokenType + ".multiple", multiple, Boolean.class);
    }

    public int getTimeoutMinutes() {
        return timeoutMinutes;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public String getJwtKey() {
        return jwtKey;
    }
}
