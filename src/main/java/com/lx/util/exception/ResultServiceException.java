/*
 * Business exception that carries a Result: the Result's message becomes the exception message,
 * and the whole Result stays available from getResult.
 */
package com.lx.util.exception;

import com.lx.annotation.Note;
import com.lx.entity.Result;

@Note("携带返回结果的业务异常")
public class ResultServiceException extends ServiceException {

    private final Result result;

    public ResultServiceException(Result result) {
        super(result.getMessage());
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
