/*
 * Serves two unauthenticated HTTP endpoints over demo_user that DataSourceTest calls: a row count
 * and a list of names ordered as a SortDTO asks, each wrapped in Result.ok.
 */
package demo;

import com.lx.boot.web.annotation.Auth;
import com.lx.entity.Result;
import com.lx.entity.SortDTO;

import jakarta.validation.Valid;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's endpoints on table demo_user.
 */
@RestController
@RequestMapping("/db")
public class DbController {

    private final DemoUserMapper mapper;

    public DbController(DemoUserMapper mapper) {
        this.mapper = mapper;
    }

    @Auth(false)
    @GetMapping("/count")
    public Result<Long> count() {
        return Result.ok(mapper.selectCount(null));
    }

    @Auth(false)
    @PostMapping("/sorted")
    public Result<List<String>> sorted(@Valid @RequestBody SortDTO sortDTO) {
        // orderByWapper turns the DTO's field names and directions into an ordering wrapper for
        // selectList; only the names are returned.
        return Result.ok(mapper.selectList(sortDTO.<DemoUser>orderByWapper()).stream().map(DemoUser::getName).collect(Collectors.toList()));
    }
}
