package app.util;

import java.io.Closeable;

public final class StreamCloser {
    private StreamCloser() {
    }

    /** Closes the stream after a failure, keeping the first error and adding a close error to it. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable closeError) {
            if (cause == null) throw new RuntimeException(closeError);
            cause.addSuppressed(closeError);
        }
    }
}
