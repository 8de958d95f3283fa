/*
 * Maps stored files to the local disk at root, then file type name, then file name, with the root
 * read from the system property on each call. All three factory methods return the same local file
 * class, which serves both for writing and for reading. Building one does not touch the disk; the
 * folders and the file appear when write is called.
 */
package com.dornemex.bos.qing.filesystem.manager;

import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.AbstractQingFileType;
import com.dornemex.bos.qing.filesystem.manager.model.QingPersistentFileType;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Stored files: each file type in its own folder under the root folder, the system property
 * qing.filesystem.root (default "qing-files" in the working folder).
 */
public class FileFactory {

    public static IQingFileVisitor newFileVisitor(AbstractQingFileType type, String fileName) {
        return new LocalQingFile(type, fileName);
    }

    /**
     * A new temp file with a generated name, created on its first write.
     */
    public static IQingFile newTempFile(QingTempFileType type) {
        // UUID text without hyphens, 32 hex characters, so temp file names do not collide in
        // practice.
        return new LocalQingFile(type, UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * A persistent file of the given name, created or replaced on write.
     */
    public static IQingFile newFile(QingPersistentFileType type, String fileName) {
        return new LocalQingFile(type, fileName);
    }

    public static byte[] getFileContent(QingTempFileType type, String fileName) throws IOException {
        return Files.readAllBytes(getFile(type, fileName).toPath());
    }

    /**
     * Deletes the file if there is one; a null name does nothing.
     */
    public static void clearTempFile(QingTempFileType type, String fileName) {
        if (fileName != null) {
            // The result of delete is ignored, so a missing file is not an error.
            getFile(type, fileName).delete();
        }
    }

    private static File getFile(AbstractQingFileType type, String fileName) {
        // Read on each call, so changing the property affects only later paths; a relative root
        // resolves against the working folder.
        File root = new File(System.getProperty("qing.filesystem.root", "qing-files"));
        return new File(new File(root, type.getName()), fileName);
    }

    private static class LocalQingFile implements IQingFile, IQingFileVisitor {

        private final String name;

        private final File file;

        LocalQingFile(AbstractQingFileType type, String name) {
            this.name = name;
            this.file = getFile(type, name);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void write(CopyWriteCall call, boolean overwrite) throws IOException {
            // Parent folders are created first, so a new file type needs no prepared folder;
            // FileOutputStream then truncates any existing file.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            OutputStream out = new FileOutputStream(file);
            try {
                call.write(out);
            } finally {
                // Closed here because CopyWriteCall closes only its input.
                out.close();
            }
        }

        @Override
        public boolean exists() {
            // Uses isFile, so a folder of that name does not count as the file.
            return file.isFile();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }

        @Override
        public File getLocalFileSystemFile() throws IOException {
            // Fails with the path rather than returning a file that does not exist.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            return file;
        }
    }
}
