/*
 * Reads Spring configuration per tenant: a key is looked up first as firmId.key, then as the bare
 * key. Whole configuration objects are filled by reflection from prefixed keys. Every public
 * reader caches its result in one shared ExpireCache under an MD5 of the firm id plus the key,
 * type or class name, so the tenant from OS.getFirmId() at call time selects the entry, and
 * refreshAll empties it. Bean filling walks the class and its superclasses, resolves each field's
 * key from @Properties and @PropertiesField, and writes only non-null values into non-final
 * fields. Both lookups need the Spring Environment from OS and return early when it is absent.
 */
package com.lx.boot.config;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.config.annotation.Properties;
import com.lx.boot.config.annotation.PropertiesField;
import com.lx.entity.ExpireCache;
import com.lx.util.LX;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Note("配置文件处理器, 实体需要使用@properties注解和注入到springboot容器中")
public class FirmPropertiesUtil {

	private final static Logger log = LoggerFactory.getLogger(FirmPropertiesUtil.class);
	private final static String PERIOD = ".";

	@Note("缓存系统配置,提高效率")
	private static ExpireCache<String, Object> expireCache = new ExpireCache<>();

	@Note("清理缓存全部配置")
	public static void refreshAll() {
		expireCache.clear();
	}

	@Note("对配置进行缓存")
	public static String getProperty(String key) {
		// Example: firm "A" and key "db.url" are cached under md5("A.db.url"), so each tenant
		// keeps its own entry for the same key.
		final String md5 = LX.md5(OS.getFirmId() + PERIOD + key);
		return (String) expireCache.get(md5, () -> getProperties(key, String.class));
	}

	@Note("对配置进行缓存")
	public static <T> T getProperty(String key, Class<T> tClass) {
		// The type is part of the cache key, so a String read of the same key is not returned here.
		final String md5 = LX.md5(OS.getFirmId() + PERIOD + key + tClass.getName());
		return (T) expireCache.get(md5, () -> getProperties(key, tClass));
	}

	@Note("传入一个实体类型,获取配置信息")
	public static <T> T getBeanProperty(Class<T> t) {
		return getBeanProperty(t, null);
	}

	@Note("传入一个实体类型,获取配置信息")
	public static <T> T getBeanProperty(Class<T> t, String prefix) {
		// A null prefix is joined as the text "null", so calls with and without an explicit prefix
		// are cached separately. A new instance is created only when the cache has no entry, and
		// failures to instantiate surface as a RuntimeException.
		final String md5 = LX.md5(OS.getFirmId() + PERIOD + t.getName() + prefix);
		return (T) expireCache.get(md5, () -> {
			try {
				return getProperties(t.newInstance(), prefix);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Note("更新配置类属性")
	public static <T> T getBeanProperty(T bean) {
		return getBeanProperty(bean, null);
	}

	@Note("更新配置类属性")
	public static <T> T getBeanProperty(T bean, String prefix) {
		// The cache key holds the class name, not the instance, so while an entry is cached a call
		// with another instance of the same class gets the cached object and the passed bean is
		// not filled.
		final String md5 = LX.md5(OS.getFirmId() + PERIOD + bean.getClass().getName() + prefix);
		return (T) expireCache.get(md5, () -> getProperties(bean, prefix));
	}

	@Note("获取配置文件中配置, 优先获取firmid.key 没有获取 key对应的配置信息")
	static <T> T getProperties(String key, Class<T> type) {
		if(OS.getEnvironment() == null) {
			log.error("请使用springboot启动后调用!");
			return null;
		}
		// The tenant override is tried first: with firm "A", "A.server.port" is read before
		// "server.port", and the Environment converts the text to the requested type.
		return LX.ifNull(OS.getEnvironment().getProperty(OS.getFirmId() + PERIOD + key, type), () -> OS.getEnvironment().getProperty(key, type));
	}

	@Note("更新配置类属性")
	static <T> T getProperties(T bean, String prefix) {
		if(OS.getEnvironment() == null) {
			log.error("请使用springboot启动后调用!");
			return bean;
		}
		Class<?> aClass = bean.getClass();
		// An explicit prefix overrides the class annotation; with neither, nothing is set and the
		// bean comes back unchanged.
		if(prefix == null) {
			Properties annotation = aClass.getAnnotation(Properties.class);
			if(annotation == null) {
				log.error("请传入前缀或在配置类上配置@Properties注解:{}", aClass.getName());
				return bean;
			}
			prefix = annotation.prefix();
		}
		// Normalizes the prefix so "app" and "app." both yield keys such as "app.port".
		if(!prefix.endsWith(PERIOD)) {
			prefix = prefix + PERIOD;
		}

		if(!isBeanClass(aClass)) {
			log.error("请传入初始化后的实体类!");
			return bean;
		}
		// Fields come subclass first, then each superclass in turn.
		for (Field field : getFields(aClass)) {
			PropertiesField fieldAnnotation = field.getAnnotation(PropertiesField.class);
			String key;
			String fieldName = field.getName();
			Class<?> type = field.getType();
			if(fieldAnnotation == null) {
				key = prefix + fieldName;
			}
			else {
				// value=false skips the field. A non-empty key is used whole, without the prefix.
				// Otherwise suffix must be non-empty and takes the place of the field name after
				// the prefix.
				if(fieldAnnotation.value()) {
					key = fieldAnnotation.key();
					if(LX.isEmpty(key)) {
						String suffix = fieldAnnotation.suffix();
						LX.exObj(suffix, aClass.getName() + "." + fieldName + "的自定义customKey或suffix信息不能为空!");
						key = prefix + suffix;
					}
				}
				else {
					continue;
				}
			}

			// Each field reuses the tenant-first lookup, converting to the field's declared type.
			Object val = getProperties(key, type);
			try {
				log.debug(aClass.getName() + " " + key + " " + val);
				// A missing value leaves the field's current content, so defaults written in the
				// class survive.
				if(val != null && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(bean, val);
				}
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}

		}

		return bean;
	}

	/**
	 * getDeclaredFields also returns private fields, which is why setAccessible is called before
	 * writing.
	 */
	static Field[] getFields(Class clazz) {
		List<Field> fieldList = new ArrayList<>(16);
		while(clazz != null) {
			Field[] fields = clazz.getDeclaredFields();
			fieldList.addAll(Arrays.asList(fields));
			clazz = clazz.getSuperclass();
		}
		return fieldList.toArray(new Field[0]);
	}

	private static boolean isBeanClass(Class<?> cls) {
		// Abstract classes, enums, interfaces and annotation types are rejected before any field
		// is written.
		return !Modifier.isAbstract(cls.getModifiers()) && !cls.isEnum() && !cls.isInterface() && !cls.isAnnotation();
	}

}
