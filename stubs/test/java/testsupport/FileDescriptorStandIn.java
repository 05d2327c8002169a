package testsupport;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-ins for two device calls on an open file descriptor that Robolectric lacks: fstat(2)
 * (Robolectric reports no file type) and close(2) (Robolectric's own close needs reflection into
 * java.io that Java 17 refuses). Used by tests through
 * {@code @Config(shadows = {FileDescriptorStandIn.Stat.class, FileDescriptorStandIn.Close.class})}.
 */
public final class FileDescriptorStandIn {
    private FileDescriptorStandIn() {
    }

    /** fstat: a descriptor that can seek is a regular file (with its size), any other a FIFO. */
    @Implements(Os.class)
    public static class Stat {
        @Implementation
        protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
            int type;
            long size = 0;
            try {
                // Not closed here: that would close the caller's descriptor.
                java.nio.channels.FileChannel channel = new FileInputStream(fd).getChannel();
                channel.position();
                size = channel.size();
                type = OsConstants.S_IFREG;
            } catch (IOException e) {
                type = OsConstants.S_IFIFO;
            }
            return new StructStat(0, 0, type | 0600, 1, 0, 0, 0, size, 0, 0, 0, 0, 0);
        }
    }

    /** close: closes the descriptor through the JDK. */
    @Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
    public static class Close {
        @Implementation
        protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws IOException {
            if (fd != null && fd.valid()) new FileInputStream(fd).close();
        }
    }
}
