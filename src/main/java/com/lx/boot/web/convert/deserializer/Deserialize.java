/*
 * Meta-annotation that sends a field's JSON deserialization to DeserializeHandler. value() names
 * the annotation whose attributes are handed to the function. function() names the DFunction class
 * that the handler instantiates to produce the field value.
 */
package com.lx.boot.web.convert.deserializer;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lx.annotation.Note;
import com.lx.boot.web.convert.DFunction;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 对象转换
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER})
@Documented
@JacksonAnnotationsInside
@JsonDeserialize(using = DeserializeHandler.class)
@Note("处理json反序列化, 入参时转换")
public @interface Deserialize {
    // Defaults to Deserialize itself; DeserializeHandler also falls back to the @Deserialize
    // instance when the named annotation is absent from the property.
    @Note("根据函数获取返回值! 示例:")
    Class<? extends Annotation> value() default Deserialize.class;

    @Note("根据函数获取返回值! 示例:")
    Class<? extends DFunction<DeserializerPara, ? extends Annotation, Object>> function();

    String[] other() default {};
}
