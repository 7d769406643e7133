/*
 * Static facade over one cache bean, fetched by the name "caffeineRedisCache" when the class is
 * first initialised, so every method shares it and simply delegates to it. The call-frequency
 * method turns a "count/period" string into a call limit and a window in seconds, then hands both
 * to the same rate-limit check. The private constructor keeps the class from being instantiated.
 */
package com.lx.boot.cache.util;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.cache.CaffeineCache;
import com.lx.util.LX;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.Cache;

public class CacheUtils {
    private static final CaffeineCache cache = OS.getBean("caffeineRedisCache", CaffeineCache.class);

    @Note("获取缓存中的数据,数据为空时执行Callable获取,并指定redis超时时间")
    public static <T> T get(String key, Callable<T> valueLoader, long timeout, TimeUnit timeUnit) {
        return cache.get(key, valueLoader, timeout, timeUnit);
    }

    @Note("获取缓存中的数据,数据为空时执行Callable获取")
    public static <T> T get(String key, Callable<T> valueLoader) {
        return cache.get(key, valueLoader);
    }

    @Note("获取缓存中的数据")
    public static <T> T get(String key) {
        Cache.ValueWrapper wrapper = cache.get(key);
        // The cast to T is unchecked here, so a caller expecting the wrong type gets a
        // ClassCastException at its own assignment; a missing entry and a stored null both come
        // back as null.
        return wrapper != null ? (T) wrapper.get() : null;
    }

    @Note("存入redis,并指定redis超时时间")
    public static void put(String key, Object value, long timeout, TimeUnit timeUnit) {
        cache.put(key, value, timeout, timeUnit);
    }

    @Note("存入redis")
    public static void put(String key, Object value) {
        cache.put(key, value);
    }

    @Note("删除缓存中的数据")
    public static void evict(String key) {
        cache.evict(key);
    }

    @Note("时长内累计调用次数是否超出")
    public static boolean allowAccessTo(String key, long limit, long time) {
        // The window length is always read as seconds in this overload.
        return cache.allowAccessTo(key, limit, time, TimeUnit.SECONDS);
    }

    @Note("时长内累计调用次数是否超出")
    public static boolean allowAccessTo(String key, long limit, long time, TimeUnit timeUnit) {
        return cache.allowAccessTo(key, limit, time, timeUnit);
    }

    @Note("单位时间内指定key调用次数; key:限制标识, callFrequency:次数/时间 [1-9]\\d{0,5}/([M,d]|([1-9]\\d{0,3}[H,m,s]))")
    public static boolean allowAccessByCallFrequency(String key, String callFrequency) {
        // The count must be 1 to 999999 with no leading zero, and the period is either M or d
        // alone, or 1 to 9999 followed by H, m or s; on a mismatch LX.exMsg is called with the
        // expected pattern.
        if (!callFrequency.matches("[1-9]\\d{0,5}/([M,d]|([1-9]\\d{0,3}[H,m,s]))"))
            LX.exMsg("接口限制次数配置有误!=> [1-9]\\d{0,5}/([M,d]|([1-9]\\d{0,3}[H,m,s]))");
        String[] arr = callFrequency.split("/");
        long limit = Long.parseLong(arr[0]);
        // The unit is the last character, e.g. "100/5m" gives arr ["100","5m"], limit 100, case
        // 'm', "5" after stripping the unit, and a 300-second window.
        switch (callFrequency.charAt(callFrequency.length() - 1)) {
            case 'M':
                // Prefixing the current year-month gives each calendar month its own counter, and
                // 31 days (2678400 seconds) outlasts the longest month.
                return allowAccessTo(LX.getDate("yyyy-MM") + ":" + key, limit, TimeUnit.DAYS.toSeconds(31));
            case 'd':
                // The date prefix resets the count at each calendar day, and the window is 86400
                // seconds.
                return allowAccessTo(LX.getDate("yyyy-MM-dd") + ":" + key, limit, TimeUnit.DAYS.toSeconds(1));
            case 'H':
                return allowAccessTo(key, limit, TimeUnit.HOURS.toSeconds(Integer.parseInt(arr[1].substring(0, arr[1].length() - 1))));
            case 'm':
                return allowAccessTo(key, limit, TimeUnit.MINUTES.toSeconds(Integer.parseInt(arr[1].substring(0, arr[1].length() - 1))));
            case 's':
                return allowAccessTo(key, limit, Long.parseLong(arr[1].substring(0, arr[1].length() - 1)));
        }
        // Reached only when the last character is none of the five units.
        return false;
    }

    private CacheUtils() {
    }
}
