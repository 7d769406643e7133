/*
 * Encrypts, decrypts, signs and verifies with RSA from DER key bytes, plus an optional
 * public/private flag that the static factories set. Signing always loads a private key and
 * verifying always loads a public key. Encryption falls back to the public key and decryption to
 * the private key unless the flag says otherwise.
 */
package com.lx.util.secure.algorithm.encrypt;

import com.lx.annotation.Note;
import com.lx.util.secure.algorithm.SignAlgorithm;
import com.lx.util.secure.algorithm.coder.CoderType;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rsa加解密类
 */
@SuppressWarnings("unused")
public class Rsa extends SignAlgorithm<Rsa> {
    private static final Logger log = LoggerFactory.getLogger(Rsa.class);

    private static final String KEY_ALGORITHM = "RSA";

    /**
     * Each factory stores the key and then sets the flag that loadKey prefers over its argument:
     * true for the publicKey pair, false for the privateKey pair.
     */
    public static Rsa publicKey(byte[] key){
        return new Rsa().key(key).pubKey(true);
    }

    public static Rsa publicKey(String keyStr){
        return new Rsa().key(keyStr).pubKey(true);
    }

    public static Rsa privateKey(byte[] key){
        return new Rsa().key(key).pubKey(false);
    }

    public static Rsa privateKey(String keyStr){
        return new Rsa().key(keyStr).pubKey(false);
    }

    @Override
    protected CoderType defaultKeyCoderType() {
        return CoderType.BASE64;
    }

    @Override
    protected CoderType defaultCoderType() {
        return CoderType.BASE64;
    }

    @Override
    protected String defaultEncryptAlgorithm() {
        // PKCS#1 v1.5 padding costs 11 bytes, so one call encrypts at most the key size minus 11:
        // 245 bytes with a 2048-bit key.
        return "RSA/ECB/PKCS1Padding";
    }

    @Override
    protected String defaultSignAlgorithm() {
        return "SHA256WithRSA";
    }

    @Override
    public byte[] sign(byte[] bytes){
        try {
            Signature signature = Signature.getInstance(getSignAlgorithm());
            // Whatever the flag says, the key bytes must be a PKCS#8 private key here; public key
            // bytes fail inside loadPrivateKey.
            signature.initSign(loadPrivateKey(getKey()));
            signature.update(bytes);
            return signature.sign();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean verify(byte[] bytes, byte[] sign){
        try {
            Signature signature = Signature.getInstance(getSignAlgorithm());
            signature.initVerify(loadPublicKey(getKey()));
            signature.update(bytes);
            return signature.verify(sign);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] bytes){
        try {
            Cipher cipher = Cipher.getInstance(getEncryptAlgorithm());
            // Public is only the fallback, because a flag set by a factory overrides it inside
            // loadKey.
            Key key = loadKey(getKey(), true);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] bytes){
        try {
            Cipher cipher = Cipher.getInstance(getEncryptAlgorithm());
            Key key = loadKey(getKey(), false);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Note("加载密钥")
    protected Key loadKey(byte[] keyBytes, boolean pubKey) throws Exception {
        // 优先使用已设置的公私钥类型
        if(getPubKey() != null){
            // Example: Rsa.privateKey(k).encrypt(x) has the flag false, so x is encrypted with the
            // private key, and Rsa.publicKey(pub).decrypt reverses it.
            pubKey = getPubKey();
        }
        return pubKey ? loadPublicKey(keyBytes) : loadPrivateKey(keyBytes);
    }

    /**
     * Parses DER SubjectPublicKeyInfo bytes. On failure it logs the cause and rethrows it as a
     * RuntimeException, which sign, verify and the cipher methods wrap once more.
     */
    public PublicKey loadPublicKey(byte[] publicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            log.error("请检查公钥是否正确!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects DER PKCS#8 bytes, the body of a "BEGIN PRIVATE KEY" block, not the PKCS#1 "BEGIN RSA
     * PRIVATE KEY" form. Failures are logged and rethrown the same way as in loadPublicKey.
     */
    public PrivateKey loadPrivateKey(byte[] privateKey) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            log.error("请检查私钥是否正确!", e);
            throw new RuntimeException(e);
        }
    }
}
