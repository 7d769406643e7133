/*
 * Integration tests that start the app on a random port and check what the security filter
 * answers: CORS and OPTIONS handling, URL patterns that skip login, firm and trace ids kept per
 * request, and result codes for login, user type, IP whitelist, call limits and exceptions. Tokens
 * come from AuthUtil, and the properties below set the timeout and multiple-login rules for each
 * token type. The Spring context, the call counters and the token store are shared by all tests in
 * the class.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.boot.OS;
import com.lx.boot.web.AuthUtil;
import com.lx.boot.web.SecurityFilter;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Token types set up here: "app" allows several logins, "short" has a timeout of 0 and "old" a
 * timeout of -1, and the tests expect tokens of the last two to fail with 401; the whitelist regex
 * matches only 10.0.0.x.
 */
@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.web.staticFileUrl=^/web/closed/static$",
        "server.web.notAuthUrlPattern=^/web/admin$",
        "server.web.notAuthAndEncryptionUrlPattern=^/web/limit/user$",
        "server.token.app.multiple=true",
        "server.token.short.timeoutMinutes=0",
        "server.token.old.timeoutMinutes=-1",
        "server.token.jwtKey=test-jwt-key",
        "test.ipWhiteList=10[.]0[.]0[.][0-9]+"})
class WebFilterTest extends HttpTest {

    @Autowired
    AuthUtil authUtil;

    @Autowired
    FilterRegistrationBean<SecurityFilter> securityFilter;

    @Autowired
    ConfigurableEnvironment environment;

    // The type fills both user type and token type, so it selects both the token rules above and
    // the user-type regex of /web/admin; a null type matches none of the token types named in the
    // properties.
    static UserInfo user(String id, String type) {
        UserInfo user = new UserInfo();
        user.setUserId(id);
        user.setUserType(type);
        user.setTokenType(type);
        return user;
    }

    @Test
    void corsHeadersAndOptionsAnsweredWithoutController() {
        ResponseEntity<String> res = call(HttpMethod.GET, "/web/open", null, "Origin", "http://a.test");
        assertEquals("http://a.test", res.getHeaders().getAccessControlAllowOrigin());
        assertFalse(res.getHeaders().getAccessControlAllowCredentials());
        // The count is taken after the GET, so only the preflight could change it; the preflight
        // must answer 204 without reaching the controller.
        int calls = WebController.CALLS.get();
        ResponseEntity<String> options = call(HttpMethod.OPTIONS, "/web/open", null, "Origin", "http://a.test");
        assertEquals(204, options.getStatusCode().value());
        assertEquals(calls, WebController.CALLS.get());
    }

    @Test
    void staticUrlsPassUntouched() {
        // Matches the static pattern, so no CORS header is expected and no 401 body, although
        // /web/closed needs a login.
        ResponseEntity<String> res = call(HttpMethod.GET, "/web/closed/static", null, "Origin", "http://a.test");
        assertNull(res.getHeaders().getAccessControlAllowOrigin());
        assertFalse(res.getBody() != null && res.getBody().contains("\"code\":401"));
    }

