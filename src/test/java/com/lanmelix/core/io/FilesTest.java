/*
 * Exercises the file helpers and the encrypted file wrapper against a per-test temporary folder,
 * checking both what the methods return and the bytes that actually land on disk. Within each test
 * the steps build on one another: later reads, copies, listings and deletes act on files written
 * earlier in the same method, so reordering them changes what is asserted. The failure test
 * expects a write that cannot complete to report false or throw, never to pass silently.
 */
package com.lanmelix.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * TemporaryFolder makes a fresh root before each test and deletes it afterwards, so no file
     * carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void filesHelperWritesReadsCopiesListsAndDeletes() throws Exception {
        // The "new" subdirectory does not exist yet, so the first write must also create the
        // directory for the test to pass.
        String dir = new File(temp.getRoot(), "new").getPath();
        assertTrue(FilesHelper.writeToFileWithStatus(dir, "b.txt", "hello"));
        assertTrue(FilesHelper.writeToFileWithStatus(dir, "a.bin", new byte[]{1, 2, 3}));
        assertEquals("hello", FilesHelper.readFromFile(dir, "b.txt"));
        assertEquals(3, FilesHelper.getFileSize(dir, "a.bin"));
        assertTrue(FilesHelper.exists(dir + "/a.bin"));
        // Compared against File.lastModified rather than a fixed time, since the stored resolution
        // depends on the filesystem.
        assertEquals(new File(dir, "b.txt").lastModified(), FilesHelper.lastModified(dir, "b.txt"));

        FilesHelper.copyFile(new File(dir, "a.bin"), new File(dir, "c.bin"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "c.bin").toPath()));
        // The TreeSet gives alphabetical order; c.bin is the copy made just above.
        assertEquals(new TreeSet<>(Arrays.asList("a.bin", "b.txt", "c.bin")), FilesHelper.getSortedDirectoryContents(dir));

        assertTrue(FilesHelper.deleteFile(dir, "a.bin"));
        // The second delete finds nothing and must report false rather than throw.
        assertFalse(FilesHelper.deleteFile(dir, "a.bin"));
        assertFalse(FilesHelper.exists(dir + "/a.bin"));
        assertNull(FilesHelper.readFromFile(dir, "a.bin"));
        assertNull(FilesHelper.getSortedDirectoryContents(dir + "/missing"));
    }

    @Test
    public void securedFileRoundTripsTextAndBytesEncrypted() throws Exception {
        SecuredFile text = new SecuredFile(temp.getRoot() + "/text", "key");
        text.save("secret text");
        assertEquals("secret text", text.read());
        // The stored bytes must not contain the plaintext, showing that the content is transformed
        // before it is written.
        assertFalse(new String(Files.readAllBytes(new File(temp.getRoot(), "text").toPath()), StandardCharsets.UTF_8).contains("secret"));

        SecuredFile bytes = new SecuredFile(temp.getRoot() + "/bytes", "key");
        byte[] data = "secret bytes".getBytes(StandardCharsets.UTF_8);
        bytes.save(data, 0, data.length);
        assertArrayEquals(data, bytes.readBytes());
        assertFalse(Arrays.equals(data, Files.readAllBytes(new File(temp.getRoot(), "bytes").toPath())));
        // Offset 2 and length 3 pick {12, 13, 14} out of the seven bytes, and the save replaces
        // the earlier content completely.
        bytes.save(new byte[]{10, 11, 12, 13, 14, 15, 16}, 2, 3);
        assertArrayEquals(new byte[]{12, 13, 14}, bytes.readBytes());
        assertTrue(bytes.exists());
        assertEquals(new File(temp.getRoot(), "bytes").lastModified(), bytes.lastModified());

        bytes.deleteFile();
        assertFalse(bytes.exists());
        // Unlike FilesHelper.deleteFile, which returns false for a missing file, a second delete
        // of a secured file must throw IOException.
        try {
            bytes.deleteFile();
            throw new AssertionError("deleted a missing file");
        } catch (IOException expected) {
        }
    }

    @Test
    public void writesThatFailAreReportedAsFailures() {
        // /dev/full takes the open and refuses each write, as a full disk does
        assertFalse(FilesHelper.writeToFileWithStatus("/dev", "full", "hello"));
        assertThrows(IOException.class, () -> new SecuredFile("/dev/full", "key").save("text"));
        // The parent directory "missing" is never created, so both save overloads must fail with
        // IOException instead of creating it.
        SecuredFile nowhere = new SecuredFile(temp.getRoot() + "/missing/file", "key");
        assertThrows(IOException.class, () -> nowhere.save("text"));
        assertThrows(IOException.class, () -> nowhere.save(new byte[]{1, 2}, 0, 2));
    }

    @Test(expected = NullPointerException.class)
    public void securedFileNeedsAPath() {
        new SecuredFile(null, "key");
    }
}
