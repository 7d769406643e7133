/*
 * Holds a result byte array and offers it as raw bytes, plain text, Base64, hex or URL-encoded
 * text, or as an object parsed from JSON through LX.
 */
package com.lx.util.secure.algorithm.coder;

import com.lx.entity.Var;
import com.lx.util.LX;

public class Encoder {
    private byte[] data;

    public Encoder(byte[] data) {
        this.data = data;
    }

    public byte[] getBytes() {
        return data;
    }

    public String getString() {
        // Decodes with the JVM default charset, not UTF-8; getObj, getMap and toString all read
        // their text through here.
        return new String(data);
    }

    public String getString(Character character) {
        return new String(data, character);
    }

    public String getBase64String() {
        return Base64.getCoder().encodeToString(data);
    }

    public String getHexString() {
        return Hex.getCoder().encodeToString(data);
    }

    public String getUrlString() {
        // The bytes become text in the default charset, and URL encoding then writes that text as
        // UTF-8.
        return Url.getCoder().encodeToString(new String(data));
    }

    /**
     * data视为obj的json报文，并将其转为实体类
     */
    public <T> T getObj(Class<? extends T> cls) {
        return LX.toObj(cls, getString());
    }

    /**
     * data视为obj的json报文，并将其转为Var类型
     */
    public Var getMap() {
        return LX.toMap(getString());
    }

    @Override
    public String toString(){
        return getString();
    }
}
