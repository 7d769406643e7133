/*
 * Maps each algorithm name to a constructor. Every getSecureAlgorithm call builds a new instance
 * and sets its key on it, so instances are not shared between calls.
 */
package com.lx.util.secure.algorithm;

import com.lx.annotation.Note;
import com.lx.util.secure.algorithm.encrypt.Aes;
import com.lx.util.secure.algorithm.encrypt.Des;
import com.lx.util.secure.algorithm.encrypt.Rsa;

import java.util.function.Supplier;

@Note("加解密算法类型")
public enum SecureType {
    AES(Aes::new),
    DES(Des::new),
    RSA(Rsa::new),
    ;

    private final Supplier<SecureAlgorithm<?>> supplier;

    SecureType(Supplier<SecureAlgorithm<?>> supplier) {
        this.supplier = supplier;
    }

    @Note("使用密钥字符串创建算法")
    public SecureAlgorithm getSecureAlgorithm(String key) {
        // A key string is decoded with that algorithm's own key coder.
        return supplier.get().key(key);
    }

    @Note("使用密钥创建算法")
    public SecureAlgorithm getSecureAlgorithm(byte[] key) {
        return supplier.get().key(key);
    }
}
