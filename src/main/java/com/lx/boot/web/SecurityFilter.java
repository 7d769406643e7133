/*
 * Sets up per-request thread state through OS (trace id, request info, firm id, user info), passes
 * static file URLs straight down the chain, and adds CORS headers before answering OPTIONS
 * preflights with 204. It then reads the @Auth annotation of the matched controller method or
 * class, picks an ApiEncryptFilter, and runs the login, IP, call-rate and user-type checks in
 * checkAuth. When every check passes, the chosen ApiEncryptFilter is handed the chain. Exceptions
 * become error results, and the finally block always clears MDC and OS state.
 */
package com.lx.boot.web;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.web.annotation.Auth;
import com.lx.boot.web.config.RequestInfo;
import com.lx.boot.web.config.WebProperties;
import com.lx.boot.web.filter.ApiEncryptFilter;
import com.lx.boot.web.filter.DefaultApiEncryptFilter;
import com.lx.constant.DefaultBaseConstant;
import com.lx.constant.DefaultResult;
import com.lx.constant.DefaultStatusCode;
import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.util.exception.ResultServiceException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.annotation.Annotation;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class SecurityFilter implements Filter {

    private Logger log = LoggerFactory.getLogger(SecurityFilter.class);

    /**
     * Supplies the UserInfo read from each request; given through the constructor.
     */
    private AuthUtil authUtil;

    public SecurityFilter(AuthUtil authUtil) {
        this.authUtil = authUtil;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        long startTime = System.currentTimeMillis();
        String url = request.getServletPath();
        try {
            // Set first so every later log line of this request carries the trace id; it may be
            // removed again once @Auth is known.
            OS.setLogTraceId();
            RequestInfo requestInfo = new RequestInfo(request, response);
            OS.setRequestInfo(requestInfo);
            OS.setFirmId(request.getHeader("firmId"));
            WebProperties webProperties = OS.getBeanProperty(WebProperties.class);
            requestInfo.setWebProperties(webProperties);
            // Static URLs skip CORS, auth and the encrypt filter, yet the finally block still
            // clears thread state.
            if (webProperties.isStaticFileUrl(url)) {
                filterChain.doFilter(request, response);
                return;
            }

            //跨域处理
            origin(response, request);
            // A preflight gets the CORS headers and 204 and never reaches the annotation lookup,
            // auth checks or controller.
            if (HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
                response.setStatus(HttpStatus.NO_CONTENT.value());
                return;
            }

            // 获取请求点注解
            Auth auth = getApiAnnotation(request, Auth.class);
            requestInfo.setAuth(auth);
            if (auth != null && auth.closeLogTrace()) {
                OS.removeTraceId();
            }

            ApiEncryptFilter apiEncryptFilter = getApiFilter(webProperties, auth, url);
            UserInfo userInfo = authUtil.getUserInfo(request);
            OS.setUserInfo(userInfo);
            // checkAuth writes the error response itself, so a false return only needs to stop
            // here, skipping the timing log.
            if (!checkAuth(auth, webProperties, userInfo, url, request, response)) return;

            // The chain is continued inside the chosen ApiEncryptFilter, not called directly here.
            apiEncryptFilter.filter(userInfo, filterChain);

            long interval = System.currentTimeMillis() - startTime;
            // A request taking 3500 ms logs the warning text, but still at info level.
            if (interval > 3000) {
                log.info("url==>{} ,请求完成警告,耗时  {}  毫秒", url, interval);
            } else {
                log.info("url==>{} ,请求完成,耗时  {}  毫秒", url, interval);
            }
        } catch (Exception e) {
            log.error("过滤器错误:", e);
            if (e instanceof ResultServiceException rse) {
                OS.responseErrorResult(rse.getResult());
            } else {
                // Wrapped exceptions report the inner message, e.g. the RuntimeException thrown by
                // getApiAnnotation shows its cause's message.
                OS.responseErrorResult(new Result<>(DefaultStatusCode.ERROR, e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
            }
        } finally {
            // Runs after every path, including the static and OPTIONS returns, so a reused thread
            // carries no earlier request state.
            MDC.remove("requestId");
            OS.remove();
        }
    }

    @Note("跨域处理")
    private void origin(HttpServletResponse response, HttpServletRequest request) {
        // Echoes the caller's Origin back; preflight results may be cached for 86400 seconds, one
        // day.
        response.setHeader("Access-Control-Allow-Origin", request.getHeader("origin"));
        response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
        response.setHeader("Access-Control-Max-Age", "86400");
        response.setHeader("Access-Control-Allow-Headers", "*");
    }

    @Note("检查登录信息")
    private boolean checkAuth(Auth auth, WebProperties webProperties, UserInfo userInfo, String url, HttpServletRequest request, HttpServletResponse response) throws InstantiationException, IllegalAccessException {
        // Login is required only when there is no user info, the URL is not in the no-auth list,
        // and the annotation is absent or has value true; dev requests are not rejected and go on
        // to the other checks.
        if (!LX.isNotEmpty(userInfo) && !webProperties.isNotAuthUrl(url) && (auth == null || auth.value())) {
            if (!OS.isDevRequest()) {
                // 令牌不写入日志, 只记录是否携带
                String authorization = request.getHeader(DefaultBaseConstant.AUTHORIZATION) == null ? null : "******";
                log.warn("url:{},[firmId:{} Authorization:{}], {}", url, request.getHeader("firmId"), authorization, "请重新登录! 请检查是否使用 AuthUtil.createToken/createJwtToken 创建用户登录信息!");
                OS.responseErrorResult(DefaultResult.TOKERPAST.getResult());
                return false;
            }
        }
        // Without @Auth, no IP, call-rate or user-type rule applies.
        if (auth == null) {
            return true;
        }
        if (LX.isNotEmpty(auth.ipWhiteListRegexApplicationKey())) {
            String ip = OS.getIp(request);
            String ipWhiteList = OS.getProperty(auth.ipWhiteListRegexApplicationKey());
            if (LX.isEmpty(ip) || LX.isEmpty(ipWhiteList) || !ip.matches(ipWhiteList)) {
                log.info("ip:{}, 接口IP注解配置:{}, 实际配置:{}", ip, auth.ipWhiteListRegexApplicationKey(), ipWhiteList);
                OS.responseErrorResult(DefaultResult.IP_LIMIT.setMessage("调用IP异常:" + ip));
                return false;
            }
        }
        if (LX.isNotEmpty(auth.callNumberByIp())) {
            String ip = OS.getIp(request);
            if (!OS.allowAccessByCallFrequency(ip + ":" + url, auth.callNumberByIp())) {
                OS.responseErrorResult(DefaultResult.CALL_LIMIT.setMessage("调用次数超过限制:" + auth.callNumberByIp()));
                return false;
            }
        }
        // Anonymous requests let through by value false or a no-auth URL skip the user-type and
        // per-user limits.
        if (LX.isNotEmpty(userInfo)) {
            // When a regex is set, an empty user type is rejected as well as a non-matching one.
            if (LX.isNotEmpty(auth.allowUserTypeRegex()) && (LX.isEmpty(userInfo.getUserType()) || !userInfo.getUserType().matches(auth.allowUserTypeRegex()))) {
                log.info("用户信息:{}, 接口注解配置:{}", userInfo, auth.allowUserTypeRegex());
                OS.responseErrorResult(DefaultResult.ACCESSERROR.getResult());
                return false;
            }
            if (LX.isNotEmpty(auth.callNumberByUser()) && !OS.allowAccessByCallFrequency(userInfo.getUserId() + ":" + url, auth.callNumberByUser())) {
                OS.responseErrorResult(DefaultResult.CALL_LIMIT.setMessage("调用次数超过限制:" + auth.callNumberByUser()));
                return false;
            }
        }
        return true;
    }

    @Override
    public void destroy() {

    }

    @Note("获取controller的注解")
    private <T extends Annotation> T getApiAnnotation(HttpServletRequest servletRequest, Class<T> t) {
        RequestMappingHandlerMapping handlerMapping = OS.getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class);
        try {
            HandlerExecutionChain mappingHandler = handlerMapping.getHandler(servletRequest);
            if (mappingHandler == null) {
                throw new ResultServiceException(DefaultResult.NO_HADNLER_ERR.setMessage("接口 [" + servletRequest.getMethod() + " " + servletRequest.getRequestURI() + "] 不存在"));
            }
            Object handler = mappingHandler.getHandler();
            // Handlers that are not controller methods yield null and are treated like an
            // unannotated API.
            if (!(handler instanceof HandlerMethod handlerMethod)) {
                return null;
            }
            // A method annotation wins over the class one; the class lookup also finds @Auth
            // inherited from a superclass.
            return Optional.ofNullable(handlerMethod.getMethod().getAnnotation(t))
                    .orElse(handlerMethod.getMethod().getDeclaringClass().getAnnotation(t));
        } catch (ResultServiceException e) {
            // Rethrown unwrapped so doFilter can reply with its own Result instead of a generic
            // error.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies request headers into a map; for a repeated header only the value getHeader returns is
     * kept.
     */
    private Map<String, String> getHeadersInfo(HttpServletRequest request) {

        Map<String, String> map = new HashMap<>();

        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            String value = request.getHeader(key);
            map.put(key, value);
        }

        return map;
    }

    @Note("获取接口过滤器 对出入参进行处理")
    public ApiEncryptFilter getApiFilter(WebProperties webProperties, Auth auth, String url) {
        ApiEncryptFilter apiEncryptFilter;
        // Precedence: the no-encryption URL list first, then an explicit filter class on @Auth,
        // then the bean named in the web properties.
        if (webProperties.isNotEncryptionUrl(url)) {
            apiEncryptFilter = OS.getBean(DefaultApiEncryptFilter.class);
        } else if (auth != null && !ApiEncryptFilter.class.equals(auth.apiFilter())) {
            apiEncryptFilter = OS.getBean(auth.apiFilter());
        } else {
            apiEncryptFilter = OS.getBean(webProperties.getApiFilterName(), ApiEncryptFilter.class);
        }
        // Stored in OS so later code of this request can reach the same filter.
        OS.setApiEncryptFilter(apiEncryptFilter);
        return apiEncryptFilter;
    }

}
