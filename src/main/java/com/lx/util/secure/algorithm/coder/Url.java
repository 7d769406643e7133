/*
 * Percent-encodes text as UTF-8 for URLs and decodes it back. The byte-array methods first read
 * their bytes as UTF-8 text, and each bytes result is the UTF-8 form of the matching text result.
 */
package com.lx.util.secure.algorithm.coder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Url implements Coder{
    private Url(){}

    private static final Url URL = new Url();

    public static Url getCoder(){
        return URL;
    }

    @Override
    public String encodeToString(String data) {
        // URLEncoder writes a space as "+" but a literal "+" as "%2B", so this swap only changes
        // spaces: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(data, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public byte[] encode(byte[] bytes) {
        return encode(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encode(String data) {
        return encodeToString(data).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String encodeToString(byte[] bytes) {
        return encodeToString(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public String decodeToString(String data) {
        // URLDecoder turns both "+" and "%20" into a space, and throws IllegalArgumentException on
        // a broken escape such as "%2".
        return URLDecoder.decode(data, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] decode(byte[] bytes) {
        return decode(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public byte[] decode(String data) {
        return decodeToString(data).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String decodeToString(byte[] bytes) {
        return decodeToString(new String(bytes, StandardCharsets.UTF_8));
    }
}
