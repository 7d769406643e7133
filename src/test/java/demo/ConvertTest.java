/*
 * Checks the conversion annotations over HTTP and through ConvertUtils, then the ciphers and
 * coders directly. The static block creates one RSA pair: the public half becomes an Rsa
 * encryptor, and the private half, in Base64, is offered as test.rsaPrivate beside test.aesKey.
 * Errors are checked by collecting the message of every exception in the cause chain, because the
 * telling text can sit on an inner cause.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.boot.web.convert.ConvertUtils;
import com.lx.entity.Var;
import com.lx.util.secure.algorithm.SecureType;
import com.lx.util.secure.algorithm.coder.CoderType;
import com.lx.util.secure.algorithm.encrypt.Aes;
import com.lx.util.secure.algorithm.encrypt.Des;
import com.lx.util.secure.algorithm.encrypt.Rsa;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "test.aesKey=" + ConvertTest.AES_KEY)
class ConvertTest extends HttpTest {

    static final String AES_KEY = "0123456789abcdef";
    static final Rsa PUBLIC_RSA;
    static String privateKey;

    static {
        try {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            java.security.KeyPair keys = generator.generateKeyPair();
            PUBLIC_RSA = Rsa.publicKey(keys.getPublic().getEncoded());
            privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @DynamicPropertySource
    static void keys(DynamicPropertyRegistry registry) {
        registry.add("test.rsaPrivate", () -> privateKey);
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    void requestBodyFieldsAreDecodedDecryptedAndEncrypted() {
        Aes aes = new Aes().key(AES_KEY);
        // Each value is prepared the way its field expects: hex, Base64 for byte[] JSON,
        // ciphertext in the matching coder, or plaintext for fields that are encrypted on output.
        Map<String, Object> body = Map.of(
                "hexText", "6869",
                "urlBytes", b64("a%20b".getBytes()),
                "aesText", aes.encryptToString("aes 明文"),
                "desText", new Des().key("12345678").coderType(CoderType.HEX).encryptToString("des"),
                "hexKeyText", aes.encryptToString("key"),
                "rsaBytes", b64(PUBLIC_RSA.encrypt("rsa".getBytes())),
                "encrypted", "plain",
                "encryptedBytes", b64("bytes".getBytes()));
        Var bean = post("/convert/in", body);
        assertEquals("hi", bean.getStr("hexText"));
        // Arrives as Base64 of a%20b, is URL-decoded to a b, and leaves as Base64 again.
        assertEquals(b64("a b".getBytes()), bean.getStr("urlBytes"));
        assertEquals("aes 明文", bean.getStr("aesText"));
        assertEquals("des", bean.getStr("desText"));
        assertEquals(b64("key".getBytes()), bean.getStr("hexKeyText"));
        assertEquals(b64("rsa".getBytes()), bean.getStr("rsaBytes"));
        // The reply holds ciphertext, so decrypting it shows the serializer encrypted "plain".
        assertEquals("plain", aes.decryptToString(bean.getStr("encrypted")));
        assertArrayEquals("bytes".getBytes(), aes.decrypt(Base64.getDecoder().decode(bean.getStr("encryptedBytes"))));
    }

    @Test
    void responseBodyFieldsAreEncodedAndMasked() {
        Var out = get("/convert/out");
        assertEquals("6869", out.getStr("hex"));
        assertEquals("YWJj", out.getStr("fromRaw"));
        assertEquals("a##def", out.getStr("custom"));
        assertEquals("138****5678", out.getStr("phone"));
        assertNull(out.get("empty"));
    }

    @Test
    void convertUtilsAppliesTheAnnotationsOutsideARequest() {
        ConvertController.OutBean out = ConvertUtils.convert(new ConvertController.OutBean());
        // The ID card keeps 3 + 4 of 18 characters (11 stars), the address keeps 3 of 11 (8
        // stars), the email hides its first 5, and the bank card keeps 3 + 6 of 16 (7 stars).
        assertEquals("110***********1234", out.idCard);
        assertEquals("北京市********", out.address);
        assertEquals("*****ne@test.cn", out.email);
        assertEquals("622*******567890", out.bankCard);
        // From a JSON string the deserializer annotations run; encrypted has only a serializer, so
        // it stays plain.
        ConvertController.InBean in = ConvertUtils.convert("{\"hexText\":\"6869\",\"encrypted\":\"plain\"}", ConvertController.InBean.class);
        assertEquals("hi", in.hexText);
        assertEquals("plain", in.encrypted);
    }

    @Test
    void fieldAnnotationErrors() {
        String cipher = new Aes().key(AES_KEY).encryptToString("x");
        assertTrue(rootMessage(() -> ConvertUtils.convert("{\"text\":\"" + cipher + "\"}", ConvertController.MissingKeyBean.class)).contains("test.none"));
        assertTrue(rootMessage(() -> ConvertUtils.convert("{\"text\":\"" + cipher + "\"}", ConvertController.NoReturnCoderBean.class)).contains("returnCoder"));
        assertTrue(rootMessage(() -> ConvertUtils.convert("{\"number\":1}", ConvertController.WrongTypeBean.class)).contains("String 或 byte[]"));
    }

    static String rootMessage(Runnable runnable) {
        // assertThrows returns the exception, and the loop follows getCause until null, one
        // message per line, so a match anywhere in the chain passes.
        Throwable e = assertThrows(RuntimeException.class, runnable::run);
        StringBuilder messages = new StringBuilder();
        for (; e != null; e = e.getCause()) {
            messages.append(e.getMessage()).append('\n');
        }
        return messages.toString();
    }

    @Test
    void aesDesAndRsaWithTheirCoders() {
        // Keys of 16, 24 and 32 characters all round-trip, while a 5-character key is rejected.
        for (String key : new String[]{"0123456789abcdef", "0123456789abcdef01234567", "0123456789abcdef0123456789abcdef"}) {
            Aes aes = new Aes().key(key);
            assertEquals("data", aes.decryptToString(aes.encryptToString("data")));
        }
        assertThrows(IllegalArgumentException.class, () -> new Aes().key("short"));
        Des des = new Des().key("87654321").coderType(CoderType.HEX);
        String hex = des.encryptToString("data");
        assertTrue(hex.matches("[0-9a-f]+"));
        // A DES instance built through SecureType, with the same key and hex coder, decrypts what
        // the direct Des produced.
        assertEquals("data", new String(SecureType.DES.getSecureAlgorithm("87654321").coderType(CoderType.HEX).decrypt(hex), StandardCharsets.UTF_8));
        Rsa rsa = Rsa.privateKey(privateKey);
        assertEquals("data", rsa.decryptToString(PUBLIC_RSA.encryptToString("data")));
        // SecureType.RSA takes the Base64 private key string.
        assertEquals("data", new String(SecureType.RSA.getSecureAlgorithm(privateKey).decrypt(PUBLIC_RSA.encryptToString("data")), StandardCharsets.UTF_8));
        byte[] sign = rsa.sign("data".getBytes());
        assertTrue(PUBLIC_RSA.verify("data".getBytes(), sign));
        // A one-letter change in the data fails verification.
        assertTrue(!PUBLIC_RSA.verify("date".getBytes(), sign));
        assertTrue(SecureType.AES.getSecureAlgorithm(AES_KEY.getBytes()) instanceof Aes);
    }

    @Test
    void codersAndHmac() {
        assertEquals("aGk=", CoderType.BASE64.encodeToString("hi"));
        assertEquals("hi", CoderType.BASE64.decodeToString("aGk="));
        assertEquals("6869", CoderType.HEX.encodeToString("hi"));
        assertArrayEquals("hi".getBytes(), CoderType.HEX.decode("6869"));
        assertEquals("a%20b%26c", CoderType.URL.encodeToString("a b&c"));
        assertEquals("a b&c", CoderType.URL.decodeToString("a%20b%26c"));
        assertEquals("hi", CoderType.DEFAULT.decodeToString(CoderType.DEFAULT.encode("hi")));
        com.lx.util.secure.algorithm.coder.Encoder encoder = new Aes().key(AES_KEY).encryptToEncoder("{\"a\":1}".getBytes());
        // Equal key and plaintext give equal ciphertext, since the IV comes from the key, and the
        // default output coder matches the Encoder's Base64 form.
        assertEquals(new Aes().key(AES_KEY).encryptToString("{\"a\":1}"), encoder.getBase64String());
        assertEquals(CoderType.HEX.encodeToString(encoder.getBytes()), encoder.getHexString());
        assertEquals("1", new com.lx.util.secure.algorithm.coder.Encoder("{\"a\":1}".getBytes()).getMap().getStr("a"));
        // HMAC-SHA256 over two parts, checked against a fixed hex digest.
        byte[] mac = com.lx.util.secure.algorithm.summary.HmacSha.hmacSHA("HmacSHA256", "Jefe".getBytes(),
                "what do ya want ".getBytes(), "for nothing?".getBytes());
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", CoderType.HEX.encodeToString(mac));
    }
}
