/*
 * Marks a field, type or parameter so that its JSON value is decoded with the chosen CoderType
 * during deserialization. Through the meta-annotation @Deserialize, DeserializeHandler finds this
 * annotation and runs DecoderDFunction. DecoderDFunction reads the raw value as the field's type
 * and then decodes it.
 */
package com.lx.boot.web.convert.deserializer;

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
 * 按指定编码类型解码String或byte[]字段
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER})
@Documented
@JacksonAnnotationsInside
@Deserialize(
        value = DecoderDeserialize.class,
        function = DecoderDeserialize.DecoderDFunction.class
)
public @interface DecoderDeserialize {

    @Note("指定解码类型")
    CoderType value();

    class DecoderDFunction implements DFunction<DeserializerPara, DecoderDeserialize, Object> {
        @Override
        public Object apply(DeserializerPara deserializerPara, DecoderDeserialize convert) {
            Object value = deserializerPara.getValue();
            // A null read value is returned unchanged, with no decoding.
            if (value == null) return null;
            Class filedType = deserializerPara.getFiledType();
            // String fields get decoded text back and byte[] fields get decoded bytes; any other
            // field type fails with an exception.
            if (String.class.isAssignableFrom(filedType)) {
                return convert.value().decodeToString((String) value);
            }
            if (byte[].class.isAssignableFrom(filedType)) {
                return convert.value().decode((byte[]) value);
            }
            throw new RuntimeException("请检查待解码/解密的参数类型是否为String 或 byte[]");
        }
    }
}
