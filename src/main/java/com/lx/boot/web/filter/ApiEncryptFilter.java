/*
 * Reads the whole request body once and logs the request. Unless the URL is configured as
 * unencrypted or the request counts as a dev request, it passes the body through the subclass's
 * decrypt step. The body (decrypted or not) goes downstream through a request wrapper, while a
 * response wrapper captures all output in memory. The captured response is logged if it is JSON,
 * optionally encrypted, and then written to the real response. Subclasses supply decrypt and
 * encrypt, and can use the shared timestamp and nonce check.
 */
package com.lx.boot.web.filter;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.cache.util.CacheUtils;
import com.lx.boot.web.config.RequestInfo;
import com.lx.constant.DefaultBaseConstant;
import com.lx.constant.DefaultResult;
import com.lx.entity.UserInfo;
import com.lx.util.LX;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class ApiEncryptFilter {

    public static final List<String> POST_METHOD = Arrays.asList("POST", "PUT");
    /**
     * 300000 ms, which is five minutes. It is both the accepted age of a client timestamp and the
     * lifetime of a nonce entry, so a nonce stays blocked for as long as its timestamp could still
     * be accepted.
     */
    private static final long TIMEOUT = 300000L;

    public void filter(UserInfo userInfo, FilterChain filterChain) throws Exception {
        final RequestInfo requestInfo = OS.getRequestInfo();
        HttpServletRequest request = requestInfo.getRequest();
        // The servlet input stream can be consumed only once, so it is buffered here for logging,
        // decryption and the wrapper. Null is turned into an empty array so the later String and
        // length calls still work.
        byte[] requestBody = LX.ifNull(LX.inputStreamToByteArray(request.getInputStream()), new byte[0]);
        String ip = requestInfo.getIp();
        String url = requestInfo.getUrl();
        // the Authorization token is masked so it never reaches the logs
        String authorization = request.getHeader(DefaultBaseConstant.AUTHORIZATION) == null ? null : "******";
        // Multipart bodies are not logged, only the identifying request details.
        if (isMultipart(request.getContentType())) {
            log.info("文件上传,url==>{} [ip:{}] [用户信息:{} ][firmId:{} Authorization:{}]", url, ip, LX.toJSONString(userInfo), request.getHeader("firmId"), authorization);
        } else {
            Map<String, String[]> parameterMap = request.getParameterMap();
            String paraStr = LX.toJSONString(parameterMap);
            String requestBodyJson = new String(requestBody, StandardCharsets.UTF_8);
            // Parameter or body text longer than 5000 characters is replaced by a placeholder to
            // keep the log line bounded.
            log.info("url==>{} [ip:{}] [用户信息:{}][firmId:{} Authorization:{}] [parameter:{}] [body:{} ]", url, ip, LX.toJSONString(userInfo), request.getHeader("firmId"), authorization, paraStr.length() > 5000 ? "参数过长" : paraStr, requestBodyJson.length() > 5000 ? "body参数过长" : requestBodyJson);
        }
        if (!(requestInfo.getWebProperties().isNotEncryptionUrl(url) || OS.isDevRequest())) {
            requestBody = decrypt(request, requestBody);
            // A null result from decrypt ends handling here: the chain is never called and nothing
            // is written by this method.
            if (requestBody == null) return;
        }
        RequestWrapper requestWrapper = new RequestWrapper(request, requestBody);
        // The response wrapper keeps downstream output out of the real response so the whole body
        // can be encrypted before it is sent.
        ResponseWrapper responseWrapper = new ResponseWrapper(requestInfo.getResponse());
        filterChain.doFilter(requestWrapper, responseWrapper);
        byte[] content = responseWrapper.getContent();
        // Only non-empty JSON responses are logged, and only their first 5000 characters.
        if (content.length > 0 && isApplicationJson(responseWrapper.getContentType())) {
            final String outBody = new String(content, StandardCharsets.UTF_8);
            if (outBody != null && outBody.length() > 5000) {
                log.info("响应参数:{}", outBody.substring(0, 5000));
            } else {
                log.info("响应参数:{}", outBody);
            }
        }
        // The captured bytes reach the client only through this call.
        setReturnInfo(content);
    }

    @Note("对接口入参进行解密 如果返回null 则不进行后续调用直接返回")
    protected abstract byte[] decrypt(HttpServletRequest request, byte[] bodys) throws IOException;

    /**
     * Applied to the whole captured response, and only when response encryption is enabled and the
     * request is not a dev request.
     */
    protected abstract byte[] encrypt(byte[] bytes) throws Exception;


    @Note("设置返回值信息")
    private void setReturnInfo(byte[] bytes) {
        HttpServletResponse response = OS.getResponse();
        // Nothing is written once the response is already committed.
        if (response == null || response.isCommitted()) {
            return;
        }
        try {
            if (OS.getRequestInfo().isResponseEncrypt() && !OS.isDevRequest()) {
                bytes = encrypt(bytes);
            }
            ServletOutputStream out = response.getOutputStream();
            // An empty or null result is not written; the stream is only flushed.
            if (bytes != null && bytes.length > 0) {
                out.write(bytes);
            }
            out.flush();
        } catch (Exception e) {
            log.error("输出信息异常:", e);
            OS.responseErrorResult(DefaultResult.RESPONSE_ERROR.getResult());
        }
    }

    protected boolean isApplicationJson(String contentType) {
        return contentType != null && contentType.contains("application/json");
    }

    protected boolean isMultipart(String contentType) {
        return contentType != null && contentType.contains("multipart/form-data");
    }

    @Note("检查接口时间戳和随机字符串是否使用过")
    protected void checkApiTimeAndRepeat(String timestamp, String nonce) {
        if (LX.isEmpty(timestamp) || LX.isEmpty(nonce)) {
            LX.exMsg("调用接口异常!请检查参数.");
        }
        long t = Long.parseLong(timestamp);
        // The timestamp is accepted when 0 <= now - t <= 300000. For example, with now =
        // 1,000,000, t = 700,000 passes, t = 699,999 fails, and t = 1,000,001 fails because it
        // lies in the future.
        final boolean outOfWindow = t > System.currentTimeMillis() || (System.currentTimeMillis() - t) > TIMEOUT;
        LX.exMsg(outOfWindow, "调用接口异常, 请检查客户端时间是否正确:" + LX.getTime());
        if (!CacheUtils.allowAccessTo(nonce, 1L, TIMEOUT, TimeUnit.MILLISECONDS)) {
            LX.exMsg("调用接口异常, 请勿重复调用!");
        }
    }

    @Note("获取请求头信息")
    protected Map<String, String> getHeadersInfo(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            String value = request.getHeader(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Serves the stored body to downstream code and reports its length, so the content length
     * matches the replacement body rather than the original.
     */
    class RequestWrapper extends HttpServletRequestWrapper {
        private final byte[] body;

        public RequestWrapper(HttpServletRequest request, byte[] body) throws IOException {
            super(request);
            this.body = body;
        }

        public BufferedReader getReader() {
            return new BufferedReader(new InputStreamReader(this.getInputStream(), StandardCharsets.UTF_8));
        }

        public int getContentLength() {
            return body.length;
        }

        public long getContentLengthLong() {
            return body.length;
        }

        public ServletInputStream getInputStream() {
            // A new stream is created from the start of the array on each call, so the body can be
            // read more than once.
            ByteArrayInputStream bais = new ByteArrayInputStream(body);

            return new ServletInputStream() {
                public boolean isFinished() {
                    return false;
                }

                public boolean isReady() {
                    return false;
                }

                public void setReadListener(ReadListener readListener) {
                }

                public int read() {
                    return bais.read();
                }

                @Override
                public int available() {
                    return body.length;
                }
            };
        }
    }

    class ResponseWrapper extends HttpServletResponseWrapper {
        /**
         * Holds every byte written through getOutputStream until getContent copies it out.
         */
        private ByteArrayOutputStream buffer;
        private ServletOutputStream out;

        public ResponseWrapper(HttpServletResponse httpServletResponse) {
            super(httpServletResponse);
            buffer = new ByteArrayOutputStream();
            out = new WrapperOutputStream(buffer);
        }

        public ServletOutputStream getOutputStream() throws IOException {
            return out;
        }

        public void flushBuffer() throws IOException {
            if (out != null) {
                out.flush();

            }
        }

        /**
         * Flushes first so any pending bytes are in the buffer, then returns a copy of everything
         * written so far.
         */
        public byte[] getContent() throws IOException {
            flushBuffer();
            return buffer.toByteArray();
        }

        /**
         * Forwards each byte straight into the shared buffer; nothing reaches the wrapped
         * response.
         */
        class WrapperOutputStream extends ServletOutputStream {
            private ByteArrayOutputStream bos;

            public WrapperOutputStream(ByteArrayOutputStream bos) {
                this.bos = bos;
            }

            public void write(int b) throws IOException {
                bos.write(b);
            }

            public boolean isReady() {
                return false;
            }

            public void setWriteListener(WriteListener writeListener) {
            }
        }
    }
}
