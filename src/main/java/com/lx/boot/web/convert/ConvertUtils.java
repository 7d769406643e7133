/*
 * At application startup, registers a serializer modifier on the shared ObjectMapper bean so that
 * properties whose serializer is a SerializerHandler also handle null values. Static helpers
 * round-trip an object, or parse JSON, through that same mapper. The mapper is fetched when the
 * class is initialised, so OS.getBean must be able to resolve it by then. Calls to convert made
 * before run has finished use the mapper without the null handling.
 */
package com.lx.boot.web.convert;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.web.convert.serializer.SerializerHandler;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.AutoConfiguration;

@AutoConfiguration
public class ConvertUtils implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ConvertUtils.class);
    private static ObjectMapper objectMapper = OS.getBean(ObjectMapper.class);

    @Override
    public void run(String... args) throws Exception {
        //自定义序列化处理器
        objectMapper.setSerializerFactory(objectMapper.getSerializerFactory().withSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
                for (BeanPropertyWriter writer : beanProperties) {
                    // Without assignNullSerializer, Jackson writes null values itself and never
                    // calls the handler, so the handler's null logic would be skipped.
                    if (writer.getSerializer() instanceof SerializerHandler serializer) {
                        // null值也交由该序列化处理器处理
                        writer.assignNullSerializer(serializer);
                    }
                }
                return beanProperties;
            }
        }));
    }

    @Note("转换对象信息")
    public static <T> T convert(T t) {
        // Serializes t and reads it back as its runtime class, so both annotated serializers and
        // deserializers take effect; a null t throws on getClass.
        return (T) objectMapper.convertValue(t, t.getClass());
    }

    @Note("转换对象信息")
    public static <T> T convert(String json, Class<T> tClass) {
        try {
            // The IOException from parsing is wrapped in an unchecked exception, so callers need
            // no throws clause.
            return objectMapper.readValue(json, tClass);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
