/*
 * Lettuce codec that reads and writes keys as UTF-8 strings. A String value is written as UTF-8
 * text, and any other value is Java-serialized. On read, bytes that start with the Java
 * serialization stream header are deserialized, and anything else comes back as a String. Numbers
 * passed as strings to scripts therefore round-trip as strings.
 */
package com.lx.boot.cache.codec;

import com.lx.annotation.Note;

import io.lettuce.core.codec.RedisCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * key使用UTF-8; 字符串值按UTF-8写入(限流脚本的数字参数以字符串传入), 其他值使用java序列化
 */
@Note("redis对象编解码器")
public class SerializedObjectCodec implements RedisCodec<String, Object> {

    @Note("java序列化数据的魔数")
    private static final byte[] STREAM_MAGIC = {(byte) 0xAC, (byte) 0xED};

    @Override
    public String decodeKey(ByteBuffer bytes) {
        return StandardCharsets.UTF_8.decode(bytes).toString();
    }

    @Override
    public Object decodeValue(ByteBuffer bytes) {
        // Copies the remaining bytes, which advances the buffer's position to its end.
        byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        // Two bytes are needed to test the header, so empty and one-byte values always decode as
        // strings; UTF-8 text never starts with 0xAC because that is a continuation byte, so a
        // stored String cannot be mistaken for serialized data.
        if (array.length > 1 && array[0] == STREAM_MAGIC[0] && array[1] == STREAM_MAGIC[1]) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(array))) {
                return in.readObject();
            } catch (Exception e) {
                // RedisCodec methods declare no checked exceptions, so failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        return new String(array, StandardCharsets.UTF_8);
    }

    @Override
    public ByteBuffer encodeKey(String key) {
        return StandardCharsets.UTF_8.encode(key);
    }

    @Override
    public ByteBuffer encodeValue(Object value) {
        if (value instanceof String s) {
            return StandardCharsets.UTF_8.encode(s);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The value must be Serializable, or the resulting NotSerializableException surfaces
            // wrapped in a RuntimeException.
            out.writeObject(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }
}
