/*
 * Starts the web app and calls the @Auth endpoint /me. Without an Authorization header the reply
 * carries code 401. With a token that AuthUtil.createToken makes for user u1, the endpoint returns
 * that user through OS.getUserInfo.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.boot.web.AuthUtil;
import com.lx.entity.UserInfo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StartTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    AuthUtil authUtil;

    @Test
    void authEndpointNeedsTokenFromCreateToken() {
        assertTrue(rest.getForObject("/me", String.class).contains("\"code\":401"));
        UserInfo user = new UserInfo();
        user.setUserId("u1");
        HttpHeaders headers = new HttpHeaders();
        // The token goes in the Authorization header as is, with no scheme prefix.
        headers.set("Authorization", authUtil.createToken(user));
        String body = rest.exchange("/me", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        assertEquals("u1", com.lx.util.LX.toMap(body).getStr("userId"));
    }
}
