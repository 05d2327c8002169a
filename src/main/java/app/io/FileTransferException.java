package app.io;

import java.io.File;

import kotlin.io.FileSystemException;

/** A copy that could not be carried out (for example, the target folder cannot be made). */
public class FileTransferException extends FileSystemException {
    public FileTransferException(File file, File other, String reason) {
        super(file, other, reason);
    }
}
