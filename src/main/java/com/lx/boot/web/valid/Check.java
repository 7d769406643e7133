/*
 * Class-level constraint checked by Validate. function names a Function class that is instantiated
 * for each check and receives a Validate wrapping the object. Returning false fails the check. If
 * the function also called setMessage, that text replaces the default message.
 */
package com.lx.boot.web.valid;

import com.lx.annotation.Note;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Function;

@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = Validate.class)
@Note("类级别校验, 由function判断对象是否合法, 返回false时使用function设置的提示信息")
public @interface Check {

    String message() default "参数校验失败";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Note("校验函数")
    Class<? extends Function<Validate, Boolean>> function();
}
