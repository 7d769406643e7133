/*
 * Starts the app with server.securityFilter.enable=false, and checks that a service error at
 * /web/service-error still comes back as a JSON result with code 501 and its message.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lx.entity.Var;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.securityFilter.enable=false")
class FilterOffTest extends HttpTest {

    @Test
    void exceptionsAnswerJsonResultsWithoutTheRequestFilter() {
        Var result = get("/web/service-error");
        assertEquals(501, code(result));
        assertEquals("业务出错", result.getStr("message"));
    }
}
