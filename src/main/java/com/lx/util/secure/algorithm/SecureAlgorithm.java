/*
 * Base for the cipher classes. A subclass supplies byte-level encrypt and decrypt, the coder for
 * key strings, the coder for output and the cipher name, and this class adds string and Encoder
 * conveniences on top. Callers set the key first, then optionally a coder; the string methods
 * encode after encrypting and decode before decrypting, always with the same coder. Each setter
 * returns this cast to T, so calls chain on the concrete type. Loading the class registers Bouncy
 * Castle unless a provider of that name is already present.
 */
package com.lx.util.secure.algorithm;

import com.lx.annotation.Note;
import com.lx.util.secure.Algorithm;
import com.lx.util.secure.algorithm.coder.CoderType;
import com.lx.util.secure.algorithm.coder.Encoder;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 加解密算法基类, T为子类类型以便链式调用
 */
@SuppressWarnings("unchecked")
public abstract class SecureAlgorithm<T extends SecureAlgorithm<T>> implements Algorithm {

    static {
        // AES/CBC/PKCS7Padding 需要 Bouncy Castle
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Holds the raw key bytes. It is null until one of the key(...) methods runs, and getIv copies
     * from it, so a key must be set before an IV is asked for.
     */
    private byte[] key;
    private CoderType coderType;

    @Note("密钥字符串的解码方式")
    protected abstract CoderType defaultKeyCoderType();

    @Note("加密结果的默认编码方式")
    protected abstract CoderType defaultCoderType();

    @Note("默认加密算法")
    protected abstract String defaultEncryptAlgorithm();

    public abstract byte[] encrypt(byte[] bytes);

    public abstract byte[] decrypt(byte[] bytes);

    @Note("设置密钥, 按defaultKeyCoderType解码")
    public T key(String keyStr) {
        return key(defaultKeyCoderType().decode(keyStr));
    }

    @Note("设置密钥")
    public T key(byte[] key) {
        this.key = key;
        return (T) this;
    }

    public byte[] getKey() {
        return key;
    }

    @Note("偏移量, 取密钥的第一个分组")
    public byte[] getIv() {
        try {
            // The IV is the key's first block-size bytes. With a block size of 16 and a 32-byte
            // key, the IV is bytes 0 to 15; a key shorter than one block is padded with zeros by
            // copyOf.
            return Arrays.copyOf(key, Cipher.getInstance(getEncryptAlgorithm()).getBlockSize());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Note("设置加密结果的编码方式")
    public T coderType(CoderType coderType) {
        this.coderType = coderType;
        return (T) this;
    }

    public String getEncryptAlgorithm() {
        return defaultEncryptAlgorithm();
    }

    private CoderType getCoderType() {
        // An explicit coder takes precedence. Setting it back to null restores the subclass
        // default.
        return coderType == null ? defaultCoderType() : coderType;
    }

    @Note("加密并编码为字符串")
    public String encryptToString(byte[] bytes) {
        return getCoderType().encodeToString(encrypt(bytes));
    }

    @Note("加密并编码为字符串")
    public String encryptToString(String data) {
        return encryptToString(data.getBytes(StandardCharsets.UTF_8));
    }

    @Note("解码后解密")
    public byte[] decrypt(String data) {
        return decrypt(getCoderType().decode(data));
    }

    @Note("解码后解密为字符串")
    public String decryptToString(String data) {
        return new String(decrypt(data), StandardCharsets.UTF_8);
    }

    @Note("加密, 结果可转为多种编码")
    public Encoder encryptToEncoder(byte[] bytes) {
        return new Encoder(encrypt(bytes));
    }
}
