/*
 * Computes an HMAC over several byte arrays fed in order, which gives the same result as one call
 * on their concatenation. The algorithm name is used for both the Mac and the key spec, and any
 * failure is rethrown unchecked.
 */
package com.lx.util.secure.algorithm.summary;

import com.lx.annotation.Note;
import com.lx.util.secure.Algorithm;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Note("HMAC摘要")
public class HmacSha implements Algorithm {

    @Note("按顺序对各部分计算HMAC, algorithm如HmacSHA256")
    public static byte[] hmacSHA(String algorithm, byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
