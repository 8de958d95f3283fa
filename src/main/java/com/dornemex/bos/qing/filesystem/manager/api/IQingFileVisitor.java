package com.dornemex.bos.qing.filesystem.manager.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read access to one stored file.
 */
public interface IQingFileVisitor {

    /**
     * Check this before reading, since both getters throw FileNotFoundException for a missing
     * file.
     */
    boolean exists();

    /**
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    InputStream getInputStream() throws IOException;

    /**
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    File getLocalFileSystemFile() throws IOException;
}
