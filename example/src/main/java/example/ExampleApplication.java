/*
 * A Spring Boot application that turns a posted UserInfo into a token through AuthUtil, either
 * plain or JWT, on two routes marked @Auth(false). It also has a /me route marked @Auth that
 * returns the user OS holds for the current request thread. That value is null unless something
 * set it earlier in the same request.
 */
package example;

import com.lx.boot.OS;
import com.lx.boot.web.AuthUtil;
import com.lx.boot.web.annotation.Auth;
import com.lx.entity.UserInfo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class ExampleApplication {

    private final AuthUtil authUtil;

    public ExampleApplication(AuthUtil authUtil) {
        this.authUtil = authUtil;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Auth(false)
    @PostMapping("/login")
    public String login(@RequestBody UserInfo userInfo) {
        return authUtil.createToken(userInfo);
    }

    @Auth(false)
    @PostMapping("/login/jwt")
    public String loginJwt(@RequestBody UserInfo userInfo) {
        return authUtil.createJwtToken(userInfo);
    }

    @Auth
    @GetMapping("/me")
    public UserInfo me() {
        return OS.getUserInfo();
    }
}
