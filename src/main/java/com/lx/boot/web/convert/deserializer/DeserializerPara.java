/*
 * Bundles the JSON parser and the target field type passed to deserializer functions. getValue
 * reads the current token as that type. getObject returns the parser's current value, which during
 * bean deserialization is the bean being built.
 */
package com.lx.boot.web.convert.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.lx.annotation.Note;

import java.io.IOException;

public class DeserializerPara {
    private JsonParser jsonParser;
    private Class filedType;


    @Note("通过反射get方法获取bean的其他字段值")
    public Object getValue() {
        try {
            // Reading consumes the token, so call this once per field; an IOException is wrapped
            // in an unchecked exception.
            return jsonParser.readValueAs(filedType);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Note("通过反射get方法获取bean的其他字段值")
    public <T> T getObject() {
        return (T) jsonParser.getCurrentValue();
    }

    public JsonParser getJsonParser() {
        return jsonParser;
    }

    public Class getFiledType() {
        return filedType;
    }

    public DeserializerPara(JsonParser jsonParser, Class filedType) {
        this.jsonParser = jsonParser;
        this.filedType = filedType;
    }
}
