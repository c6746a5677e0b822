/*
 * Fulfils TaskExecutorBase by forwarding each of its three calls to one androidx
 * DefaultTaskExecutor held in executor, so this class adds no threading of its own and behaves
 * exactly like the androidx default.
 */
package app.task;

import androidx.annotation.NonNull;

/**
 * The default executor: androidx's disk-IO thread pool and main-thread handler.
 */
public class DefaultTaskExecutor extends TaskExecutorBase {
    public final androidx.arch.core.executor.DefaultTaskExecutor executor = new androidx.arch.core.executor.DefaultTaskExecutor();

    @Override
    public void executeOnDiskIO(@NonNull Runnable runnable) {
        executor.executeOnDiskIO(runnable);
    }

    @Override
    public void postToMainThread(@NonNull Runnable runnable) {
        executor.postToMainThread(runnable);
    }

    @Override
    public boolean isMainThread() {
        return executor.isMainThread();
    }
}
