/*
 * Lists the available codecs and binds each constant to that codec's shared instance, so callers
 * can pick a codec by enum value. Every method forwards to the bound coder.
 */
package com.lx.util.secure.algorithm.coder;

public enum CoderType {
    /**
     * NONE binds null instead of a coder, so it has no codec to forward to.
     */
    NONE(null),
    DEFAULT(StringCoder.getCoder()),
    BASE64(Base64.getCoder()),
    HEX(Hex.getCoder()),
    URL(Url.getCoder()),
    ;

    private Coder coder;
    CoderType(Coder coder){
        this.coder =coder;
    }

    public byte[] encode(byte[] bytes){
        return coder.encode(bytes);
    }

    public byte[] encode(String data){
        return coder.encode(data);
    }

    public String encodeToString(byte[] bytes){
        return coder.encodeToString(bytes);
    }

    public String encodeToString(String data){
        return coder.encodeToString(data);
    }

    public byte[] decode(byte[] bytes){
        return coder.decode(bytes);
    }

    public byte[] decode(String data){
        return coder.decode(data);
    }

    public String decodeToString(byte[] bytes){
        return coder.decodeToString(bytes);
    }

    public String decodeToString(String data){
        return coder.decodeToString(data);
    }
}
