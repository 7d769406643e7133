/*
 * Encrypts a property's value as it is written to JSON, configured entirely by annotation
 * attributes. SerializerHandler finds the @Serializer meta-annotation, builds EncryptDFunction and
 * passes it this annotation. apply picks encrypt or encryptToString by the property's declared
 * type. getSecureAlgorithm builds the algorithm either from a custom factory class or from the
 * key, which may be read from configuration and decoded. The algorithm is rebuilt on every call,
 * so the configuration is read each time a value is written.
 */
package com.lx.boot.web.convert.serializer;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.web.convert.DFunction;
import com.lx.util.LX;
import com.lx.util.secure.algorithm.SecureAlgorithm;
import com.lx.util.secure.algorithm.SecureType;
import com.lx.util.secure.algorithm.coder.CoderType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER}) // 适用字段、类型或参数
@Documented
@JacksonAnnotationsInside
@Serializer(function = EncryptSerializer.EncryptDFunction.class, value = EncryptSerializer.class)
public @interface EncryptSerializer {
    Logger log = LoggerFactory.getLogger(EncryptSerializer.class);

    @Note("指定解码类型")
    SecureType value();


    @Note("当指定secureAlgorithm()时,优先执行该方法获取,并传入此参数. 否则判断readConfig()是否通过配置文件的key来获取密钥")
    String key();

    @Note("指定key是直接配置在注解上还是读取配置文件")
    boolean readConfig() default true;


    @Note("对key进行解码")
    CoderType keyCoder() default CoderType.NONE;

    @Note("对String data进行解码")
    CoderType dataCoder() default CoderType.NONE;

    @Note("加密完成后的编码格式")
    CoderType coderType() default CoderType.NONE;

    // Only the first class is used. It must have an accessible no-argument constructor, and it
    // receives key() as written, skipping the configuration lookup and keyCoder.
    @Note("自定义解密类,优先使用这个配置,参数为key()")
    Class<? extends Function<String, SecureAlgorithm>>[] secureAlgorithm() default {};

    class EncryptDFunction implements DFunction<SerializerPara, EncryptSerializer, Object> {

        @Override
        public Object apply(SerializerPara serializerPara, EncryptSerializer convert) {
            Object value = serializerPara.getValue(null);
            // Null returns before any key lookup, so a null property is written as JSON null.
            if (value == null) {
                return null;
            }
            try {
                Class filedType = serializerPara.getFiledType(null);
                if (String.class.isAssignableFrom(filedType)) {
                    if (value instanceof byte[] bytes) {
                        return getSecureAlgorithm(convert).encryptToString(bytes);
                    } else if (value instanceof String data) {
                        return getSecureAlgorithm(convert).encryptToString(data);
                    }
                } else if (byte[].class.isAssignableFrom(filedType)) {
                    if (value instanceof byte[] bytes) {
                        return getSecureAlgorithm(convert).encrypt(bytes);
                    } else if (value instanceof String data) {
                        // A String going into a byte[] field is first decoded with dataCoder, so
                        // NONE is rejected; this exception is caught below, logged and wrapped
                        // again.
                        if (CoderType.NONE == convert.dataCoder()) {
                            throw new RuntimeException("当加密参数data为String时需要指定编码格式:dataCoder()");
                        }
                        return getSecureAlgorithm(convert).encrypt(
                                convert.dataCoder().decode(data));
                    }
                }
            } catch (Exception e) {
                log.error("解密失败!请检查参数.", e);
                throw new RuntimeException(e);
            }
            // Reached when the declared type is neither String nor byte[], or when the value is of
            // some other type.
            throw new RuntimeException("请检查待解码/解密的参数类型是否为String 或 byte[]");
        }


        SecureAlgorithm getSecureAlgorithm(EncryptSerializer convert) {
            if (convert.secureAlgorithm().length > 0) {
                try {
                    return convert.secureAlgorithm()[0].newInstance().apply(convert.key());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            LX.exObj(convert.key(), "请在注解上配置key");
            String keyStr;
            // With readConfig true, key() is a property name resolved through OS.getProperty;
            // otherwise it is the key text itself.
            if (convert.readConfig()) {
                keyStr = OS.getProperty(convert.key());
                LX.exObj(keyStr, "请检查配置文件中是否配置"+convert.key());
            } else {
                keyStr = convert.key();
            }
            SecureAlgorithm secureAlgorithm;
            // A coded key is decoded to bytes and the byte overload of getSecureAlgorithm is used;
            // NONE passes the string unchanged.
            if (convert.keyCoder() == CoderType.NONE) {
                secureAlgorithm = convert.value().getSecureAlgorithm(keyStr);
            } else {
                byte[] decode = convert.keyCoder().decode(keyStr);
                secureAlgorithm = convert.value().getSecureAlgorithm(decode);
            }
            // coderType only overrides the algorithm's output encoding when it is set; NONE leaves
            // the algorithm as getSecureAlgorithm returned it.
            if (convert.coderType() != CoderType.NONE) {
                secureAlgorithm.coderType(convert.coderType());
            }
            return secureAlgorithm;
        }
    }

}
