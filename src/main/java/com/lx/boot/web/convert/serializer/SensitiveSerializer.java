/*
 * Masks a String property when it is written to JSON by passing its value to LX.hide with a start,
 * an end and a replacement character. The range comes from the annotation's own attributes only
 * when sensitiveType is CUSTOM. Any other SensitiveType supplies its preset range and character,
 * and the annotation's start, end and reChar are then ignored.
 */
package com.lx.boot.web.convert.serializer;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.lx.annotation.Note;
import com.lx.boot.web.convert.DFunction;
import com.lx.util.LX;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 敏感字段处理(返回值设置)
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER}) // 适用字段、类型或参数
@Documented
@Serializer(function = SensitiveSerializer.SensitiveDFunction.class, value = SensitiveSerializer.class)
@Note("返回值脱敏处理器")
@JacksonAnnotationsInside
public @interface SensitiveSerializer {
    @Note("从第几位开始替换")
    int start() default 0;

    @Note("从第几位结束替换")
    int end() default 0;

    @Note("替换后的字符")
    char reChar() default '*';

    @Note("脱敏规则, 为 CUSTOM 取自定义参数")
    SensitiveType sensitiveType() default SensitiveType.CUSTOM;

    class SensitiveDFunction implements DFunction<SerializerPara, SensitiveSerializer, String> {

        @Override
        public String apply(SerializerPara serializerPara, SensitiveSerializer convert) {
            if (SensitiveType.CUSTOM == convert.sensitiveType()) {
                // The value is cast to String, so annotating a non-String property fails with
                // ClassCastException.
                return LX.hide((String) serializerPara.getValue(null), convert.start(), convert.end(), convert.reChar());
            } else {
                return LX.hide((String) serializerPara.getValue(null),
                        convert.sensitiveType().getStart(),
                        convert.sensitiveType().getEnd(),
                        convert.sensitiveType().getReChar());
            }
        }
    }

    enum SensitiveType {

        /**
         * CUSTOM's own 0, 0 is never read, because apply takes the CUSTOM numbers from the
         * annotation.
         */
        CUSTOM(0, 0),

        ID_CARD(3, 14),
        /**
         * Example: PHONE passes start 3, end 7 and '*' to LX.hide.
         */
        PHONE(3, 7),
        ADDRESS(3, 50),
        EMAIL(0, 5),
        BANK_CARD(3, 10);
        int start;
        int end;

        /**
         * Every constant above uses the two-argument constructor, so each preset's reChar is '*'.
         */
        char reChar = '*';

        SensitiveType(int start, int end) {
            this.start = start;
            this.end = end;
            this.reChar = '*';
        }

        SensitiveType(int start, int end, char reChar) {
            this.start = start;
            this.end = end;
            this.reChar = reChar;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public char getReChar() {
            return reChar;
        }
    }
}
