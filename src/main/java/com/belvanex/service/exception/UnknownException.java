/*
 * A TaskException subtype that adds no state and passes its task tag and message straight up.
 */
package com.belvanex.service.exception;

import com.belvanex.service.task.TaskTag;

public class UnknownException extends TaskException {
    public UnknownException(TaskTag taskTag, String message) {
        super(taskTag, message);
    }
}
