// Stand-in for the Drive API's DriveContents: held in memory. createContents gives a writable one
// (bytes kept until createFile stores them); openFile gives a readable copy of a stored file.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final byte[] readable;
    private final ByteArrayOutputStream written;
    private boolean closed;

    /** readable == null makes new, writable contents. */
    DriveContents(byte[] readable) {
        this.readable = readable;
        this.written = readable == null ? new ByteArrayOutputStream() : null;
    }

    public InputStream getInputStream() {
        checkOpen();
        if (readable == null) {
            throw new IllegalStateException("Contents were created for writing");
        }
        return new ByteArrayInputStream(readable);
    }

    public OutputStream getOutputStream() {
        checkOpen();
        if (written == null) {
            throw new IllegalStateException("Contents were opened read-only");
        }
        return written;
    }

    /** Closes writable contents and gives the bytes written to them. */
    byte[] commit() {
        checkOpen();
        if (written == null) {
            throw new IllegalStateException("Contents were opened read-only");
        }
        closed = true;
        return written.toByteArray();
    }

    void discard() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Contents are already closed");
        }
    }
}
