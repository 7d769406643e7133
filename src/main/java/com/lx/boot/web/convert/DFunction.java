/*
 * Declares a two-argument function type; the deserializer functions take a DeserializerPara and an
 * annotation.
 */
package com.lx.boot.web.convert;

/**
 * 双参数
 */
@FunctionalInterface
public interface DFunction<T, U, R> {
    R apply(T t, U u);
}
