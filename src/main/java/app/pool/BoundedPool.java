package app.pool;

import androidx.core.util.Pools;

/**
 * Simple, bounded object pool.
 *
 * @param <T> The pooled object type.
 */
public class BoundedPool<T> implements Pools.Pool<T> {
    /**
     * The pool.
     */
    public final Object[] items;

    /**
     * The current size.
     */
    public int size;

    /**
     * Create a bounded pool
     *
     * @param maxSize number of elements in the pool.
     */
    public BoundedPool(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        items = new Object[maxSize];
    }

    /**
     * Check if item is in the pool.
     *
     * @param element the element to find.
     * @return true if the element is in the pool.
     */
    public final boolean containsItem(T element) {
        for (int i = 0; i < size; i++) {
            if (items[i] == element) return true;
        }
        return false;
    }

    /**
     * Take an object out of the pool.
     *
     * @return the object, or null if the pool is empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T acquire() {
        if (size > 0) {
            final int last = size - 1;

            final Object instance = items[last];
            items[last] = null;

            size--;

            return (T) instance;
        }

        return null;
    }

    /**
     * Release the object for later use.
     *
     * @param instance the object to put back into the pool.
     * @return true if the object was stored, false if the pool is full.
     */
    @Override
    public boolean release(T instance) {
        if (containsItem(instance)) {
            throw new IllegalStateException("Already in the pool!");
        }

        if (size < items.length) {
            items[size] = instance;
            size++;

            return true;
        }

        return false;
    }
}
