/*
 * Static hub that holds the ApplicationContext captured in initialize and uses it for bean,
 * environment and property lookups. It also keeps a per-thread map of request data (RequestInfo,
 * UserInfo, firm id, custom datasource, data-permission where clause, encrypt filter), keyed by
 * DefaultBaseConstant names. getRequest and getResponse prefer the stored RequestInfo and fall
 * back to Spring's RequestContextHolder. Because the map lives per thread, values that are set and
 * never cleared with remove() stay visible to the next task run on the same pooled thread.
 */
package com.lx.boot;

import com.lx.annotation.Note;
import com.lx.boot.cache.util.CacheUtils;
import com.lx.boot.config.FirmPropertiesUtil;
import com.lx.boot.db.domain.DataBaseProperties;
import com.lx.boot.web.config.RequestInfo;
import com.lx.boot.web.filter.ApiEncryptFilter;
import com.lx.constant.DefaultBaseConstant;
import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.util.LX;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Registered in META-INF/spring.factories, so the context is held before any bean is created.
 */
@Note("请求线程信息与spring容器工具类")
public class OS implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger log = LoggerFactory.getLogger(OS.class);

    /**
     * Null until initialize runs; getEnvironment and getEnv guard against that, but getBean does
     * not and fails on a null context.
     */
    private static ApplicationContext applicationContext;

    /**
     * withInitial creates an empty map the first time each thread calls get(), so the getters and
     * setters never see a null map; a missing key just reads as null.
     */
    @Note("当前请求线程的信息")
    private static final ThreadLocal<Map<String, Object>> THREAD_INFO = ThreadLocal.withInitial(HashMap::new);

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        // Runs during context preparation, before bean creation, so beans may call the static
        // lookups from their constructors.
        applicationContext = context;
    }

    // ------------------------------ spring容器 -------------------------------------------

    public static <T> T getBean(Class<T> t) {
        return applicationContext.getBean(t);
    }

    public static <T> T getBean(String name, Class<T> t) {
        return applicationContext.getBean(name, t);
    }

    public static Environment getEnvironment() {
        return applicationContext == null ? null : applicationContext.getEnvironment();
    }

    @Note("启动环境类型")
    public static String getEnv() {
        Environment environment = getEnvironment();
        // Returns the active-profile property text exactly as configured, or null when there is no
        // context or the property is unset.
        return environment == null ? null : environment.getProperty(DefaultBaseConstant.SPRING_PROFILES_ACTIVE);
    }

    // ------------------------------ 配置 -------------------------------------------

    @Note("获取配置, 优先企业配置")
    public static String getProperty(String key) {
        return FirmPropertiesUtil.getProperty(key);
    }

    @Note("获取配置并转换类型, 为空时取默认值")
    public static <T> T getProperty(String key, T defaultValue, Class<T> type) {
        // The default replaces only a null lookup result; any non-null value returned by
        // FirmPropertiesUtil is kept as is.
        return LX.ifNull(FirmPropertiesUtil.getProperty(key, type), defaultValue);
    }

    public static <T> T getBeanProperty(Class<T> t) {
        return FirmPropertiesUtil.getBeanProperty(t);
    }

    public static <T> T getBeanProperty(Class<T> t, String prefix) {
        return FirmPropertiesUtil.getBeanProperty(t, prefix);
    }

    // ------------------------------ 请求线程信息 -------------------------------------------

    public static void setRequestInfo(RequestInfo requestInfo) {
        THREAD_INFO.get().put(DefaultBaseConstant.REQUEST_INFO, requestInfo);
    }

    public static RequestInfo getRequestInfo() {
        return (RequestInfo) THREAD_INFO.get().get(DefaultBaseConstant.REQUEST_INFO);
    }

    public static HttpServletRequest getRequest() {
        RequestInfo requestInfo = getRequestInfo();
        // Stored RequestInfo wins; otherwise Spring's request attributes are used when they are
        // servlet-based, and outside any request the result is null.
        return requestInfo != null ? requestInfo.getRequest() : RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes ? attributes.getRequest() : null;
    }

    public static HttpServletResponse getResponse() {
        RequestInfo requestInfo = getRequestInfo();
        return requestInfo != null ? requestInfo.getResponse() : RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes ? attributes.getResponse() : null;
    }

    public static void setUserInfo(UserInfo userInfo) {
        THREAD_INFO.get().put(DefaultBaseConstant.USER_INFO, userInfo);
    }

    public static UserInfo getUserInfo() {
        return (UserInfo) THREAD_INFO.get().get(DefaultBaseConstant.USER_INFO);
    }

    public static String getUserId() {
        UserInfo userInfo = getUserInfo();
        // Null-safe: with no user stored for this thread the id is null rather than an exception.
        return userInfo == null ? null : userInfo.getUserId();
    }

    public static void setFirmId(String firmId) {
        THREAD_INFO.get().put(DefaultBaseConstant.FIRM_ID, firmId);
    }

    public static String getFirmId() {
        return (String) THREAD_INFO.get().get(DefaultBaseConstant.FIRM_ID);
    }

    public static void setApiEncryptFilter(ApiEncryptFilter apiEncryptFilter) {
        THREAD_INFO.get().put(DefaultBaseConstant.API_FILTER, apiEncryptFilter);
    }

    @Note("当前线程自定义的数据源信息")
    public static DataBaseProperties getCustomDbInfo() {
        return (DataBaseProperties) THREAD_INFO.get().get(DefaultBaseConstant.CUSTOM_DB_INFO);
    }

    @Note("当前线程切换到自定义的数据源")
    public static void setCustomDbInfo(DataBaseProperties dataBaseProperties) {
        THREAD_INFO.get().put(DefaultBaseConstant.CUSTOM_DB_INFO, dataBaseProperties);
    }

    @Note("当前线程查询时拼接的where条件")
    public static String getDataPermission() {
        return (String) THREAD_INFO.get().get(DefaultBaseConstant.DATA_PERMISSION);
    }

    @Note("设置当前线程查询时拼接的where条件")
    public static void setDataPermission(String where) {
        THREAD_INFO.get().put(DefaultBaseConstant.DATA_PERMISSION, where);
    }

    @Note("清理当前线程信息")
    public static void remove() {
        // Drops the whole map for this thread, clearing every key at once; the next get() starts a
        // fresh empty map.
        THREAD_INFO.remove();
    }

    @Note("获取请求IP")
    public static String getIp(HttpServletRequest request) {
        // Proxy headers take priority over the socket address.
        String ip = request.getHeader("X-Forwarded-For");
        if (LX.isNotEmpty(ip)) {
            return ip.split(",")[0].trim();
        }
        // An empty X-Real-IP counts as absent, as does an empty X-Forwarded-For above, and then
        // the socket's remote address is used.
        return LX.ifEmpty(request.getHeader("X-Real-IP"), request.getRemoteAddr());
    }

    public static void setLogTraceId() {
        // Each call overwrites the thread's requestId with a new 32-char id, so log lines that
        // print that MDC key can be grouped per request.
        MDC.put("requestId", LX.uuid32());
    }

    public static void removeTraceId() {
        MDC.remove("requestId");
    }

    @Note("开发环境下从knife4j文档页面发起的请求, 不校验登录和加密")
    public static boolean isDevRequest() {
        HttpServletRequest request = getRequest();
        String referer = request == null ? null : request.getHeader("Referer");
        // True only when the active profile is exactly "dev" and the Referer ends with /doc.html;
        // a comma list of profiles containing dev does not match.
        return "dev".equals(getEnv()) && referer != null && referer.endsWith("/doc.html");
    }

    @Note("向客户端输出错误信息")
    public static void responseErrorResult(Result result) {
        HttpServletResponse response = getResponse();
        // Once headers are committed the body can no longer be replaced cleanly, so nothing is
        // written; outside a request there is no response to write to.
        if (response == null || response.isCommitted()) {
            return;
        }
        try {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType("application/json;charset=UTF-8");
            response.getOutputStream().write(LX.toJSONString(result).getBytes(StandardCharsets.UTF_8));
            response.flushBuffer();
        } catch (Exception e) {
            // Write failures are logged, not thrown, so the caller's error path carries on.
            log.error("输出错误信息失败!", e);
        }
    }

    @Note("单位时间内调用次数是否允许")
    public static boolean allowAccessByCallFrequency(String key, String frequency) {
        return CacheUtils.allowAccessByCallFrequency(key, frequency);
    }
}
