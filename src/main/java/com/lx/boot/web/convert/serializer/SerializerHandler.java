/*
 * Jackson serializer that hands each value to a DFunction chosen from the @Serializer
 * meta-annotation. createContextual must run first: it records the property's raw type, the
 * annotation to pass and an instance of the function. serialize then wraps the generator, value
 * and type in a SerializerPara and writes whatever the function returns.
 */
package com.lx.boot.web.convert.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.lx.boot.web.convert.DFunction;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Objects;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//  处理器类
public class SerializerHandler extends JsonSerializer<Object> implements ContextualSerializer {

    private static final Logger log = LoggerFactory.getLogger(SerializerHandler.class);
    private Class filedType;
    private Annotation annotation;
    private DFunction<SerializerPara, Annotation, ? extends Object> function;

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeObject(function.apply(new SerializerPara(gen, value, filedType), annotation));
    }

    @SneakyThrows
    @Override
    public JsonSerializer<?> createContextual(SerializerProvider serializerProvider, BeanProperty beanProperty) throws JsonMappingException {
        // Once configured, this instance is returned as is, so its fields stay fixed by the first
        // property it was contextualised for.
        if (this.filedType != null) {
            return this;
        }
        // 获取字段类型
        this.filedType = beanProperty.getType().getRawClass();

        // 获取注解
        Serializer serializer = beanProperty.getAnnotation(Serializer.class);
        if (Objects.nonNull(serializer)) {
            // Prefers the concrete annotation named by value(), for example EncryptSerializer, and
            // falls back to @Serializer when that type is absent.
            this.annotation = beanProperty.getAnnotation(serializer.value());
            if (this.annotation == null) {
                this.annotation = serializer;
            }
            //实例化，并且赋值
            this.function = (DFunction) serializer.function().getConstructor().newInstance();
            return this;
        }
        // Without @Serializer, the property gets Jackson's normal serializer for its type.
        return serializerProvider.findValueSerializer(beanProperty.getType(), beanProperty);
    }

}
