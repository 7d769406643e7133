/*
 * Binds URL regex patterns under server.web and decides, per request URL, whether it skips login,
 * skips the encryption check or is a static file. The combined pattern feeds both isNotAuthUrl and
 * isNotEncryptionUrl, so a URL matching it is exempt from both. Every check treats an empty
 * pattern as matching nothing, and the patterns must match the whole URL because String.matches is
 * used. apiFilterName names the API filter to use and defaults to defaultApiFilter.
 */
package com.lx.boot.web.config;

import com.lx.annotation.Note;
import com.lx.boot.config.annotation.Properties;
import com.lx.constant.DefaultBaseConstant;
import com.lx.util.LX;

@Properties(prefix = "server.web")
public class WebProperties {
    @Note("无需登录接口")
    private String notAuthUrlPattern;
    @Note("无需加密的接口列表")
    private String notEncryptionUrlPattern;
    @Note("无需登录和加密的接口")
    private String notAuthAndEncryptionUrlPattern;
    @Note("三方api接口地址")
    private String apiSecurityFilterUrlPattern;
    @Note("静态文件")
    private String staticFileUrl = DefaultBaseConstant.DEFAULT_SERVER_STATIC_FILE_URL;
    @Note("指定使用什么接口过滤器 md5ApiFilter, rsaAesEncryptApiFilter")
    private String apiFilterName = "defaultApiFilter";

    /**
     * {@link WebProperties#notAuthAndEncryptionUrlPattern}
     */
    @Note("判断当前url是否不需要登录和验证签名")
    public boolean isNotAuthAndEncryptionUrl(String url) {
        // String.matches needs a whole-URL match, so /open/a matches /open/.* but not /open; a
        // null or empty pattern short-circuits to false, and a null url throws once a pattern is
        // set.
        return LX.isNotEmpty(notAuthAndEncryptionUrlPattern) && url.matches(notAuthAndEncryptionUrlPattern);
    }

    /**
     * {@link WebProperties#notAuthAndEncryptionUrlPattern}
     * {@link WebProperties#notEncryptionUrlPattern}
     */
    @Note("无需判断加密的接口")
    public boolean isNotEncryptionUrl(String url) {
        // Its own pattern is tried first and the combined pattern second, so a match on either one
        // exempts the URL.
        if (LX.isNotEmpty(notEncryptionUrlPattern) && url.matches(notEncryptionUrlPattern)) {
            return true;
        }
        return isNotAuthAndEncryptionUrl(url);
    }

    /**
     * {@link WebProperties#notAuthAndEncryptionUrlPattern}
     * {@link WebProperties#notAuthUrlPattern}
     */
    @Note("无需登录的接口")
    public boolean isNotAuthUrl(String url) {
        // Like isNotEncryptionUrl, a match on either the login-only pattern or the combined
        // pattern counts.
        if (LX.isNotEmpty(notAuthUrlPattern) && url.matches(notAuthUrlPattern)) {
            return true;
        }
        return isNotAuthAndEncryptionUrl(url);
    }

    /**
     * {@link WebProperties#staticFileUrl}
     */
    @Note("静态文件")
    public boolean isStaticFileUrl(String url) {
        // The built-in default pattern is always tested, so a configured staticFileUrl adds a
        // second pattern rather than replacing the default; && binds tighter than ||, so the
        // emptiness guard applies only to staticFileUrl.
        return url.matches(DefaultBaseConstant.DEFAULT_SERVER_STATIC_FILE_URL)
                || LX.isNotEmpty(staticFileUrl) && url.matches(staticFileUrl);
    }

    public String getNotAuthUrlPattern() {
        return notAuthUrlPattern;
    }

    public String getNotEncryptionUrlPattern() {
        return notEncryptionUrlPattern;
    }

    public String getNotAuthAndEncryptionUrlPattern() {
        return notAuthAndEncryptionUrlPattern;
    }

    public String getApiSecurityFilterUrlPattern() {
        return apiSecurityFilterUrlPattern;
    }

    public String getStaticFileUrl() {
        return staticFileUrl;
    }

    public String getApiFilterName() {
        return apiFilterName;
    }
}
