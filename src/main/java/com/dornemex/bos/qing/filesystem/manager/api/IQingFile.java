package com.dornemex.bos.qing.filesystem.manager.api;

import com.dornemex.bos.qing.filesystem.manager.CopyWriteCall;

import java.io.IOException;

/**
 * Write access to one stored file.
 */
public interface IQingFile {

    /**
     * The stored file's name.
     */
    String getName();

    /**
     * Writes the file's content through the call, replacing the file if there is one.
     */
    void write(CopyWriteCall call, boolean overwrite) throws IOException;
}
