/*
 * Keeps a size-capped store of items on disk, one file per item in a single directory, each file
 * named by its item's timestamp. put and replace serialize items through a persistence built by
 * getPersistence, then delete old files while the running byte count exceeds the capacity; peek,
 * remove and the key queries read files back and discard items that report themselves invalid. A
 * shared lock and the currentSize counter tie these together: the constructor sets the counter
 * from a directory scan, and writes and deletes adjust it. Lookups judge age by numeric file name,
 * but trimming judges it by modification time.
 */
package com.lanmelix.core.io;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.log.ILogger;
import com.lanmelix.core.log.Logger;
import com.lanmelix.core.storage.IPersistence;
import com.lanmelix.core.storage.SecuredFilePersistence;
import com.lanmelix.core.util.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A restricted folder implemented with a folder located on a regular filesystem.
 * For each item a file is created, and its filename is the timestamp of the item.
 *
 * @param <T> the type of the stored items
 */
public class BaseRestrictedFolder<T extends IRestrictedFolderItem> implements IRestrictedFolder<T> {

    /**
     * The constructor clamps any requested capacity to lie between CAPACITY_100B and CAPACITY_1GB;
     * these products are computed as int and still fit, since 1024 * 1024 * 1024 is 1073741824.
     */
    public final static long CAPACITY_100B = 100;

    public final static long CAPACITY_1KB = 1024;

    public final static long CAPACITY_10KB = 10 * 1024;

    public final static long CAPACITY_100KB = 100 * 1024;

    public final static long CAPACITY_1MB = 1024 * 1024;

    public final static long CAPACITY_10MB = 10 * 1024 * 1024;

    public final static long CAPACITY_100MB = 100 * 1024 * 1024;

    public final static long CAPACITY_1GB = 1024 * 1024 * 1024;

    /**
     * Guards put, replace, peek(String), remove(String), deleteFile and the deletions inside
     * getOldestValidKey and validKeysSet; findOldestFile and the key listings run without it.
     */
    private final Object lock = new Object();

    private final File directory;

    private final long maxCapacity;

    /**
     * Running total in bytes of the item files, checked against maxCapacity after every successful
     * save in writeItem.
     */
    private long currentSize;

    protected final static ILogger logger = new Logger();

    /**
     * Returns null when the directory is empty or cannot be listed, which getOldestKey turns into
     * a null key.
     */
    private File findOldestFile() {
        File oldest = null;

        List<File> files = listItemFiles();

        if (files.size() == 0) {
            return oldest;
        }

        // file names are item timestamps, so the smallest number is the oldest file
        Collections.sort(files, new Comparator<File>() {
            public final int compare(File o1, File o2) {
                // Names compare as numbers, not text: "250" sorts before "1700". Every entry,
                // subdirectories included, must have a numeric name, or Long.valueOf throws
                // NumberFormatException during the sort.
                return Long.valueOf(o1.getName()).compareTo(Long.valueOf(o2.getName()));
            }
        });

        oldest = files.get(0);

        return oldest;
    }

