/*
 * Declares file operations on text and bytes. Reading text may fail with SecureUtilityException,
 * and reading bytes fails with FileNotFoundException when the file is absent.
 */
package com.lanmelix.core.io;

import com.lanmelix.core.Exceptions.SecureUtilityException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file on disk, read and written as text or bytes.
 */
public interface IFile {
    void deleteFile() throws IOException;

    String filePath();

    boolean exists();

    long lastModified();

    String read() throws SecureUtilityException;

    void save(String data) throws IOException;

    byte[] readBytes() throws FileNotFoundException;

    void save(byte[] data, int offset, int length) throws IOException;
}
