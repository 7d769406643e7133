package demo;

import com.lx.boot.OS;
import com.lx.boot.web.annotation.Auth;
import com.lx.entity.UserInfo;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host app of the tests: only @SpringBootApplication, the library comes from its auto-configuration.
 */
@SpringBootApplication
@RestController
public class TestApp {

    @Auth
    @GetMapping("/me")
    public UserInfo me() {
        return OS.getUserInfo();
    }
}
