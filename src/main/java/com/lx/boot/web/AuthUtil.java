/*
 * Issues and resolves login tokens in two forms: random opaque tokens whose user JSON lives in the
 * cache, and self-contained HMAC-SHA256-signed JWT-style tokens. Each cached login writes two
 * entries with the same lifetime, token to user JSON and user id plus token type to token, and
 * deleteToken uses the second to find and evict the first. getUserInfo reads the Authorization
 * header and takes the JWT path when the value starts with the fixed encoded header, otherwise it
 * looks the token up in the cache. Timeouts, the multi-login switch and the signing key all come
 * from the AuthProperties bean.
 */
package com.lx.boot.web;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.cache.util.CacheUtils;
import com.lx.boot.web.config.AuthProperties;
import com.lx.constant.DefaultBaseConstant;
import com.lx.constant.DefaultRedisConstant.RedisPrefix;
import com.lx.entity.JwtInfo;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.util.secure.algorithm.summary.HmacSha;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Note("登录信息工具类")
public class AuthUtil {

    private static final Logger log = LoggerFactory.getLogger(AuthUtil.class);

    @Note("登录时创建token, 参数可为UserInfo的子类")
    public String createToken(@Valid @NotNull(message = "用户信息不能为空!") UserInfo userInfo) {
        AuthProperties authProperties = OS.getBeanProperty(AuthProperties.class);
        return createToken(userInfo, TimeUnit.MINUTES,
                authProperties.getTimeoutMinutesByTokenType(userInfo.getTokenType()),
                authProperties.getMultipleByTokenType(userInfo.getTokenType()));
    }

    @Note("登录时创建token, 参数可为UserInfo的子类")
    public String createToken(@Valid @NotNull(message = "用户信息不能为空!") UserInfo userInfo, TimeUnit timeUnit, long time, boolean multipleToken) {
        // A fresh random token is made first, but when multiple logins are allowed and the user
        // already has a cached token, that one is reused, so several clients share one token.
        String token = LX.uuid32();
        if(!multipleToken) {
            // Single-login mode evicts the user JSON stored under the previous token so it stops
            // resolving; the id-to-token entry is simply overwritten below.
            deleteToken(userInfo);
        } else {
            // 用户已有登陆信息
            String oldToken = CacheUtils.get(RedisPrefix.USER_LOGIN_INFO_TOKEN_BY_USER_ID_USER_TYPE + userInfo.getUserId() + userInfo.getTokenType());
            if (LX.isNotEmpty(oldToken)) {
                token = oldToken;
            }

        }
        // Both entries are rewritten with the same lifetime, which also restarts the expiry of a
        // reused token on every login.
        CacheUtils.put(RedisPrefix.USER_LOGIN_INFO_USER_INFO_APPID_BY_TOKEN + token, LX.toJSONString(userInfo), time, timeUnit);
        CacheUtils.put(RedisPrefix.USER_LOGIN_INFO_TOKEN_BY_USER_ID_USER_TYPE + userInfo.getUserId() + userInfo.getTokenType(), token, time, timeUnit);
        return token;
    }

    @Note("删除用户上次登录的token")
    public void deleteToken(@Valid @NotNull(message = "用户信息不能为空!") UserInfo userInfo) {
        // Only the token-to-user entry is evicted; the id-to-token entry stays until it expires or
        // a later login overwrites it.
        String token = CacheUtils.get(RedisPrefix.USER_LOGIN_INFO_TOKEN_BY_USER_ID_USER_TYPE + userInfo.getUserId() + userInfo.getTokenType());
        if (token != null) {
            CacheUtils.evict(RedisPrefix.USER_LOGIN_INFO_USER_INFO_APPID_BY_TOKEN + token);
        }
    }


    @Note("获取用户信息")
    public UserInfo getUserInfo(HttpServletRequest request) {
        return getUserInfo(UserInfo.class, request);
    }

