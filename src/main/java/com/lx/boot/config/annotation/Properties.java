/*
 * Class-level marker read when no prefix is passed to the filling methods; a trailing period is
 * added to prefix if missing, and it is joined with each unannotated field name.
 */
package com.lx.boot.config.annotation;

import com.lx.annotation.Note;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Note("放到配置类上 @Properties(prefix = \"xxxx.\") key默认为prefix+字段名")
public @interface Properties {

	@Note("前缀,字段上没有配置@PropertiesField时, 使用prefix+字段名获取配置文件内容")
	String prefix();
}
