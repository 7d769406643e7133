/*
 * Holds what SerializerHandler knows about one value being written. It lets a function read either
 * that value or, when a field name is given, another field of the bean currently being written.
 */
package com.lx.boot.web.convert.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.lx.annotation.Note;
import com.lx.util.LX;

public class SerializerPara {
    private JsonGenerator gen;
    private Object value;
    private Class filedType;

    @Note("通过反射get方法获取bean的其他字段值")
    public Object getValue(String mapper) {
        if (LX.isNotEmpty(mapper)) {
            return LX.Reflection.getFieldValue(getObject(), mapper);
        }
        return value;
    }

    @Note("通过反射get方法获取bean的其他字段值")
    public <T> T getObject() {
        // getCurrentValue is the object Jackson is serializing at this point, which for a property
        // is the bean that owns it.
        return (T) gen.getCurrentValue();
    }

    public JsonGenerator getJsonParser() {
        return gen;
    }

    public Class getFiledType(String mapper) {
        if (LX.isNotEmpty(mapper)) {
            return LX.Reflection.getFieldType(gen.getCurrentValue(), mapper);
        }
        return filedType;
    }

    public SerializerPara(JsonGenerator gen, Object value, Class filedType) {
        this.gen = gen;
        this.value = value;
        this.filedType = filedType;
    }
}
