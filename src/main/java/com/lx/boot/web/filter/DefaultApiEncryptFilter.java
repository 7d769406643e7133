/*
 * Pass-through variant: the request body and the response bytes are returned unchanged, so only
 * the logging and buffering of the base filter apply.
 */
package com.lx.boot.web.filter;

import com.lx.annotation.Note;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component("defaultApiFilter")
@Note("默认不进行参数加解密")
public class DefaultApiEncryptFilter extends ApiEncryptFilter {

    @Override
    protected byte[] decrypt(HttpServletRequest request, byte[] bodys) throws IOException {
        return bodys;
    }

    @Override
    protected byte[] encrypt(byte[] bytes) throws Exception {
        return bytes;
    }
}
