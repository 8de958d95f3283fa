/*
 * Carries a source stream to the file system, which calls write with the target stream; the copy
 * runs in 8192-byte chunks until the end of the input.
 */
package com.dornemex.bos.qing.filesystem.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a file by copying a stream into it.
 */
public class CopyWriteCall {

    private InputStream in;

    private boolean closeInput;

    public CopyWriteCall(InputStream in, boolean closeInput) {
        this.in = in;
        this.closeInput = closeInput;
    }

    void write(OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Only the input is closed, and only when asked; the output stays with the caller,
            // which closes it.
            if (closeInput) {
                in.close();
            }
        }
    }
}
