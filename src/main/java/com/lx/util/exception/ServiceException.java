/*
 * Unchecked business exception that holds only a message string.
 */
package com.lx.util.exception;

import com.lx.annotation.Note;

@Note("业务异常")
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
