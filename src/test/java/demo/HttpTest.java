/*
 * Gives subclasses get and post helpers that send JSON to the running server through
 * TestRestTemplate and parse the reply body into a Var; code reads the result's code field as an
 * int.
 */
package demo;

import com.lx.entity.Var;
import com.lx.util.LX;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Test helper: real HTTP calls to the test app started on a random port.
 */
abstract class HttpTest {

    @Autowired
    TestRestTemplate rest;

    /** headers given as name, value, name, value ... */
    ResponseEntity<String> call(HttpMethod method, String url, Object body, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        // Headers come in name/value pairs, so the count must be even; an odd count runs past the
        // end of the array.
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.set(headers[i], headers[i + 1]);
        }
        // A String body goes out as is, which lets a test send raw JSON; other objects are
        // serialised with LX.toJSONString, and null sends no body.
        String text = body == null || body instanceof String ? (String) body : LX.toJSONString(body);
        return rest.exchange(url, method, new HttpEntity<>(text, httpHeaders), String.class);
    }

    Var get(String url, String... headers) {
        return LX.toMap(call(HttpMethod.GET, url, null, headers).getBody());
    }

    Var post(String url, Object body, String... headers) {
        return LX.toMap(call(HttpMethod.POST, url, body, headers).getBody());
    }

    static int code(Var result) {
        return Integer.parseInt(result.getStr("code"));
    }
}
