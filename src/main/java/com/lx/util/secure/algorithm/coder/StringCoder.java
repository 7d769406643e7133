/*
 * Identity codec: a string maps to its UTF-8 bytes and back, and byte arrays pass through
 * unchanged, so encode and decode behave the same. One shared instance backs CoderType.DEFAULT.
 */
package com.lx.util.secure.algorithm.coder;

import java.nio.charset.StandardCharsets;

public class StringCoder implements Coder{
    private StringCoder(){}

    private static final StringCoder SC = new StringCoder();

    public static StringCoder getCoder(){
        return SC;
    }

    @Override
    public byte[] encode(byte[] bytes){
        // Returns the caller's own array object, so a later change to it shows on both sides.
        return bytes;
    }

    @Override
    public byte[] encode(String data){
        // For example, "é" gives the two bytes C3 A9.
        return data.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String encodeToString(byte[] bytes){
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String encodeToString(String data){
        return data;
    }

    @Override
    public byte[] decode(byte[] bytes) {
        return bytes;
    }

    @Override
    public byte[] decode(String data) {
        return data.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String decodeToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String decodeToString(String data) {
        return data;
    }
}
