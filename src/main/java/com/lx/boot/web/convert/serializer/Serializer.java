/*
 * Meta-annotation that binds SerializerHandler as the Jackson serializer and names the function
 * and annotation type it should use. Because it is itself @JacksonAnnotationsInside, annotations
 * that carry it, such as EncryptSerializer, pull in that binding.
 */
package com.lx.boot.web.convert.serializer;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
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
 * 出参转换
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER}) // 适用字段、类型或参数
@Documented
@JacksonAnnotationsInside
@JsonSerialize(using = SerializerHandler.class)
@Note("处理json序列化, 出参时转换")
public @interface Serializer {

    // SerializerHandler looks up this annotation type on the property and passes it to the
    // function; the default passes this @Serializer itself.
    @Note("根据函数获取返回值! 示例:")
    Class<? extends Annotation> value() default Serializer.class;

    // Instantiated through its public no-argument constructor.
    @Note("根据函数获取返回值! 示例:")
    Class<? extends DFunction<SerializerPara, ? extends Annotation, ? extends Object>> function();

    @Note("转换的实际参数")
    String mapper() default "";

    @Note("其他自定义参数")
    String[] other() default {};

}
