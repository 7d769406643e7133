/*
 * Test endpoints under /api that return their JSON body wrapped in Result.ok. All are open
 * (@Auth(false)) and differ only in which API filter the annotation picks and whether the reply is
 * encrypted.
 */
package demo;

import com.lx.boot.web.annotation.Auth;
import com.lx.boot.web.filter.Md5ApiFilter;
import com.lx.boot.web.filter.RsaAesEncryptApiEncryptFilter;
import com.lx.entity.Result;

import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's endpoints for the API encryption filter tests: each echoes the body it received.
 */
@RestController
@RequestMapping("/api")
public class ApiController {

    @Auth(false)
    @PostMapping("/echo")
    public Result<Map> echo(@RequestBody Map body) {
        return Result.ok(body);
    }

    /**
     * One handler serves both /md5 and /plain, so the tests can compare the MD5 filter with a path
     * that the settings exempt from it.
     */
    @Auth(value = false, apiFilter = Md5ApiFilter.class)
    @PostMapping({"/md5", "/plain"})
    public Result<Map> md5(@RequestBody Map body) {
        return Result.ok(body);
    }

    @Auth(value = false, apiFilter = RsaAesEncryptApiEncryptFilter.class)
    @PostMapping("/rsa")
    public Result<Map> rsa(@RequestBody Map body) {
        return Result.ok(body);
    }

    /**
     * The request must still arrive encrypted, but the reply is plain JSON.
     */
    @Auth(value = false, apiFilter = RsaAesEncryptApiEncryptFilter.class, responseEncrypt = false)
    @PostMapping("/rsa/plain-response")
    public Result<Map> rsaPlainResponse(@RequestBody Map body) {
        return Result.ok(body);
    }
}
