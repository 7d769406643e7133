/*
 * Static helpers used across the code. They cover emptiness and null defaults, business exceptions
 * built from DefaultResult.SERVICE_ERR, MD5 and UUID strings, and JSON through one shared Jackson
 * mapper. There are also sorted signing strings, masking, current-time formatting, sleeping,
 * stream reading and superclass-aware field reflection. isEmpty is the base of isNotEmpty,
 * ifEmpty, exObj and createLinkString's filtering, so changing it changes all of them.
 */
package com.lx.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.annotation.Note;
import com.lx.constant.DefaultResult;
import com.lx.entity.Var;
import com.lx.util.exception.ResultServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@Note("常用工具类")
public class LX {

    /**
     * One configured mapper is shared because ObjectMapper is thread-safe once set up; unknown
     * JSON properties are skipped instead of failing.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private LX() {
    }

    @Note("判断对象是否为空: null, 空字符串, 空集合, 空Map, 空数组")
    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        // Whitespace such as " " has length 1, so it is not empty.
        if (obj instanceof CharSequence cs) return cs.length() == 0;
        if (obj instanceof Collection<?> c) return c.isEmpty();
        if (obj instanceof Map<?, ?> m) return m.isEmpty();
        if (obj.getClass().isArray()) return Array.getLength(obj) == 0;
        // Any other type, including numbers and zero, counts as non-empty.
        return false;
    }

    @Note("判断对象是否不为空")
    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    @Note("为null时返回默认值")
    public static <T> T ifNull(T t, T defaultValue) {
        return t == null ? defaultValue : t;
    }

    @Note("为null时执行supplier获取默认值")
    public static <T> T ifNull(T t, Supplier<T> supplier) {
        // The supplier runs only when t is null, so costly defaults are not built otherwise.
        return t == null ? supplier.get() : t;
    }

    @Note("为空字符串时返回默认值")
    public static String ifEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    @Note("抛出业务异常")
    public static void exMsg(String msg) {
        throw new ResultServiceException(DefaultResult.SERVICE_ERR.setMessage(msg));
    }

    @Note("条件为true时抛出业务异常")
    public static void exMsg(boolean flag, String msg) {
        if (flag) exMsg(msg);
    }

    @Note("对象为空时抛出业务异常")
    public static void exObj(Object obj, String msg) {
        // Empty strings, collections, maps and arrays also trigger the exception, not just null.
        exMsg(isEmpty(obj), msg);
    }

    @Note("md5摘要, 32位小写")
    public static String md5(String s) {
        try {
            // The 16-byte digest becomes 32 lowercase hex chars, since HexFormat.of() uses
            // lowercase.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Note("32位uuid")
    public static String uuid32() {
        // The 36-char UUID text minus its 4 hyphens leaves 32 hex chars.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Note("对象转json字符串")
    public static String toJSONString(Object obj) {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Note("转为指定类型, 字符串按json解析")
    public static <T> T toObj(Class<T> t, Object obj) {
        if (obj == null) return null;
        try {
            // A String is always parsed as JSON text, so toObj(Integer.class, "5") gives 5. Other
            // objects go through Jackson's convertValue.
            if (obj instanceof String s) {
                return OBJECT_MAPPER.readValue(s, t);
            }
            return OBJECT_MAPPER.convertValue(obj, t);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Note("json字符串转为Var")
    public static Var toMap(String json) {
        return toObj(Var.class, json);
    }

    @Note("按key排序拼接 k=v&k=v, 不含sign和空值")
    public static String createLinkString(Map<String, ?> map) {
        // TreeMap sorts keys and drops the sign key and empty values, e.g. {b=2, a=1, sign=x,
        // c=""} gives a=1&b=2; a null key fails in TreeMap.
        return new TreeMap<>(map).entrySet().stream()
                .filter(e -> !"sign".equals(e.getKey()) && isNotEmpty(e.getValue()))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    @Note("将字符串[start, end)位置替换为指定字符")
    public static String hide(String s, int start, int end, char c) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s);
        // Bounds are clamped to the string, e.g. hide("abcdefgh", 2, 5, '*') gives ab***fgh, and
        // start >= end changes nothing.
        for (int i = Math.max(start, 0); i < Math.min(end, s.length()); i++) {
            sb.setCharAt(i, c);
        }
        return sb.toString();
    }

    @Note("获取当前时间的格式化字符串")
    public static String getDate(String pattern) {
        // A new SimpleDateFormat per call because it is not thread-safe; the JVM default time zone
        // applies.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Note("获取当前时间 yyyy-MM-dd HH:mm:ss")
    public static String getTime() {
        return getDate("yyyy-MM-dd HH:mm:ss");
    }

    @Note("线程休眠")
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sleep may end early.
            Thread.currentThread().interrupt();
        }
    }

    @Note("读取输入流全部内容")
    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        // A null stream gives null, not an empty array.
        return in == null ? null : in.readAllBytes();
    }

    @Note("集合长度, null为0")
    public static int getLenght(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    @Note("反射工具")
    public static class Reflection {

        @Note("获取字段值, 包含父类字段")
        public static Object getFieldValue(Object bean, String name) {
            try {
                // A null bean fails here with a NullPointerException before any lookup.
                Field field = getField(bean.getClass(), name);
                field.setAccessible(true);
                return field.get(bean);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        @Note("获取字段类型, 包含父类字段")
        public static Class<?> getFieldType(Object bean, String name) {
            return getField(bean.getClass(), name).getType();
        }

        private static Field getField(Class<?> clazz, String name) {
            // Walks from the bean's class up the superclass chain, and getDeclaredField also finds
            // private fields; the nearest class wins when a name is shadowed.
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {
                    // 继续查找父类
                }
            }
            // Reached only after Object has been checked, so a missing name always ends in this
            // exception.
            throw new RuntimeException("字段不存在:" + clazz.getName() + "." + name);
        }
    }
}
