/*
 * Jackson deserializer that is bound to one property at a time. createContextual captures the
 * field's raw type, the annotation named by @Deserialize and a new instance of its function class.
 * deserialize then calls that function with a DeserializerPara, which wraps the parser and the
 * type, together with the captured annotation. Properties without @Deserialize are handed back to
 * Jackson's normal deserializer lookup.
 */
package com.lx.boot.web.convert.deserializer;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.lx.boot.web.convert.DFunction;
import lombok.SneakyThrows;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeserializeHandler extends JsonDeserializer<Object> implements ContextualDeserializer {

    private static final Logger log = LoggerFactory.getLogger(DeserializeHandler.class);
    private Annotation annotation;
    private Class filedType;
    private DFunction<DeserializerPara, Annotation, ? extends Object> function;

    /**
     * 参数反序列化
     */
    @Override
    public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JacksonException {
        return function.apply(new DeserializerPara(jsonParser, filedType), annotation);
    }

    /**
     * 获取当前字段的注解信息
     */
    @SneakyThrows
    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext deserializationContext, BeanProperty property) throws JsonMappingException {
        // Once filedType is set, this instance is already bound and is returned as is. State is
        // stored in this instance rather than in a new one, so the first property to contextualise
        // it fixes its type, annotation and function.
        if (filedType != null) {
            return this;
        }
        filedType = property.getType().getRawClass();
        Deserialize deserialize = property.getAnnotation(Deserialize.class);
        if (Objects.nonNull(deserialize)) {
            annotation = property.getAnnotation(deserialize.value());
            if (annotation == null) {
                annotation = deserialize;
            }
            // The function class needs a public no-arg constructor; a reflective failure is
            // rethrown as-is through SneakyThrows.
            function = (DFunction<DeserializerPara, Annotation, ? extends Object>) deserialize.function().getConstructor().newInstance();
            return this;
        }
        return deserializationContext.findContextualValueDeserializer(property.getType(), property);
    }
}
