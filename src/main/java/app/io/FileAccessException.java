package app.io;

import java.io.File;

import kotlin.io.FileSystemException;

/** A file that cannot be read or replaced during a copy (missing source, undeletable target). */
public class FileAccessException extends FileSystemException {
    public FileAccessException(File file, File other, String reason) {
        super(file, other, reason);
    }
}
