package app.pool;

import androidx.core.util.Pools;

/**
 * An object pool: acquire takes an object out, release puts it back.
 */
public interface Pool<T> extends Pools.Pool<T> {
}
