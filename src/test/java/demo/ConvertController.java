/*
 * Endpoints and beans for the JSON field annotations. /convert/in returns the bean the JSON mapper
 * built, so decoders and decryptors run on the way in and encryptors on the way out. /convert/out
 * serializes a bean whose fields are encoded or masked. The last three beans are bound to no
 * endpoint; ConvertTest passes them through ConvertUtils to trigger configuration and type errors.
 */
package demo;

import com.lx.boot.web.annotation.Auth;
import com.lx.boot.web.convert.deserializer.DecoderDeserialize;
import com.lx.boot.web.convert.deserializer.DecryptDeserialize;
import com.lx.boot.web.convert.serializer.EecoderSerializer;
import com.lx.boot.web.convert.serializer.EncryptSerializer;
import com.lx.boot.web.convert.serializer.SensitiveSerializer;
import com.lx.boot.web.convert.serializer.SensitiveSerializer.SensitiveType;
import com.lx.util.secure.algorithm.SecureType;
import com.lx.util.secure.algorithm.coder.CoderType;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's endpoints and beans with the JSON field annotations.
 */
@RestController
public class ConvertController {

    @Auth(false)
    @PostMapping("/convert/in")
    public InBean in(@RequestBody InBean bean) {
        return bean;
    }

    @Auth(false)
    @GetMapping("/convert/out")
    public OutBean out() {
        return new OutBean();
    }

    public static class InBean {
        @DecoderDeserialize(CoderType.HEX)
        public String hexText;
        @DecoderDeserialize(CoderType.URL)
        public byte[] urlBytes;
        /**
         * key is a property name unless readConfig is false, as in the next two fields where it is
         * the key itself. returnCoder DEFAULT yields the decrypted text.
         */
        @DecryptDeserialize(value = SecureType.AES, key = "test.aesKey", returnCoder = CoderType.DEFAULT)
        public String aesText;
        @DecryptDeserialize(value = SecureType.DES, key = "12345678", readConfig = false, coderType = CoderType.HEX, returnCoder = CoderType.DEFAULT)
        public String desText;
        /**
         * The key is read with keyCoder HEX, and returnCoder BASE64 returns the decrypted bytes as
         * Base64.
         */
        @DecryptDeserialize(value = SecureType.AES, key = "30313233343536373839616263646566", readConfig = false, keyCoder = CoderType.HEX, returnCoder = CoderType.BASE64)
        public String hexKeyText;
        /**
         * A byte[] target receives the decrypted bytes, which the response shows as Base64.
         */
        @DecryptDeserialize(value = SecureType.RSA, key = "test.rsaPrivate")
        public byte[] rsaBytes;
        /**
         * Takes plaintext in and serializes it as AES ciphertext that the test can decrypt with
         * the same key.
         */
        @EncryptSerializer(value = SecureType.AES, key = "test.aesKey")
        public String encrypted;
        @EncryptSerializer(value = SecureType.AES, key = "test.aesKey", coderType = CoderType.HEX)
        public byte[] encryptedBytes;
    }

    public static class OutBean {
        @EecoderSerializer(CoderType.HEX)
        public String hex = "hi";
        public String raw = "abc";
        /**
         * Takes its value from the raw field, so it serializes as Base64 of abc even though it is
         * null itself.
         */
        @EecoderSerializer(value = CoderType.BASE64, mapper = "raw")
        public String fromRaw;
        /**
         * Masks index 1 up to, but not including, 3 with '#': abcdef becomes a##def.
         */
        @SensitiveSerializer(start = 1, end = 3, reChar = '#')
        public String custom = "abcdef";
        @SensitiveSerializer(sensitiveType = SensitiveType.PHONE)
        public String phone = "13812345678";
        @SensitiveSerializer(sensitiveType = SensitiveType.ID_CARD)
        public String idCard = "110101199001011234";
        @SensitiveSerializer(sensitiveType = SensitiveType.ADDRESS)
        public String address = "北京市海淀区中关村大街";
        @SensitiveSerializer(sensitiveType = SensitiveType.EMAIL)
        public String email = "someone@test.cn";
        @SensitiveSerializer(sensitiveType = SensitiveType.BANK_CARD)
        public String bankCard = "6222021234567890";
        /**
         * A null field is not masked, and it stays null in the output.
         */
        @SensitiveSerializer(sensitiveType = SensitiveType.PHONE)
        public String empty;
    }

    public static class MissingKeyBean {
        /**
         * test.none is not set, so decryption fails with a message naming it.
         */
        @DecryptDeserialize(value = SecureType.AES, key = "test.none", returnCoder = CoderType.DEFAULT)
        public String text;
    }

    public static class NoReturnCoderBean {
        /**
         * Without returnCoder the String field cannot be filled, and the error names returnCoder.
         */
        @DecryptDeserialize(value = SecureType.AES, key = "test.aesKey")
        public String text;
    }

    public static class WrongTypeBean {
        /**
         * Decoder annotations accept only String or byte[] fields.
         */
        @DecoderDeserialize(CoderType.HEX)
        public Integer number;
    }
}
