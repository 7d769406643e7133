package demo;

import com.lx.boot.OS;
import com.lx.boot.web.AuthUtil;
import com.lx.boot.web.annotation.Auth;
import com.lx.entity.UserInfo;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host app of the tests: only @SpringBootApplication, the library comes from its auto-configuration.
 */
@SpringBootApplication
@RestController
public class TestApp {

    private final AuthUtil authUtil;

    public TestApp(AuthUtil authUtil) {
        this.authUtil = authUtil;
    }

    @Auth(false)
    @PostMapping("/login")
    public String login(@RequestBody UserInfo userInfo) {
        return authUtil.createToken(userInfo);
    }

    @Auth
    @GetMapping("/me")
    public UserInfo me() {
        return OS.getUserInfo();
    }
}
