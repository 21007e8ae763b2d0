/*
 * Items are serializable so a folder can store them, and they expose a timestamp and a validity
 * flag.
 */
package com.lanmelix.core.io;

import java.io.Serializable;

/**
 * An item kept in an {@link IRestrictedFolder}, keyed by its timestamp.
 */
public interface IRestrictedFolderItem extends Serializable {
    long getItemTimestamp();

    boolean isValid();
}
