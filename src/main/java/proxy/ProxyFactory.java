/*
 * Returns a callback object for one of two print callback types, with every callback method
 * forwarded to a caller-supplied InvocationHandler the way a java.lang.reflect.Proxy would forward
 * it. Callers chain forInterface, handler and build. build picks the anonymous subclass by an
 * exact class match. Each override passes its own name and parameter types to call, which finds
 * the matching Method and hands the handler that Method with the arguments.
 */
package proxy;

import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;

/**
 * Builds the print callbacks whose every call goes to an InvocationHandler. They are abstract
 * classes, which java.lang.reflect.Proxy cannot make, so each gets a subclass here that hands its
 * methods on by name.
 */
public class ProxyFactory {

    public static Builder forInterface(Class<?> type) {
        return new Builder(type);
    }

    public static class Builder {
        private final Class<?> mType;
        private InvocationHandler mHandler;

        private Builder(Class<?> type) {
            mType = type;
        }

        public Builder handler(InvocationHandler handler) {
            mHandler = handler;
            return this;
        }

        public Object build() throws IOException {
            // The handler is read once into a final local, so callbacks already built keep it even
            // if handler() is called again on this Builder.
            final InvocationHandler h = mHandler;
            // The match is by class identity, so a subclass of the callback type falls through to
            // the IOException below.
            if (mType == PrintDocumentAdapter.LayoutResultCallback.class) {
                return new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        call(h, this, "onLayoutFinished", new Class[]{PrintDocumentInfo.class, boolean.class}, info, changed);
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        call(h, this, "onLayoutFailed", new Class[]{CharSequence.class}, error);
                    }

                    @Override
                    public void onLayoutCancelled() {
                        // An empty type array selects the no-argument overload, and args arrives
                        // as an empty array.
                        call(h, this, "onLayoutCancelled", new Class[0]);
                    }
                };
            }
            if (mType == PrintDocumentAdapter.WriteResultCallback.class) {
                return new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // The cast makes the whole array a single vararg; without it Java would
                        // spread the PageRange elements as separate arguments and the handler
                        // would see the wrong arity.
                        call(h, this, "onWriteFinished", new Class[]{PageRange[].class}, (Object) pages);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        call(h, this, "onWriteFailed", new Class[]{CharSequence.class}, error);
                    }

                    @Override
                    public void onWriteCancelled() {
                        call(h, this, "onWriteCancelled", new Class[0]);
                    }
                };
            }
            throw new IOException("no proxy for " + mType.getName());
        }
    }

    /**
     * The handler's own exceptions (ShareBodyActivity's throws IOException) come back unchecked,
     * since the callback methods declare none.
     */
    private static void call(InvocationHandler h, Object proxy, String name, Class<?>[] types, Object... args) {
        try {
            // getSuperclass of the anonymous subclass is the callback class itself, so the handler
            // sees the callback's own public Method, as a Proxy handler would. invoke's return
            // value is dropped because every forwarded method is void.
            h.invoke(proxy, proxy.getClass().getSuperclass().getMethod(name, types), args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            // Checked exceptions and Errors alike are wrapped, since Throwable catches both.
            throw new RuntimeException(e);
        }
    }
}
