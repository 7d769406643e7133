/*
 * A stateless singleton hex coder built on java.util.HexFormat. Bytes format as lowercase hex, and
 * every String form passes through UTF-8 before encoding or after decoding, so
 * decodeToString("6869") yields "hi".
 */
package com.lx.util.secure.algorithm.coder;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * 十六进制(小写)编解码类
 */
public class Hex implements Coder {
    private Hex(){}

    private static final Hex HEX = new Hex();

    /**
     * HexFormat.of() uses lowercase digits and no delimiter, and it is immutable, so one shared
     * instance serves every call.
     */
    private static final HexFormat FORMAT = HexFormat.of();

    public static Hex getCoder(){
        return HEX;
    }

    @Override
    public byte[] encode(byte[] bytes){
        return encodeToString(bytes).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] encode(String data){
        return encode(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String encodeToString(byte[] bytes){
        return FORMAT.formatHex(bytes);
    }

    @Override
    public String encodeToString(String data){
        return encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] decode(byte[] bytes){
        return decode(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public byte[] decode(String data){
        // parseHex throws IllegalArgumentException on an odd-length string or a non-hex character.
        return FORMAT.parseHex(data);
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
