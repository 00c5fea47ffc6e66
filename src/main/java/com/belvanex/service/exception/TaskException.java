/*
 * A checked exception that records the TaskTag of the task it came from, alongside its message.
 * The errors map is created empty in the constructor.
 */
package com.belvanex.service.exception;

import com.belvanex.service.task.TaskTag;

import java.util.HashMap;

public class TaskException extends Exception {
    private TaskTag taskTag;
    
    private HashMap<Integer, String> errors;

    public TaskException(TaskTag taskTag, String message) {
        super(message);
        errors = new HashMap<Integer, String>();
        this.taskTag = taskTag;
    }
    
    /**
     * The tag passed to the constructor, which may be null.
     */
    public TaskTag getTaskTag() {
        return this.taskTag;
    }

}
