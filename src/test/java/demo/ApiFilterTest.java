/*
 * Starts the test app on a random port and drives the API filters over HTTP: the plain echo with
 * header masking in the log, the MD5 signature filter chosen by firm setting or annotation, the
 * RSA+AES filter, and the system log query against a local Elasticsearch. The static block creates
 * one RSA pair. Its private key is registered as properties, and its public key encrypts the AES
 * key that each request carries. Before any test runs, two documents go into a fresh index so the
 * log query has data to match.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.util.secure.algorithm.encrypt.Aes;
import com.lx.util.secure.algorithm.encrypt.Rsa;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Firm m1 gets md5ApiFilter by setting, /api/plain is exempt from encryption, and firm w1 admits
 * only addresses matching 10.1., as the IP test below relies on. The Elasticsearch port comes from
 * ES_PORT and defaults to 9200.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "m1.server.web.apiFilterName=md5ApiFilter",
        "server.web.notEncryptionUrlPattern=^/api/plain$",
        "server.sysApi.password=" + ApiFilterTest.SYS_PASSWORD,
        "es1.server.es.address=http://127.0.0.1:${ES_PORT:9200}",
        "server.api.w1.whiteList=10[.]1[.].*"})
class ApiFilterTest extends HttpTest {

    static final String SYS_PASSWORD = "5f933566e6a228758725650790720349";
    static final KeyPair KEYS;
    // A random index name means each run queries only the two documents it wrote.
    static final String INDEX = "logs-" + LX.uuid32();

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @DynamicPropertySource
    static void keys(DynamicPropertyRegistry registry) {
        // getEncoded gives the PKCS#8 form of the private key. It is registered in Base64 for both
        // the default and the w1 API settings.
        String privateKey = Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded());
        registry.add("server.api.default.privateKey", () -> privateKey);
        registry.add("server.api.w1.privateKey", () -> privateKey);
    }

    static String es(String method, String path, String json) throws Exception {
        // A bare client for seeding Elasticsearch. It returns the response body without looking at
        // the status.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + System.getenv().getOrDefault("ES_PORT", "9200") + path))
                .header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @BeforeAll
    static void writeLogs() throws Exception {
        // refresh=true makes each document searchable before the query test runs.
        es("PUT", "/" + INDEX + "/_doc/1?refresh=true", "{\"message\":\"login ok\"}");
        es("PUT", "/" + INDEX + "/_doc/2?refresh=true", "{\"message\":\"logout\"}");
    }

    // Builds the signed envelope: timestamp, nonce and the JSON in Base64 as data, then sign = md5
    // of the link string of those fields plus token. The token is added only to the copy being
    // signed, so the receiver has to know the same token; the tests send it in Authorization.
    static Map<String, Object> md5Body(String json, String token, long timestamp, String nonce) {
        Map<String, Object> body = new HashMap<>();
        body.put("timestamp", String.valueOf(timestamp));
        body.put("nonce", nonce);
        body.put("data", Base64.getEncoder().encodeToString(json.getBytes()));
        Map<String, Object> signed = new HashMap<>(body);
        signed.put("token", token);
        body.put("sign", LX.md5(LX.createLinkString(signed)));
        return body;
    }

    @Test
    void filterChosenBySettingAnnotationOrPlainUrl(CapturedOutput output) {
        // No firm and no filter annotation, so the body passes through unchanged, and the logged
        // headers show the token masked.
        Var plain = post("/api/echo", "{\"a\":1}", "Authorization", "secret-token");
        assertEquals("{a=1}", plain.getStr("data"));
        assertTrue(output.getOut().contains("Authorization:******"));
        assertFalse(output.getOut().contains("secret-token"));
        // Firm m1 turns the MD5 filter on by setting: an unsigned body gets 501, and a signed one
        // is accepted.
        assertEquals(501, code(post("/api/echo", "{\"a\":1}", "firmId", "m1")));
        assertEquals("{a=2}", post("/api/echo", md5Body("{\"a\":2}", null, System.currentTimeMillis(), LX.uuid32()), "firmId", "m1").getStr("data"));
        // The annotation alone also requires a signature, yet /api/plain matches
        // notEncryptionUrlPattern and skips the filter even though it shares the handler.
        assertEquals(501, code(post("/api/md5", "{\"a\":1}")));
        assertEquals("{a=3}", post("/api/plain", "{\"a\":3}").getStr("data"));
    }

    @Test
    void md5FilterChecksSignNonceAndTimestamp() {
        Map<String, Object> body = md5Body("{\"b\":1}", "tk", System.currentTimeMillis(), LX.uuid32());
        assertEquals("{b=1}", post("/api/md5", body, "Authorization", "tk").getStr("data"));
        // Sending the same body again reuses its nonce and is rejected.
        assertEquals(501, code(post("/api/md5", body, "Authorization", "tk")));
        // The identical body must still fail after 61 seconds, so rejection of a replay does not
        // end after a one-minute wait.
        LX.sleep(61_000);
        assertEquals(501, code(post("/api/md5", body, "Authorization", "tk")));
        // A different token in Authorization no longer matches the sign.
        assertEquals(501, code(post("/api/md5", md5Body("{\"b\":1}", "tk", System.currentTimeMillis(), LX.uuid32()), "Authorization", "other")));
        // Timestamps 301 s in the past or 60 s in the future are both refused.
        assertEquals(501, code(post("/api/md5", md5Body("{}", null, System.currentTimeMillis() - 301_000, LX.uuid32()))));
        assertEquals(501, code(post("/api/md5", md5Body("{}", null, System.currentTimeMillis() + 60_000, LX.uuid32()))));
    }

    // Returns header name/value pairs: rsaAeskey is the AES key under the RSA public key, and
    // rsaTimestamp is the current time under that AES key. Extra pairs are appended, so two extras
    // make 4 + 2 = 6 slots.
    static String[] rsaHeaders(Aes aes, String aesKey, String... more) {
        String[] headers = new String[4 + more.length];
        headers[0] = "rsaAeskey";
        headers[1] = Rsa.publicKey(KEYS.getPublic().getEncoded()).encryptToString(aesKey);
        headers[2] = "rsaTimestamp";
        headers[3] = aes.encryptToString(String.valueOf(System.currentTimeMillis()));
        System.arraycopy(more, 0, headers, 4, more.length);
        return headers;
    }

    @Test
    void rsaAesFilterDecryptsTheBodyAndEncryptsTheResponse() {
        String aesKey = LX.uuid32().substring(0, 16);
        Aes aes = new Aes().key(aesKey);
        String answer = call(HttpMethod.POST, "/api/rsa", aes.encryptToString("{\"c\":1}"), rsaHeaders(aes, aesKey)).getBody();
        // The reply body is itself AES ciphertext, decrypted with the request's key before data is
        // read.
        assertEquals("{c=1}", LX.toMap(aes.decryptToString(answer)).getStr("data"));
        String key2 = LX.uuid32().substring(0, 16);
        Aes aes2 = new Aes().key(key2);
        assertEquals("{c=2}", post("/api/rsa/plain-response", aes2.encryptToString("{\"c\":2}"), rsaHeaders(aes2, key2)).getStr("data"));
    }

    @Test
    void rsaAesFilterErrors() {
        String key = LX.uuid32().substring(0, 16);
        Aes aes = new Aes().key(key);
        assertEquals(508, code(post("/api/rsa", aes.encryptToString("{}"), rsaHeaders(aes, key, "appid", "w1", "X-Forwarded-For", "10.2.0.1"))));
        // Without the RSA headers the body cannot be decrypted, giving 501 with a fixed message.
        Var missing = post("/api/rsa", aes.encryptToString("{}"));
        assertEquals(501, code(missing));
        assertEquals("解密失败, 请检查参数!", missing.getStr("message"));
        String key2 = LX.uuid32().substring(0, 16);
        Aes aes2 = new Aes().key(key2);
        // An appid with no key configured gets a message that names the property it looked for.
        assertTrue(post("/api/rsa", aes2.encryptToString("{}"), rsaHeaders(aes2, key2, "appid", "nokey")).getStr("message").contains("server.api.nokey.privateKey"));
    }

    // Signs the system call as md5(password + timestamp + nonce), and firmId picks which
    // Elasticsearch settings apply. The JSON query is passed as a URI variable, so its braces are
    // encoded rather than read as template placeholders.
    Var sysQuery(String password, String firmId) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = LX.uuid32();
        HttpHeaders headers = new HttpHeaders();
        headers.set("sysAuthorizationTimestamp", timestamp);
        headers.set("sysAuthorizationNonce", nonce);
        headers.set("sysAuthorization", LX.md5(password + timestamp + nonce));
        headers.set("firmId", firmId);
        return LX.toMap(rest.exchange("/serverlog/query?url=/" + INDEX + "/_search&queryStr={queryStr}", HttpMethod.GET,
                new HttpEntity<>(headers), String.class, "{\"query\":{\"match\":{\"message\":\"login\"}}}").getBody());
    }

    @Test
    void systemLogQueryAnswersWithElasticsearch() {
        // Firm es1 has an address, so the match on login returns only the login ok document.
        Var found = sysQuery(SYS_PASSWORD, "es1");
        assertEquals(200, code(found));
        assertTrue(found.getStr("data").contains("login ok"));
        assertFalse(found.getStr("data").contains("logout"));
        assertEquals(501, code(sysQuery("guess", "es1")));
        // A firm with no Elasticsearch settings still gets 200, with null data.
        Var noEs = sysQuery(SYS_PASSWORD, "none");
        assertEquals(200, code(noEs));
        assertNull(noEs.get("data"));
    }
}
