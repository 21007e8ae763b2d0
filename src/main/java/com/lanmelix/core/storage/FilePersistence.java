package com.lanmelix.core.storage;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.io.IFile;
import com.lanmelix.core.log.Logger;
import com.lanmelix.core.util.ISerialize;
import com.lanmelix.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Default implementation for file based persistence of objects. This is mostly a wrapper for
 * {@link IFile} for handling serialization and convenience operations.
 *
 * @param <T> the type of the persisted object
 */
class FilePersistence<T> implements IPersistence<T> {
    /** The file. This is the actual representation of the file on disk. */
    private IFile file;
    /** The serializer for serializing and deserializing this type of object. */
    private ISerialize<T> serializer;
    private static int offset;
    private static int baseOffset;
    private static int pad;
    private static byte[] masks;
    
    /**
     * Creates a new {@link FilePersistence}.
     * 
     * @param file the file to use
     * @param serializer the serializer to use in
     *        {@link #read()} and {@link #save(Object)}
     */
    FilePersistence(IFile file, ISerialize<T> serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    @Override
    public void save(T content) throws NullPointerException,
            SerializeException, IOException {
        decodeString(1723398429, (byte) 5, (short) -38, 332087253, -41).intern();
        file.filePath();
        if (content == null)
        {
            throw new NullPointerException(decodeString(1723398439, (byte) -55,
                    (short) -34, 332087237,
                    -30)
                    .intern());
        }
        byte[] bytes = serializer.toBytes(content);
        if (bytes != null)
        {
            file.save(bytes, 0, bytes.length);
        }
    }

    @Override
    public T read() throws FileNotFoundException, SerializeException {
        T ret = null;
        decodeString(1723398460, (byte) -38, (short) 101,
                332087252, -41).intern();
        file.filePath();

        if (!file.exists()) {
            throw new FileNotFoundException(decodeString(1723398495, (byte) 0, (short) -19,
                    332087252, -22).intern() + file.filePath());
        }
        
        byte[] data = file.readBytes();
        if (data != null)
        {
            ret = serializer.fromBytes(data);
        } else {
            decodeString(1723398470, (byte) -101, (short) -107, 332087252,
                    -26).intern();
            file.filePath();
        }
        return ret;
    }

    @Override
    public void delete() {
        if (file.exists())
        {
            try {
                decodeString(1723398524, (byte) 86, (short) 55, 332087238,
                        -27).intern();
                file.filePath();
                file.deleteFile();
            } catch (IOException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(1723398548, (byte) 67, (short) 73, 332087238,
                        -23).intern();
                file.filePath();
            }
        }
    }

    @Override
    public long lastSavedTimestamp() {
        return file.lastModified();

    }

    /**
     * Decodes an obfuscated string constant from the mask table.
     */
    private static String decodeString(int signature, byte offset, short initial, int mint, int sequence){
        StringBuilder builder = new StringBuilder();
        boolean skip;
        int scale;
        scale = sequence + FilePersistence.offset;
        skip = (scale == -1);
        if (skip) {
            // the length is stored in the table itself
            if (masks != null) {
                scale = ((byte)(masks[FilePersistence.baseOffset + signature] + FilePersistence.offset));
            } else {
                scale = ((short)(((short[])null)[FilePersistence.baseOffset + signature] + FilePersistence.offset));
            }
        }
        if (scale > 0) {
            int iterator = FilePersistence.baseOffset + (signature + scale - 2) + (skip ? 1 : 0);
            char value = (char) (FilePersistence.pad + mint);
            builder.append(value);
            for (int i = 1; i < scale ; i++ ) {
                if (FilePersistence.masks != null) {
                    value = (char) ((((byte)(masks[iterator] + initial)) ^ offset) + value);
                } else {
                    value = (char) ((((short)(((short[])null)[iterator] + initial)) ^ offset) + value);
                }
                
                builder.append(value);
                --iterator;
            }
        }
        return builder.toString();
    }
    
    static {
        FilePersistence.offset = 52;
        FilePersistence.baseOffset = -1723398409;
        FilePersistence.pad = -332087138;
        FilePersistence.masks = new byte[167];
        new Logger();
    }
}