    @Test
    void firmIdAndTraceIdAreSetForTheRequestAndClearedAfterIt() throws Exception {
        String[] seen = get("/web/open", "firmId", "a1").getStr("data").split(",");
        assertEquals("a1", seen[0]);
        assertEquals(32, seen[1].length());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/web/open");
        request.setServletPath("/web/open");
        request.addHeader("firmId", "a2");
        String[] inside = new String[2];
        // Running the filter directly with a lambda chain reads the firm id and MDC while the
        // request is inside; the nulls asserted after the filter returns show it clears this
        // thread state.
        securityFilter.getFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            inside[0] = OS.getFirmId();
            inside[1] = MDC.get("requestId");
        });
        assertEquals("a2", inside[0]);
        assertTrue(inside[1] != null);
        assertNull(OS.getFirmId());
        assertNull(MDC.get("requestId"));
    }

    @Test
    void unmappedUrlAnswersJsonError() {
        Var unmapped = get("/web/none");
        assertEquals(505, code(unmapped));
        assertTrue(unmapped.getStr("message").contains("不存在"));
        // /web/closed maps only GET, so a POST is expected to answer 500, while a URL with no
        // mapping answers 505.
        assertEquals(500, code(post("/web/closed", "{}")));
    }

    @Test
    void loginRequiredUnlessAuthFalseOrUrlPatterns() {
        assertEquals(401, code(get("/web/closed")));
        assertEquals(200, code(get("/web/open")));
        // Neither handler has @Auth(false); they pass without a login only through the notAuth URL
        // patterns.
        assertEquals(200, code(get("/web/admin")));
        assertEquals(200, code(get("/web/limit/user")));
    }

    @Test
    void singleLoginInvalidatesThePreviousToken() {
        // Null type means no multiple-login rule, so the second token replaces the first and the
        // first is then expected to answer 401.
        String first = authUtil.createToken(user("u1", null));
        String second = authUtil.createToken(user("u1", null));
        assertNotEquals(first, second);
        assertEquals(401, code(get("/web/closed", "Authorization", first)));
        assertEquals("u1", ((Map) get("/web/closed", "Authorization", second).get("data")).get("userId"));
    }

    @Test
    void multipleLoginPerTokenTypeReusesTheToken() {
        // With server.token.app.multiple=true, a second login returns the same token.
        assertEquals(authUtil.createToken(user("u2", "app")), authUtil.createToken(user("u2", "app")));
    }

    @Test
    void timeoutPerTokenTypeAndLogout() {
        assertEquals(401, code(get("/web/closed", "Authorization", authUtil.createToken(user("u3", "short")))));
        UserInfo user = user("u4", null);
        String token = authUtil.createToken(user);
        assertEquals(200, code(get("/web/closed", "Authorization", token)));
        // deleteToken logs the user out, so the token that answered 200 just before must now
        // answer 401.
        authUtil.deleteToken(user);
        assertEquals(401, code(get("/web/closed", "Authorization", token)));
    }

    @Test
    void jwtTokenLogsInAndRejectsChangedOrExpiredTokens() {
        String jwt = authUtil.createJwtToken(user("j1", "admin"));
        assertEquals("j1", ((Map) get("/web/closed", "Authorization", jwt).get("data")).get("userId"));
        // The JWT has three dot-separated parts; the middle payload is decoded, "j1" becomes "j2",
        // and it is encoded again without padding while the old signature is kept, so the check
        // must fail with 401.
        String[] parts = jwt.split("\\.");
        String changed = new String(Base64.getUrlDecoder().decode(parts[1])).replace("j1", "j2");
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(changed.getBytes()) + "." + parts[2];
        assertEquals(401, code(get("/web/closed", "Authorization", forged)));
        // An "old" token has a timeout of -1, so its JWT is expected to be refused as expired.
        assertEquals(401, code(get("/web/closed", "Authorization", authUtil.createJwtToken(user("j3", "old")))));
    }

    @Test
    void userTypeRuleAnswers511() {
        // The login reaches /web/admin even though its URL pattern skips the login check, and type
        // "user" fails the "admin" regex with 511.
        assertEquals(511, code(get("/web/admin", "Authorization", authUtil.createToken(user("u5", "user")))));
        assertEquals(200, code(get("/web/admin", "Authorization", authUtil.createToken(user("u6", "admin")))));
    }

    @Test
    void ipWhiteListAnswers508() {
        assertEquals(200, code(get("/web/ip", "X-Forwarded-For", "10.0.0.7, 1.1.1.1")));
        assertEquals(508, code(get("/web/ip", "X-Forwarded-For", "10.0.1.7")));
    }

    @Test
    void callLimitsByIpAndByUserAnswer506() {
        assertEquals(200, code(get("/web/limit/ip", "X-Forwarded-For", "10.9.9.9")));
        assertEquals(200, code(get("/web/limit/ip", "X-Forwarded-For", "10.9.9.9")));
        assertEquals(506, code(get("/web/limit/ip", "X-Forwarded-For", "10.9.9.9")));
        assertEquals(200, code(get("/web/limit/ip", "X-Forwarded-For", "10.9.9.8")));
        String token = authUtil.createToken(user("u7", null));
        assertEquals(200, code(get("/web/limit/user", "Authorization", token)));
        assertEquals(506, code(get("/web/limit/user", "Authorization", token)));
        assertEquals(200, code(get("/web/limit/user", "Authorization", authUtil.createToken(user("u8", null)))));
    }

    @Test
    void exceptionsAnswerTheirResults() {
        // 502 is for a failed validation, 503 for the missing name parameter, and 504 for a body
        // that is not JSON.
        assertEquals(502, code(post("/web/sort", "{\"sortFields\":[\"a b\"],\"ascs\":[true]}")));
        assertEquals(503, code(get("/web/param")));
        assertEquals(504, code(post("/web/sort", "not json")));
        Var service = get("/web/service-error");
        assertEquals(501, code(service));
        assertEquals("业务出错", service.getStr("message"));
        Var error = get("/web/fail");
        assertEquals(500, code(error));
        assertEquals("网络异常,请稍后重试!", error.getStr("message"));
        // Added first, so this source wins over the other sources and makes dev the active
        // profile; the error message should then carry the exception text, and the finally block
        // removes the source so other tests in the shared context see the generic message again.
        environment.getPropertySources().addFirst(new MapPropertySource("dev", Map.of("spring.profiles.active", "dev")));
        try {
            assertTrue(get("/web/fail").getStr("message").contains("内部错误"));
        } finally {
            environment.getPropertySources().remove("dev");
        }
    }
}
