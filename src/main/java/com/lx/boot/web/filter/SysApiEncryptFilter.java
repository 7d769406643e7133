/*
 * A system-API filter that authenticates callers by signature instead of decrypting the request
 * body. decrypt first runs the inherited timestamp and nonce replay check. It then recomputes
 * md5(password + timestamp + nonce) from server.sysApi.password and compares it with the
 * sysAuthorization header. If they match, the body is returned unchanged. encrypt passes responses
 * through as is.
 */
package com.lx.boot.web.filter;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.web.config.SysApiProperties;
import com.lx.constant.DefaultBaseConstant;
import com.lx.util.LX;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.stereotype.Component;

@Component
@Note("系统接口认证: sysAuthorization = md5(密码md5 + 时间戳 + 随机字符)")
public class SysApiEncryptFilter extends ApiEncryptFilter {

    @Override
    protected byte[] decrypt(HttpServletRequest request, byte[] bodys) throws IOException {
        String timestamp = request.getHeader(DefaultBaseConstant.SYS_AUTHORIZATION_TIMESTAMP);
        String nonce = request.getHeader(DefaultBaseConstant.SYS_AUTHORIZATION_NONCE);
        // Runs before the signature check, so stale or repeated requests are refused before any
        // hashing.
        checkApiTimeAndRepeat(timestamp, nonce);
        SysApiProperties sysApiProperties = OS.getBeanProperty(SysApiProperties.class, "server.sysApi");
        // Fails with a configuration message when no password is set, instead of signing with an
        // empty value.
        LX.exObj(sysApiProperties.getPassword(), "请检查server.sysApi.password是否配置!");
        // A missing header becomes "", which simply fails the comparison.
        String sign = LX.ifEmpty(request.getHeader(DefaultBaseConstant.SYS_AUTHORIZATION), "");
        // For example, password hash p, timestamp 123 and nonce ab give md5("p123ab") as 32
        // lowercase hex chars, so the client must also send lowercase.
        String expected = LX.md5(sysApiProperties.getPassword() + timestamp + nonce);
        // MessageDigest.isEqual compares without stopping at the first differing byte.
        LX.exMsg(!MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8)), "系统接口认证失败!");
        return bodys;
    }

    @Override
    protected byte[] encrypt(byte[] bytes) throws Exception {
        return bytes;
    }
}
