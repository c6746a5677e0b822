package app.task;

/**
 * Runs tasks on a disk-IO thread or the main thread.
 */
public abstract class TaskExecutorBase extends androidx.arch.core.executor.TaskExecutor {
}
