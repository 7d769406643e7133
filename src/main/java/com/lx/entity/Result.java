/*
 * Generic response envelope of status code, message and data. ok uses DefaultStatusCode.OK with
 * message 成功, and err uses DefaultStatusCode.ERROR or a given code. The two-argument constructor
 * leaves data null. Fields are set only by constructors, and OS.responseErrorResult writes
 * instances as JSON through LX.toJSONString.
 */
package com.lx.entity;

import com.lx.annotation.Note;
import com.lx.constant.DefaultStatusCode;

import java.io.Serializable;

@Note("接口返回结果")
public class Result<T> implements Serializable {

    @Note("状态码")
    private int code;

    @Note("提示信息")
    private String message;

    @Note("返回数据")
    private T data;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Result(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> Result<T> ok() {
        return new Result<>(DefaultStatusCode.OK, "成功");
    }

    public static <T> Result<T> ok(T data) {
        return new Result<>(DefaultStatusCode.OK, "成功", data);
    }

    public static <T> Result<T> err(String message) {
        return new Result<>(DefaultStatusCode.ERROR, message);
    }

    public static <T> Result<T> err(int code, String message) {
        return new Result<>(code, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
