/*
 * Checks that the encrypted file persistence stores a serializable list, reads it back, reports
 * the file's timestamp and deletes the file. A second test checks that reading a missing file and
 * saving null both fail without leaving any file behind.
 */
package com.lanmelix.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void securedFilePersistenceSavesReadsAndDeletes() throws Exception {
        File file = new File(temp.getRoot(), "list");
        IPersistence<ArrayList<String>> persistence = new SecuredFilePersistence<>(file.getPath(), "key");
        persistence.save(new ArrayList<>(Arrays.asList("a", "b")));

        assertEquals(Arrays.asList("a", "b"), persistence.read());
        assertEquals(file.lastModified(), persistence.lastSavedTimestamp());
        // A new instance built with the same path and key reads the same list, so reading does not
        // depend on state held by the first instance.
        assertEquals(Arrays.asList("a", "b"), new SecuredFilePersistence<ArrayList<String>>(file.getPath(), "key").read());
        persistence.delete();
        assertFalse(file.exists());
    }

    @Test
    public void readingAMissingFileOrSavingNullFails() throws Exception {
        IPersistence<String> persistence = new SecuredFilePersistence<>(temp.getRoot() + "/missing", "key");
        try {
            // The missing file surfaces as FileNotFoundException rather than as a null result.
            persistence.read();
            throw new AssertionError("read a missing file");
        } catch (FileNotFoundException expected) {
        }
        try {
            persistence.save(null);
            throw new AssertionError("saved null");
        } catch (NullPointerException expected) {
        }
        // Neither failure may create a file, so the folder must still be empty.
        assertTrue(temp.getRoot().list().length == 0);
    }
}
