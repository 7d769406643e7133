/*
 * Shared constants: context keys such as REQUEST_INFO and USER_INFO, header names for user and
 * system authorization, Spring and server property names, and URL patterns for static or
 * documentation paths.
 */
package com.lx.constant;

import com.lx.annotation.Note;

public interface DefaultBaseConstant {

    @Note("请求信息")
    String REQUEST_INFO = "REQUEST_INFO";

    @Note("接口参数加解密过滤器")
    String API_FILTER = "API_FILTER";

    @Note("用户信息")
    String USER_INFO = "USER_INFO";

    @Note("企业ID")
    String FIRM_ID = "firmId";

    @Note("第三方接口appid")
    String API_APPID = "api_appid";

    @Note("自定义数据源链接")
    String CUSTOM_DB_INFO = "CUSTOM_DB_INFO";

    @Note("启动环境类型")
    String SPRING_PROFILES_ACTIVE = "spring.profiles.active";

    @Note("启动环境名称")
    String SPRING_APPLICATION_NAME = "spring.application.name";

    @Note("数据库自定义where条件")
    String DATA_PERMISSION = "DATA_PERMISSION";

    /**
     * Anchored regex that must match the whole path. "/index.html" and "/v3/api-docs/x" match;
     * "/api/user" does not.
     */
    @Note("静态文件")
    String DEFAULT_SERVER_STATIC_FILE_URL = "^((/swagger-resources.*)|(/webjars/.*)|(/v3/api-docs.*)|(/.*\\.(html|js|css))|(/error)|(/favicon.ico))$";

    /**
     * Ant-style path patterns rather than a regex: "**" matches any trailing segments. Only the
     * swagger-resources entry has a wildcard, so the other three match only those exact paths.
     */
    String[] DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URLS = {
            "/swagger-resources/**",
            "/v3/api-docs",
            "/v3/api-docs/swagger-config",
            "/error"
    };

    /**
     * Header names carrying credentials. The sys* group carries a system-call signature split into
     * the value, a timestamp, a nonce and data.
     */
    @Note(" 请求头认证字符串")
    String AUTHORIZATION ="Authorization";
    @Note(" 系统接口请求头认证字符串")
    String SYS_AUTHORIZATION ="sysAuthorization";

    @Note(" 系统接口请求头认证字符串时间戳")
    String SYS_AUTHORIZATION_TIMESTAMP ="sysAuthorizationTimestamp";
    @Note(" 系统接口请求头认证字符串随机字符")
    String SYS_AUTHORIZATION_NONCE ="sysAuthorizationNonce";

    @Note(" 系统接口请求头认证字符串随机字符")
    String SYS_AUTHORIZATION_DATA ="sysAuthorizationData";

    @Note("是否开启动态数据源")
    String DB_ENABLE ="server.db.enable";

    @Note("是否开启二级缓存")
    String CAFFEINE_REDIS_ENABLE ="server.cache.enable";

    @Note("是否开启接口过滤器(进行允许跨域 和 接口入参解密)")
    String SECURITY_FILTER_ENABLE ="server.filter.enable";


    @Note("swagger扫描路径,默认扫描启动类下的包")
    String SWAGGER_BASE_PACKAGE ="swagger.basePackage";



    @Note("swagger默认请求头携带参数")
    String SWAGGER_DEFAULT_HEADERS ="swagger.defaultHeaders";

    /**
     *  启用 和 禁用
     */
    interface Enabled{
    	/**
    	 * Flags are the strings "1" and "0", not booleans, so compare them with equals against
    	 * these constants.
    	 */
    	String YES = "1";
        String NO = "0";
    }
   
}