    private void deleteFile(String key) {
        synchronized (lock) {
            try {
                File to_delete = new File(directory, key);

                // The length is read before deleting, because a deleted file reports 0; the
                // counter drops only if the delete succeeds, and any Throwable is swallowed so
                // silentRemove never throws.
                long size = to_delete.length();
                if (to_delete.delete()) {
                    currentSize -= size;
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Sums the sizes of the regular files located directly inside the given folder.
     * @param path The folder whose size is calculated.
     * @return The total size in bytes of the files in the folder.
     */
    private static long calculateSize(File path) {
        //len和
        long size = 0;

        // listFiles gives null when the path is not a directory or cannot be read, so the size is
        // then 0; nested folders are not counted.
        File[] files = path.listFiles();

        if (files == null) {
            return size;
        }

        for (File file : files) {
            if (file.isFile()) {
                    size += file.length();
            }
        }

        return size;
    }

    /**
     * Builds each character by XOR-ing the table entry at offset + i with i times decodeKey and
     * with the per-call key, keeping the low 16 bits through the char cast.
     */
    private static String decodeString(int offset, int length, char key) {
        String result;

        char[] r = new char[length];

        for (int i = 0; i < length; ++i) {
            r[i] = (char)(encodedChars[offset + i] ^ (i * decodeKey) ^ key);
        }

        result = new String(r);
        return result;
    }

    private boolean writeItem(T item, File to_write) {
        // An invalid item is rejected before any file is touched.
        if (!item.isValid()) {
            return false;
        }

        IPersistence<T> persistence = getPersistence(to_write.getAbsolutePath());

        try {
            persistence.save(item);

            // Adds the new file's size after saving; callers that overwrite a file (put, replace)
            // subtract its old size first so it is not counted twice.
            currentSize += to_write.length();

            if (currentSize > maxCapacity) {
                //删除老旧文件
                File[] files = directory.listFiles();

                if (files != null && files.length != 0) {
                    List<File> sortedFiles = new ArrayList<File>(Arrays.asList(files));

                    // Trimming order is by last-modified time, oldest first, independent of the
                    // timestamp names used elsewhere.
                    Collections.sort(sortedFiles, new Comparator<File>() {

                        @Override
                        public int compare(File o1, File o2) {
                            return Long.compare(o1.lastModified(), o2.lastModified());
                        }

                    });

                    // Deletes files in that order until the total is within capacity or the list
                    // is exhausted; a failed delete moves on without lowering the total. Example:
                    // capacity 1024, total 1300, oldest files 200 and 150 bytes: 1300 becomes
                    // 1100, then 950, then the loop stops.
                    for (int i = 0; ; ) {
                        if (currentSize > maxCapacity) {
                            File file = sortedFiles.get(i);

                            long size = file.length();
                            boolean deleted = file.delete();
                            if (deleted) {
                                currentSize -= size;
                            }
                        }
                        else {
                            break;
                        }

                        ++i;

                        if (i > sortedFiles.size() - 1) {
                            break;
                        }
                    }
                }
            }
        }
        catch (IOException ioe) {
            CaughtExceptionManager.handleException(ioe);
            return false;
        }
        catch (SerializeException se) {
            CaughtExceptionManager.handleException(se);
            return false;
        }

        // Reports whether the target still exists, so if trimming removed the file just written,
        // the write counts as failed.
        return to_write.exists();
    }

    private T readItem(File file, boolean delete) throws SerializeException {
        if (file == null) {
            return null;
        }

        T item = readFromFile(file);

        if (item == null) {
            return null;
        }

        if (delete) {
            // The size is subtracted before deleting and regardless of whether the delete
            // succeeds.
            currentSize -= file.length();
            file.delete();
        }

        return item;
    }

    private List<File> listItemFiles() {
        List<File> files;

        File[] listed = directory.listFiles();

        if (listed == null) {
            return new ArrayList<File>();
        }

        if (listed.length == 0) {
            return new ArrayList<File>();
        }

        files = new ArrayList<File>(Arrays.asList(listed));

        return files;
    }

    private T readFromFile(File file) throws SerializeException {
        T item = null;

        IPersistence<T> persistence = getPersistence(file.getAbsolutePath());

        try {
            item = persistence.read();
        }
        catch (FileNotFoundException fnfe) {
            CaughtExceptionManager.handleException(fnfe);
        }

        if (item == null) {
            // A null read, including one after a reported FileNotFoundException, becomes a
            // NullPointerException carrying the file path; remove(String) catches it and deletes
            // the file.
            throw new NullPointerException(decodeString(1184, 33, '\u3984').intern() + file.getAbsolutePath());
        }

        return item;
    }

    /**
     * Builds a new persistence through which items will be written and read
     * from the folder.
     *
     * @param filepath The filepath which the persistence will work with.
     * @return An instance of the persistence.
     */
    protected IPersistence<T> getPersistence(String filepath) {
        // Each call creates a new persistence bound to one file path.
        return new SecuredFilePersistence<T>(filepath, decodeString(974, 43, '\ue9cc').intern());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T remove() {
        T item = null;

        String key = getOldestKey();

        if (key == null) {
            return null;
        }

        item = remove(key);

        // remove(String) deletes every file it reads, so invalid oldest items are discarded one by
        // one until a valid item turns up or the folder is empty.
        while (item != null && !item.isValid()) {
            key = getOldestKey();

            item = key != null ? remove(key) : null;
        }

        return item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T remove(T item) {
        return remove(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T peek() throws SerializeException {
        T item = null;

        String key = getOldestKey();

        if (key == null) {
            return null;
        }

        item = peek(key);

        // The valid item found is left in place, but each invalid one passed over is deleted.
        while (item != null && !item.isValid()) {
            deleteFile(key);

            key = getOldestKey();

            item = key == null ? null : peek(key);
        }

        return item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String put(T item) {
        String key = null;

        synchronized (lock) {
            if (item.isValid()) {
                key = String.valueOf(item.getItemTimestamp());

                File to_write = new File(directory, key);

                // Overwriting an existing key: with a total of 1000, an old file of 300 and a new
                // one of 320, the total goes 1000, 700, 1020.
                if (to_write.exists()) {
                    currentSize -= to_write.length();
                }

                boolean result = writeItem(item, to_write);

                // A null key tells the caller that the item was invalid or the write did not leave
                // a file.
                if (!result) {
                    key = null;
                }
            }
        }
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T peek(String key) throws SerializeException {
        T result;

        synchronized (lock) {
            File f = new File(directory, key);

            result = readItem(f, false);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T remove(String key) {
        T result = null;

        synchronized (lock) {
            File f = new File(directory, key);
            try {
                result = readItem(f, true);
            }
            catch (SerializeException se) {
                // An unreadable file is deleted and null is returned instead of an exception.
                deleteFile(key);
            }
            catch (NullPointerException npe) {
                deleteFile(key);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(T item) {
        return contains(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(String key) {
        // Only checks that the file exists; the item is not read or validated.
        return new File(directory, key).exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOldestKey() {
        String key;

        File oldest = findOldestFile();

        if (oldest == null) {
            key = null;
        }
        else {
            key = oldest.getName();
        }

        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOldestValidKey() throws SerializeException {

        File oldest = findOldestFile();

        // readItem returns null for a null file, so an empty folder skips the loop and yields
        // null.
        T item = readItem(oldest, false);

        while (oldest != null && item != null && !item.isValid()) {
            synchronized (lock) {
                // Reading with delete set removes the invalid file and lowers the byte count.
                readItem(oldest, true);
            }

            oldest = findOldestFile();

            item = readItem(oldest, false);
        }

        return oldest == null ? null : oldest.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void silentRemove() {
        String key = getOldestKey();
        if (key != null) {
            silentRemove(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void silentRemove(T item) {
        silentRemove(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void silentRemove(String key) {
        deleteFile(key);
    }

    /**
     * Replaces an existing file with a new item.
     *
     * @param updated
     *            The new item that will replace the existing file
     * @return The updated filename
     */
    @Override
    public String replace(T updated) throws FileNotFoundException, SerializeException {
        String key = String.valueOf(updated.getItemTimestamp());

        return replace(updated, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String replace(T updated, String key) throws FileNotFoundException, SerializeException {
        synchronized (lock) {
            File to_replace = new File(directory, key);

            if (!to_replace.exists()) {
                throw new FileNotFoundException();
            }

            long existing = to_replace.length();

            // The old size is removed first so writeItem's addition of the new size leaves the
            // total correct.
            currentSize -= existing;

            boolean result = writeItem(updated, to_replace);

            if (!result) {
                // On failure, restores the size of whatever is now on disk, then remove(key) reads
                // and deletes it, so the key ends up absent and null is returned.
                currentSize += to_replace.length();
                remove(key);

                key = null;
            }
        }

        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> validKeysSet() {
        Set<String> valid_keys = new HashSet<String>();

        List<File> files = listItemFiles();

        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            IRestrictedFolderItem item = null;
            try {
                item = readFromFile(file);
            }
            catch (SerializeException se) {
                // A file that fails to deserialize is still reported as a key here.
                se.printStackTrace();
            }

            if (item == null) {
                valid_keys.add(file.getName());
                continue;
            }

            // Invalid items are deleted as a side effect of listing keys.
            if (!item.isValid()) {
                synchronized (lock) {
                    currentSize -= file.length();
                    file.delete();
                }
                continue;
            }

            valid_keys.add(file.getName());
        }

        return valid_keys;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> keysSet() {
        Set<String> keys = new HashSet<String>();

        List<File> files = listItemFiles();

        for (File file : files) {
            if (file.isFile()) {
                keys.add(file.getName());
            }
        }

        return keys;
    }


    /**
     * Builds a new Folder to be stored in a physical folder.
     *
     * @param directory
     *            The directory where the folder will be located
     * @param capacity
     *            The maximum capacity
     * @throws IOException
     *             if the folder could not be created
     */
    public BaseRestrictedFolder(File directory, long capacity) throws IOException {
        // Example: a capacity of 50 becomes 100, and one of five gigabytes becomes CAPACITY_1GB.
        maxCapacity = Math.min(Math.max(capacity, CAPACITY_100B), CAPACITY_1GB);

        this.directory = directory;

        if (!this.directory.exists()) {
            if (!this.directory.mkdirs()) {
                // Failing to create a missing directory is an IOException, while an existing path
                // that is not a directory is an IllegalArgumentException.
                throw new IOException(decodeString(96, 61, '\0').intern());
            }
        }
        else if (!this.directory.isDirectory()) {
            throw new IllegalArgumentException(decodeString(157, 37, '\uedc2').intern());
        }

        // The starting total counts only regular files directly inside the directory.
        currentSize = calculateSize(this.directory);
    }

    public BaseRestrictedFolder(String filename, long capacity) throws IOException {
        this (new File(filename), capacity);
    }

    static {
        // Fills the key and table that decodeString reads; Java allows these assignments before
        // the field declarations below because the fields are only written here.
        decodeKey = 8004948215268433108L;
        encodedChars = new char[1217];
    }

    private static long decodeKey;
    private static char[] encodedChars;
}
