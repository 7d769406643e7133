/*
 * Marks a controller class or method with the access rules that the security filter reads at
 * runtime: login requirement, user-type regex, IP whitelist property key, per-user and per-IP call
 * limits, trace logging and the API filter. A method annotation takes precedence over one on the
 * class. Open is a three-state switch that either keeps a default or forces it.
 */
package com.lx.boot.web.annotation;

import com.lx.annotation.Note;
import com.lx.boot.web.filter.ApiEncryptFilter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Note("接口权限验证, 作用于Controller的类或者方法上")
public @interface Auth {

    // With false, requests without user info pass the login check, but the IP rules still apply.
    @Note("参数为false 不进行登录验证")
    boolean value() default true;

    @Note("将调用者UserType与参数进行正则匹配,正确即可通过!")
    String allowUserTypeRegex() default "";

    @Note("将调用者IP与 OS.getProperty(key) 进行正则匹配,正确即可通过!")
    String ipWhiteListRegexApplicationKey() default "";

    @Note("根据用户ID+url限制调用次数, 参数参考正则(1/5s):次数/时间 [1-9]\\d{0,5}/([M,d]|([1-9]\\d{0,3}[H,m,s]))")
    String callNumberByUser() default "";

    @Note("根据IP+url限制调用次数, 参数参考正则(1/5s):次数/时间 [1-9]\\d{0,5}/([M,d]|([1-9]\\d{0,3}[H,m,s]))")
    String callNumberByIp() default "";

    @Note("当前接口是否关闭日志")
    boolean closeLogTrace() default false;

    @Note("指定接口过滤器 例如: DefaultApiEncryptFilter SysApiEncryptFilter 也可以自定义")
    Class<? extends ApiEncryptFilter> apiFilter() default ApiEncryptFilter.class;

    @Note("返回值是否进行加密")
    boolean responseEncrypt() default true;

    // AUTO 取传入的默认值, FALSE/TRUE 强制关闭/开启
    enum Open {
        AUTO,
        FALSE,
        TRUE;

        /**
         * E.g. AUTO.getFlag(false) gives false while TRUE.getFlag(false) gives true.
         */
        public boolean getFlag(boolean defaultFlag) {
            switch (this) {
                case AUTO: return defaultFlag;
                case FALSE: return false;
                case TRUE: return true;
                default: return defaultFlag;
            }
        }
    }
}
