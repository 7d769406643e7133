/*
 * Runs AES encryption and decryption in CBC mode, using the key and IV returned by getKey and
 * getIv. Data defaults to Base64 and keys to the DEFAULT string coder. Each call builds a fresh
 * Cipher, so calls share no cipher state.
 */
package com.lx.util.secure.algorithm.encrypt;

import com.lx.util.secure.algorithm.SecureAlgorithm;
import com.lx.util.secure.algorithm.coder.CoderType;

import java.security.Key;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class Aes extends SecureAlgorithm<Aes> {
    private static final String KEY_ALGORITHM = "AES";
    /**
     * Allowed key lengths in characters. When each character is one UTF-8 byte, these give
     * AES-128, AES-192 and AES-256.
     */
    private static final List<Integer> KEY_CHAR_ARRAY = Arrays.asList(16, 24, 32);

    @Override
    protected CoderType defaultKeyCoderType() {
        return CoderType.DEFAULT;
    }

    @Override
    protected CoderType defaultCoderType() {
        return CoderType.BASE64;
    }

    @Override
    protected String defaultEncryptAlgorithm() {
        return "AES/CBC/PKCS7Padding";
    }

    @Override
    public Aes key(String keyStr){
        // A 20-character key is rejected here, before super.key stores anything.
        if(!KEY_CHAR_ARRAY.contains(keyStr.length())){
            throw new IllegalArgumentException("AES秘钥长度要求为16位、24位、32位");
        }
        return super.key(keyStr);
    }

    @Override
    public byte[] encrypt(byte[] bytes){
        try {
            Cipher cipher = Cipher.getInstance(getEncryptAlgorithm());
            Key sKeySpec = new SecretKeySpec(getKey(), KEY_ALGORITHM);
            // CBC needs a 16-byte IV, the AES block size. Any checked failure, such as a bad key
            // or IV, is rethrown wrapped in RuntimeException.
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, new IvParameterSpec(getIv()));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] bytes){
        try {
            Cipher cipher = Cipher.getInstance(getEncryptAlgorithm());
            Key sKeySpec = new SecretKeySpec(getKey(), KEY_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec, new IvParameterSpec(getIv()));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
