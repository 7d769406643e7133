/*
 * Runs DES encryption and decryption in CBC mode with PKCS5 padding, using the key and IV from
 * getKey and getIv. Data defaults to Base64 and keys to the DEFAULT string coder. Each call
 * rebuilds both the key object and the Cipher, and wraps any checked failure in RuntimeException.
 */
package com.lx.util.secure.algorithm.encrypt;

import com.lx.util.secure.algorithm.SecureAlgorithm;
import com.lx.util.secure.algorithm.coder.CoderType;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("unused")
public class Des extends SecureAlgorithm<Des> {
    private static final String ALGORITHM = "DES";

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
        return "DES/CBC/PKCS5Padding";
    }

    @Override
    public byte[] encrypt(byte[] bytes){
        try {
            Key secretKey = generateKey(getKey());
            Cipher cipher = Cipher.getInstance(getEncryptAlgorithm());
            // DES works on 8-byte blocks, so the IV must be 8 bytes long.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(getIv()));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] bytes){
        try {
            Key secretKey = generateKey(getKey());
            Cipher cipher = Cipher.getInstance(getEncryptAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(getIv()));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * DESKeySpec uses only the first 8 bytes of the key, so a 10-byte key keeps just its first 8.
     * A key shorter than 8 bytes throws InvalidKeyException.
     */
    private static Key generateKey(byte[] key) throws Exception {
        DESKeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        return keyFactory.generateSecret(dks);
    }
}
