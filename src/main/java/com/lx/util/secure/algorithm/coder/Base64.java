/*
 * Encodes and decodes Base64 with the JDK's basic alphabet through one shared instance. String
 * inputs and outputs go through UTF-8, and every string method ends in the byte-array encode or
 * decode.
 */
package com.lx.util.secure.algorithm.coder;

import java.nio.charset.StandardCharsets;

/**
 * Base64编解码类
 *
 */
public class Base64 implements Coder {
    private Base64(){}

    private static final Base64 BASE_64 = new Base64();

    public static Base64 getCoder(){
        return BASE_64;
    }

    @Override
    public byte[] encode(byte[] bytes){
        // The basic encoder adds no line breaks and pads with '=', so "abc" becomes "YWJj".
        return java.util.Base64.getEncoder().encode(bytes);
    }

    @Override
    public byte[] encode(String data){
        return encode(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String encodeToString(byte[] bytes){
        return new String(encode(bytes), StandardCharsets.UTF_8);
    }

    @Override
    public String encodeToString(String data){
        return encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] decode(byte[] data){
        return java.util.Base64.getDecoder().decode(data);
    }

    @Override
    public byte[] decode(String data){
        // The basic decoder rejects whitespace, so spaces and line breaks in wrapped text are
        // stripped before decoding.
        data = data.replaceAll("\\s", "");
        return decode(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String decodeToString(byte[] bytes){
        return new String(decode(bytes), StandardCharsets.UTF_8);
    }

    @Override
    public String decodeToString(String data){
        return new String(decode(data), StandardCharsets.UTF_8);
    }
}
