/*
 * Plays two roles. The static validate runs Bean Validation on any object and throws one exception
 * whose message joins all the violation messages. As the ConstraintValidator for @Check,
 * initialize remembers the function class, and isValid wraps the value in a fresh Validate, builds
 * a new function instance and applies it. The function reads the object through getObject or
 * objIsNotNull and may set a message. isValid then copies that message into the violation.
 */
package com.lx.boot.web.valid;

import com.lx.annotation.Note;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

@Note("参数校验: 静态方法校验对象, 实例为@Check校验函数的入参")
public class Validate implements ConstraintValidator<Check, Object> {

    /**
     * Built once and shared; Bean Validation validators are thread-safe.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private Object object;
    private String message;
    private Class<? extends Function<Validate, Boolean>> function;

    /**
     * Needed so the validation provider can instantiate this class as a ConstraintValidator.
     */
    public Validate() {
    }

    public Validate(Object object) {
        this.object = object;
    }

    @Note("校验对象, 不通过时抛出包含提示信息的异常")
    public static void validate(Object obj) {
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(obj);
        if (!violations.isEmpty()) {
            // Violations come from a Set, so the joined order, e.g. "a, b" for messages a and b,
            // is not fixed.
            String msg = violations.stream().map(ConstraintViolation::getMessage).collect(Collectors.joining(", "));
            throw new ConstraintViolationException(msg, violations);
        }
    }

    @Override
    public void initialize(Check check) {
        this.function = check.function();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // A new wrapper per call keeps one check's message from leaking into the next.
        Validate validate = new Validate(value);
        boolean valid;
        try {
            // Boolean.TRUE.equals treats a null result as invalid.
            valid = Boolean.TRUE.equals(function.getConstructor().newInstance().apply(validate));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Without a message the default violation, carrying the annotation's message, is kept.
        if (!valid && validate.message != null) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(validate.message).addConstraintViolation();
        }
        return valid;
    }

    @Note("待校验的对象")
    public Object getObject() {
        return object;
    }

    @Note("待校验的对象是否不为空")
    public boolean objIsNotNull() {
        return object != null;
    }

    @Note("校验失败时的提示信息")
    public void setMessage(String message) {
        this.message = message;
    }
}
