package demo;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * The host's bean with a cached method.
 */
@Component
public class CachedBean {

    static final AtomicInteger CALLS = new AtomicInteger();

    @Cacheable(cacheNames = "users", keyGenerator = "myKeyGenerator")
    public String findUser(String id) {
        return id + ":" + CALLS.incrementAndGet();
    }
}
