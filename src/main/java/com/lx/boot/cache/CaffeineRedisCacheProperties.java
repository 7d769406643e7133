/*
 * Binds the server.cache settings for the Redis connection, the Caffeine store sizes and timeouts,
 * and the reconnect interval; fields left unset keep the defaults shown.
 */
package com.lx.boot.cache;

import com.lx.annotation.Note;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix="server.cache")
public class CaffeineRedisCacheProperties {

    @Note("redis数据库序号")
    private int database = 0;
    @Note("redis地址")
    private String host;
    @Note("redis用户名")
    private String username;
    @Note("redis密码")
    private String password;
    @Note("redis端口")
    private int port = 6379;
    @Note("caffeine的key缓存时长")
    private long caffeineTimeout = 30;
    @Note("caffeine的初始化缓存数量")
    private int caffeineInitialCapacity = 100;
    @Note("caffeine的最大缓存数量")
    private int caffeineMaximumSize = 1000;
    @Note("默认redis的key缓存时长")
    private long redisTimeout = 5 * 60;
    @Note("心跳检查时长(毫秒)默认不开启,小于等于0时不进行检查, 小于1000时取1000")
    private long heartbeatCheckTime;

    /**
     * Examples: 0 or -5 gives 0 and turns the check off, 500 gives 1000, and 3000 stays 3000.
     */
    @Note("小于等于0时不进行检查, 小于1000时取1000")
    public long getRealHeartbeatCheckTime() {
        if (heartbeatCheckTime <= 0) return 0;
        return heartbeatCheckTime < 1000 ? 1000 : heartbeatCheckTime;
    }

}
