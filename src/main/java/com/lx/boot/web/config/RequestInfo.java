/*
 * Per-request bundle of the servlet request and response plus the resolved WebProperties and Auth
 * annotation. OS stores one per thread, and OS.getRequest and getResponse read from it first.
 * getIp delegates to OS.getIp's proxy-header logic. isResponseEncrypt treats a missing Auth as
 * encrypt.
 */
package com.lx.boot.web.config;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.web.annotation.Auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@Note("当前请求信息")
public class RequestInfo {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private WebProperties webProperties;
    private Auth auth;

    public RequestInfo(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public String getIp() {
        return OS.getIp(request);
    }

    public String getUrl() {
        // Servlet path only, so the context path and query string are not included.
        return request.getServletPath();
    }

    public WebProperties getWebProperties() {
        return webProperties;
    }

    public void setWebProperties(WebProperties webProperties) {
        this.webProperties = webProperties;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    @Note("返回值是否加密")
    public boolean isResponseEncrypt() {
        // No Auth set means true, so responses default to encrypted unless an Auth annotation opts
        // out.
        return auth == null || auth.responseEncrypt();
    }
}
