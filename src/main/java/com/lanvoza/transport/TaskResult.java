package com.lanvoza.transport;

import com.lanvoza.transport.enums.TaskExecutionState;

/**
 * Outcome of a background task: DONE, or FAILED with the exception that stopped it.
 */
public class TaskResult<T> {
    public final TaskExecutionState state_;
    public final Exception exception_;

    /**
     * exception_ is null exactly when the state is DONE.
     */
    public TaskResult() {
        state_ = TaskExecutionState.DONE;
        exception_ = null;
    }

    /**
     * The state is FAILED whatever exception is passed.
     */
    public TaskResult(Exception exception) {
        state_ = TaskExecutionState.FAILED;
        exception_ = exception;
    }
}
