/*
 * Encodes a property's output during JSON writing: the @Serializer meta-annotation makes
 * SerializerHandler call EecoderDFunction with this annotation, and the function returns the
 * replacement value. The declared type decides the output form (String gives encodeToString,
 * byte[] gives encode), while the runtime type of the value picks the overload.
 */
package com.lx.boot.web.convert.serializer;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.lx.annotation.Note;
import com.lx.boot.web.convert.DFunction;
import com.lx.util.secure.algorithm.coder.CoderType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 返回值指定解码 处理器
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER}) // 适用字段、类型或参数
@Documented
@JacksonAnnotationsInside
@Serializer(function = EecoderSerializer.EecoderDFunction.class, value = EecoderSerializer.class)
public @interface EecoderSerializer {

    @Note("指定解码类型")
    CoderType value();

    // When set, the value and declared type are read from this named field of the bean being
    // written instead of from the annotated property.
    @Note("指定其他字段进行解码")
    String mapper() default "";

    class EecoderDFunction implements DFunction<SerializerPara, EecoderSerializer, Object> {
        @Override
        public Object apply(SerializerPara serializerPara, EecoderSerializer convert) {
            Object value = serializerPara.getValue(convert.mapper());
            Class filedType = serializerPara.getFiledType(convert.mapper());
            // Example: a String field holding byte[] data returns the text from
            // encodeToString(bytes); any other declared type, or a null value, falls through to
            // the exception below.
            if (String.class.isAssignableFrom(filedType)) {
                if (value instanceof byte[] bytes) {
                    return convert.value().encodeToString(bytes);
                } else if (value instanceof String data) {
                    return convert.value().encodeToString(data);
                }
            } else if (byte[].class.isAssignableFrom(filedType)) {
                if (value instanceof byte[] bytes) {
                    return convert.value().encode(bytes);
                } else if (value instanceof String data) {
                    return convert.value().encode(data);
                }
            }
            throw new RuntimeException("请检查待解码/解密的参数类型是否为String 或 byte[]");

        }
    }
}
