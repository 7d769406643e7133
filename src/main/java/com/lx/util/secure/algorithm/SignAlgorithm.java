/*
 * Adds signing and verification to SecureAlgorithm, plus a flag that says whether the stored key
 * is public. The flag is a Boolean, so it reads as null until pubKey is called.
 */
package com.lx.util.secure.algorithm;

import com.lx.annotation.Note;

/**
 * 可签名的非对称算法基类
 */
@SuppressWarnings("unchecked")
public abstract class SignAlgorithm<T extends SignAlgorithm<T>> extends SecureAlgorithm<T> {

    private Boolean pubKey;

    @Note("默认签名算法")
    protected abstract String defaultSignAlgorithm();

    public abstract byte[] sign(byte[] bytes);

    public abstract boolean verify(byte[] bytes, byte[] sign);

    @Note("密钥是否为公钥")
    public T pubKey(boolean pubKey) {
        this.pubKey = pubKey;
        return (T) this;
    }

    @Note("密钥是否为公钥, 未设置时为null")
    public Boolean getPubKey() {
        return pubKey;
    }

    public String getSignAlgorithm() {
        return defaultSignAlgorithm();
    }
}
