/*
 * Combines a SecuredFile at the path, encrypted under the key, with a SerializeUtility, and leaves
 * saving and reading to FilePersistence.
 */
package com.lanmelix.core.storage;

import com.lanmelix.core.io.SecuredFile;
import com.lanmelix.core.util.SerializeUtility;

/**
 * Keeps a serializable object in a file encrypted under the given key.
 *
 * @param <T> the type of the kept object
 */
public class SecuredFilePersistence<T> extends FilePersistence<T> {
    public SecuredFilePersistence(String path, String key) {
        super(new SecuredFile(path, key), new SerializeUtility<T>());
    }
}
