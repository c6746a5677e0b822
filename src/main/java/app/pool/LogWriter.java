package app.pool;

import android.util.Log;

import java.io.Writer;

/**
 * Writer that sends every written line to the debug log.
 */
public class LogWriter extends Writer {
    /**
     * Tag used for logging.
     */
    public final String tag;

    /**
     * Accumulates the current log statement.
     */
    public StringBuilder buffer = new StringBuilder(128);

    /**
     * Create a log writer.
     *
     * @param tag tag to use when logging.
     */
    public LogWriter(String tag) {
        this.tag = tag;
    }

    /**
     * Flush the current buffer, if needed.
     */
    public final void flushLine() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    /**
     * Close this writer.
     */
    @Override
    public void close() {
        flushLine();
    }

    /**
     * Flush the current contents of the buffer, if needed.
     */
    @Override
    public void flush() {
        flushLine();
    }

    /**
     * Write characters, logging the buffered text at every line break.
     *
     * @param str array of characters.
     * @param off offset into the array.
     * @param len length to write.
     */
    @Override
    public void write(char[] str, int off, int len) {
        for (int i = 0; i < len; i++) {
            char ch = str[off + i];
            if (ch == '\n') {
                flushLine();
            } else {
                buffer.append(ch);
            }
        }
    }
}
