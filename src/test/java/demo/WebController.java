/*
 * Spring REST endpoints under /web that WebFilterTest calls through the security filter. Each
 * handler only echoes its input or returns a fixed value. The @Auth settings on each handler are
 * what the tests exercise: login switched off, a user-type regex, an IP whitelist read from a
 * property key, and call limits per IP and per user. Two handlers end in errors so that the error
 * results can be checked.
 */
package demo;

import com.lx.boot.OS;
import com.lx.boot.web.annotation.Auth;
import com.lx.entity.Result;
import com.lx.entity.SortDTO;
import com.lx.entity.UserInfo;
import com.lx.util.LX;

import jakarta.validation.Valid;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.MDC;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's endpoints for the request filter, @Auth and error tests.
 */
@RestController
@RequestMapping("/web")
public class WebController {

    /**
     * Static so the test can read it without the bean. A test reads it before and after an OPTIONS
     * request, and an unchanged count shows the request never reached open().
     */
    static final AtomicInteger CALLS = new AtomicInteger();

    @Auth(false)
    @RequestMapping("/open")
    public Result<String> open() {
        CALLS.incrementAndGet();
        // The test splits this text on the comma, expects the firm id from the header first, and
        // expects a 32-character request id after it.
        return Result.ok(OS.getFirmId() + "," + MDC.get("requestId"));
    }

    @GetMapping("/closed")
    public Result<UserInfo> closed() {
        return Result.ok(OS.getUserInfo());
    }

    @Auth(allowUserTypeRegex = "admin")
    @GetMapping("/admin")
    public Result<String> admin() {
        return Result.ok("admin");
    }

    @Auth(value = false, ipWhiteListRegexApplicationKey = "test.ipWhiteList")
    @GetMapping("/ip")
    public Result<String> ip() {
        return Result.ok("ip");
    }

    /**
     * Rule "2/10s": the test expects the first two calls from one IP to pass and the third to
     * answer 506.
     */
    @Auth(value = false, callNumberByIp = "2/10s")
    @GetMapping("/limit/ip")
    public Result<String> limitByIp() {
        return Result.ok("ip");
    }

    /**
     * Rule "1/1m": a user's second call within the minute is expected to answer 506, while other
     * users keep their own count.
     */
    @Auth(callNumberByUser = "1/1m")
    @GetMapping("/limit/user")
    public Result<String> limitByUser() {
        return Result.ok("user");
    }

    @Auth(false)
    @PostMapping("/sort")
    public Result<SortDTO> sort(@Valid @RequestBody SortDTO sortDTO) {
        return Result.ok(sortDTO);
    }

    @Auth(false)
    @GetMapping("/param")
    public Result<String> param(@RequestParam String name) {
        return Result.ok(name);
    }

    @Auth(false)
    @GetMapping("/service-error")
    public Result<String> serviceError() {
        // The test expects code 501, with this exact text as the result message.
        LX.exMsg("业务出错");
        return Result.ok();
    }

    @Auth(false)
    @GetMapping("/fail")
    public Result<String> error() {
        // The test expects 500 with a generic message, and this exception text only while the dev
        // profile is active.
        throw new IllegalStateException("内部错误");
    }
}
