/*
 * Process-wide singleton that forwards disk-IO work, main-thread posting and main-thread checks to
 * a replaceable delegate, which starts as a DefaultTaskExecutor. The two static Executor adapters
 * look up the singleton on each execute call, so they route through whatever delegate is current
 * at that moment.
 */
package app.task;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public class TaskExecutor extends TaskExecutorBase {

    public volatile static TaskExecutor mTaskHandler = null;
    public TaskExecutorBase mDefault = new DefaultTaskExecutor();
    public TaskExecutorBase mTaskExecutorBase = mDefault;

    public TaskExecutor() {
    }

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and because the
     * field is volatile, a thread that sees a non-null instance also sees it fully constructed.
     */
    public static TaskExecutor getInstance() {
        if (null != mTaskHandler) {
            return mTaskHandler;
        }

        synchronized (TaskExecutor.class) {
            if (mTaskHandler == null) {
                mTaskHandler = new TaskExecutor();
            }
        }
        return mTaskHandler;
    }

    @Override
    public void executeOnDiskIO(@NonNull Runnable runnable) {
        mTaskExecutorBase.executeOnDiskIO(runnable);
    }

    @Override
    public boolean isMainThread() {
        return mTaskExecutorBase.isMainThread();
    }

    @Override
    public void postToMainThread(@NonNull Runnable runnable) {
        mTaskExecutorBase.postToMainThread(runnable);
    }

    private static final Executor DISK_IO_EXECUTOR = new Executor() {
        @Override
        public void execute(@NonNull Runnable runnable) {
            TaskExecutor.getInstance().executeOnDiskIO(runnable);
        }
    };

    private static final Executor MAIN_THREAD_EXECUTOR = new Executor() {
        @Override
        public void execute(@NonNull Runnable runnable) {
            TaskExecutor.getInstance().postToMainThread(runnable);
        }
    };
}
