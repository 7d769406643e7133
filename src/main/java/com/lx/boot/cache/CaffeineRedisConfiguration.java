/*
 * Enables Spring caching and wires the cache, its manager and a key generator from the bound
 * server.cache properties. A single cache bean is created, local only or Redis-backed depending on
 * whether a host is configured, and the manager hands that same instance out for every cache name.
 */
package com.lx.boot.cache;

import com.lx.annotation.Note;
import com.lx.constant.DefaultBaseConstant;
import com.lx.util.LX;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;

/**
 * 缓存配置
 */
@AutoConfiguration
@EnableCaching
@EnableConfigurationProperties(CaffeineRedisCacheProperties.class)
public class CaffeineRedisConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CaffeineRedisConfiguration.class);

    @Autowired
    private CaffeineRedisCacheProperties caffeineRedisCacheProperties;

    /**
     * 实例化cache
     *
     * @return cache
     */
    @Bean
    @Note("redis配置不存在时 创建本地缓存")
    public CaffeineCache caffeineRedisCache() {
        // With no host the cache stays in this process; with one, CaffeineRedisCache connects
        // during construction, so an unreachable server or one older than Redis 6 stops startup.
        // Both share the CaffeineCache type, so callers inject one bean either way.
        if (LX.isEmpty(caffeineRedisCacheProperties.getHost())) {
            return new CaffeineCache(caffeineRedisCacheProperties);
        }
        return new CaffeineRedisCache(caffeineRedisCacheProperties);
    }

    /**
     * 注册cache 管理器
     */
    @Bean
    @ConditionalOnProperty(name = DefaultBaseConstant.CAFFEINE_REDIS_ENABLE, havingValue = "true", matchIfMissing = true)
    @Note("缓存处理器")
    public CacheManager caffeineRedisCacheManager(@Autowired CaffeineCache cache) {
        // Registered unless the CAFFEINE_REDIS_ENABLE property holds a value other than true; a
        // missing property counts as true.
        return new CaffeineRedisCacheManager(cache);
    }

    /**
     * 方法上开启缓存
     */
    @Bean(name = "myKeyGenerator")
    @ConditionalOnBean(CacheManager.class)
    @Note("方法开启缓存")
    public KeyGenerator myKeyGenerator() {
        // Created only when a CacheManager bean is present.
        return new KeyGenerator() {
            @Override
            public Object generate(Object o, Method method, Object... params) {
                // Example: findUser of demo.UserService called with 5 gives
                // "demo.UserService.findUser[5]". The cache name is not part of the key.
                return o.getClass().getName() + "." + method.getName() + Arrays.toString(params);
            }
        };
    }

}
