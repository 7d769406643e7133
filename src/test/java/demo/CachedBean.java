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

    /** Another bean with a cached method of the same name. */
    @Component
    public static class Other {

        @Cacheable(cacheNames = "items", keyGenerator = "myKeyGenerator")
        public String findUser(String id) {
            return "other:" + id;
        }
    }
}