    @Note("获取用户信息, T为UserInfo的子类")
    public <T extends UserInfo> T getUserInfo(Class<T> t, HttpServletRequest request) {
        // Every error inside is logged and turned into null, so callers see a failure the same way
        // as an absent login.
        try {
            String token = request.getHeader(DefaultBaseConstant.AUTHORIZATION);
            if (LX.isEmpty(token)) {
                return null;
            }
            // Values beginning with the encoded JWT header are checked by signature instead of a
            // cache lookup; the requested class t is not used on this path.
            if (token.startsWith(JWT_HEADER)) {
                return (T) getJwtUserInfo(token);
            }
            return LX.toObj(t, CacheUtils.get(RedisPrefix.USER_LOGIN_INFO_USER_INFO_APPID_BY_TOKEN + token));
        } catch (Exception e) {
            log.error("获取用户信息时发生错误!", e);
            return null;
        }
    }



    /**
     * Built once from a constant, so every issued JWT has the same first segment, which
     * getUserInfo also uses as its prefix test.
     */
    private static final String JWT_HEADER = base64UrlEncode("{\"alg\": \"HS256\",\"typ\": \"JWT\"}");



    @Note("登录时创建JWT token, 参数可为UserInfo的子类" +
            "  注意:该类型未控制用户在多个位置同时登录")
    public String createJwtToken(UserInfo userInfo) {
        AuthProperties authProperties = OS.getBeanProperty(AuthProperties.class);
        // Expiry comes from the per-token-type timeout in minutes; nothing is written to the
        // cache, so deleteToken has no effect on these tokens.
        JwtInfo jwtInfo = new JwtInfo(userInfo, TimeUnit.MINUTES,
                authProperties.getTimeoutMinutesByTokenType(userInfo.getTokenType()));
        String payloadJson = LX.toJSONString(jwtInfo);
        String payload = base64UrlEncode(payloadJson);

        // Signs the encoded header, a dot and the encoded payload, passed as separate parts, keyed
        // with the configured jwtKey as UTF-8 bytes.
        byte[] res = HmacSha.hmacSHA("HmacSHA256", authProperties.getJwtKey().getBytes(StandardCharsets.UTF_8),
                JWT_HEADER.getBytes(StandardCharsets.UTF_8),
                new byte[]{'.'},
                payload.getBytes(StandardCharsets.UTF_8));
        // Result has the form header.payload.signature, each part base64url without padding.
        return JWT_HEADER + '.' + payload + '.' + base64UrlEncode(res);
    }

    @Note("通过jwt获取用户信息")
    private static UserInfo getJwtUserInfo(String token) {
        if (LX.isEmpty(token)) {
            return null;
        }
        // Anything other than exactly three dot-separated parts is rejected with null.
        String[] split = token.split("\\.");
        if (split.length != 3) {
            return null;
        }
        String header = split[0];
        String payload = split[1];
        AuthProperties authProperties = OS.getBeanProperty(AuthProperties.class);

        // Recomputes the signature over the received header and payload with the same key and
        // compares its encoding with the third part as a plain string.
        byte[] res = HmacSha.hmacSHA("HmacSHA256", authProperties.getJwtKey().getBytes(StandardCharsets.UTF_8),
                header.getBytes(StandardCharsets.UTF_8),
                new byte[]{'.'},
                payload.getBytes(StandardCharsets.UTF_8));
        // 判断签名是否相同
        if (split[2].equals(base64UrlEncode(res))) {
            JwtInfo jwtInfo = LX.toObj(JwtInfo.class, base64UrlDecode(payload));
            // The user is returned only when the signature matches and the embedded expiry has not
            // passed; every other case ends in null.
            if (!jwtInfo.expired()) {
                return jwtInfo.getUserInfo();
            }
        }
        return null;
    }

    @Note("使用无填充的 base64URL 进行编码")
    private static String base64UrlEncode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
    private static String base64UrlEncode(String data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }
    private static String base64UrlDecode(String data) {
        return new String(Base64.getUrlDecoder().decode(data));
    }



}
