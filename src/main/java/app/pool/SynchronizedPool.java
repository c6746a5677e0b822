package app.pool;

/**
 * Simple, bounded object pool with additional synchronization.
 *
 * @param <T> The pooled object type.
 */
public class SynchronizedPool<T> extends BoundedPool<T> {
    public final Object lock = new Object();

    /**
     * Create a synchronized bounded pool.
     *
     * @param maxSize Number of elements in the pool.
     */
    public SynchronizedPool(int maxSize) {
        super(maxSize);
    }

    /**
     * Take an object out of the pool.
     *
     * @return the object, or null if the pool is empty.
     */
    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }

    /**
     * Release the object for later use.
     *
     * @param instance the object to put back into the pool.
     */
    @Override
    public boolean release(T instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }
}
