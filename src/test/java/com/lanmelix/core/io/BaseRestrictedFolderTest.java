/*
 * Robolectric tests for BaseRestrictedFolder holding JsonRequestItem values: one file per item in
 * a temporary items directory, named after the item's timestamp, which put returns as the key.
 * They check that files don't contain the URL text, that a reopened folder reads items back oldest
 * first, and that expired and over-retried items are refused or dropped. They also check that
 * replace needs an existing key and that puts delete the oldest files to keep the directory within
 * its byte capacity. Expiry is tested with real sleeps of 200 ms against 150 ms lifetimes.
 */
package com.lanmelix.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BaseRestrictedFolderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final long HOUR = 3600_000L;

    private static final long DAY = 24 * HOUR;

    /**
     * A valid item whose URL ends in its timestamp and which expires an hour from now.
     */
    private static JsonRequestItem item(long timestamp, String json) {
        return new JsonRequestItem("http://127.0.0.1/" + timestamp, json, timestamp, System.currentTimeMillis() + HOUR);
    }

    private BaseRestrictedFolder<JsonRequestItem> folder(long capacity) throws Exception {
        return new BaseRestrictedFolder<>(new File(temp.getRoot(), "items"), capacity);
    }

    private long bytesOnDisk() {
        long total = 0;
        // Sums the sizes of every file in the items directory, the figure the capacity must bound.
        for (File file : new File(temp.getRoot(), "items").listFiles()) {
            total += file.length();
        }
        return total;
    }

    @Test
    public void itemsArePutPeekedAndRemovedOldestFirstFromEncryptedFiles() throws Exception {
        BaseRestrictedFolder<JsonRequestItem> folder = folder(BaseRestrictedFolder.CAPACITY_1MB);
        // put answers with the timestamp as the key; 1000 is put after 2000 yet later comes out as
        // the oldest, so age follows the timestamp and not the order of puts.
        assertEquals("2000", folder.put(item(2000, "{\"b\":2}")));
        assertEquals("1000", folder.put(item(1000, "{\"a\":1}")));

        byte[] onDisk = Files.readAllBytes(new File(temp.getRoot(), "items/1000").toPath());
        // ISO-8859-1 maps every byte to one char, so contains searches the raw file bytes for the
        // URL's host text.
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("127.0.0.1"));
        assertTrue(folder.contains("1000"));
        assertEquals(new HashSet<>(Arrays.asList("1000", "2000")), folder.keysSet());

        // A second folder over the same directory must find the items on disk.
        BaseRestrictedFolder<JsonRequestItem> reopened = folder(BaseRestrictedFolder.CAPACITY_1MB);
        assertEquals("1000", reopened.getOldestKey());
        assertEquals("{\"a\":1}", reopened.peek().getJsonData());
        assertEquals("http://127.0.0.1/2000", reopened.peek("2000").getUrl());
        assertEquals("{\"a\":1}", reopened.remove().getJsonData());
        assertFalse(reopened.contains("1000"));
        assertEquals("{\"b\":2}", reopened.remove("2000").getJsonData());
        assertNull(reopened.remove());
        assertNull(reopened.getOldestKey());
    }

    @Test
    public void expiredAndOverRetriedItemsAreInvalidAndDropped() throws Exception {
        BaseRestrictedFolder<JsonRequestItem> folder = folder(BaseRestrictedFolder.CAPACITY_1MB);
        long now = System.currentTimeMillis();
        assertNull(folder.put(new JsonRequestItem("u", "{}", 500, now - 1)));
        // Expires 150 ms from now, so it is valid when put but not after the 200 ms sleep.
        folder.put(new JsonRequestItem("u", "{}", 1000, now + 150));
        folder.put(item(2000, "{}"));
        // After one increaseNumberOfRetries this item reports isValid false, and replace with it
        // returns null and deletes its file.
        JsonRequestItem retried = new JsonRequestItem("u", "{}", 3000, now + HOUR, 1);
        folder.put(retried);
        retried.increaseNumberOfRetries();
        assertFalse(retried.isValid());
        assertNull(folder.replace(retried));
        assertFalse(folder.contains("3000"));
        Thread.sleep(200);

        // keysSet still lists the expired 1000 file, while getOldestValidKey skips it to 2000 and
        // contains already treats it as gone.
        assertEquals(new HashSet<>(Arrays.asList("1000", "2000")), folder.keysSet());
        assertEquals("2000", folder.getOldestValidKey());
        assertFalse(folder.contains("1000"));
        // This short-lived item gets its own key and then expires, so peek still yields the 2000
        // item.
        assertEquals("1500", folder.put(new JsonRequestItem("u", "{}", 1500, System.currentTimeMillis() + 150)));
        Thread.sleep(200);
        assertEquals(2000, folder.peek().getItemTimestamp());
        assertEquals(new HashSet<>(Arrays.asList("2000")), folder.validKeysSet());
    }

    @Test
    public void replaceAndSilentRemoveWorkOnExistingKeysOnly() throws Exception {
        BaseRestrictedFolder<JsonRequestItem> folder = folder(BaseRestrictedFolder.CAPACITY_1MB);
        folder.put(item(1000, "{\"v\":1}"));
        assertEquals("1000", folder.replace(item(1000, "{\"v\":2}")));
        assertEquals("{\"v\":2}", folder.peek("1000").getJsonData());
        try {
            folder.replace(item(4000, "{}"));
            throw new AssertionError("replaced a missing item");
        } catch (FileNotFoundException expected) {
        }
        folder.put(item(2000, "{}"));
        // Without an argument, silentRemove drops the oldest item, 1000, without returning it.
        folder.silentRemove();
        assertEquals(new HashSet<>(Arrays.asList("2000")), folder.keysSet());
        folder.silentRemove(item(2000, "{}"));
        assertTrue(folder.keysSet().isEmpty());
    }

    @Test
    public void puttingPastTheCapacityDeletesTheOldestFiles() throws Exception {
        BaseRestrictedFolder<JsonRequestItem> folder = folder(BaseRestrictedFolder.CAPACITY_1KB);
        long modified = System.currentTimeMillis() - 100_000;
        int count = 0;
        // Stops at the first put after which fewer keys remain than were put, leaving count at the
        // put that pushed the folder past 1 KB.
        while (folder.keysSet().size() == count) {
            count++;
            folder.put(item(1000 * count, "{\"n\":" + count + "}"));
            // the first file is written weeks before the others
            new File(temp.getRoot(), "items/" + (1000 * count)).setLastModified(modified + (count == 1 ? -40 * DAY : count * 1000L));
        }
        assertTrue(count > 2);
        // The 1000 file, dated 40 days back, is the one deleted, while the newest item survives.
        assertFalse(folder.contains("1000"));
        assertTrue(folder.contains(String.valueOf(1000 * count)));
        assertTrue(bytesOnDisk() <= BaseRestrictedFolder.CAPACITY_1KB);
    }

    @Test
    public void deletionsLowerTheCountSoTheCapacityHolds() throws Exception {
        BaseRestrictedFolder<JsonRequestItem> folder = folder(BaseRestrictedFolder.CAPACITY_1KB);
        for (int n = 1; n <= 4; n++) {
            folder.put(item(1000 * n, "{}"));
        }
        for (int n = 1; n <= 4; n++) {
            folder.silentRemove();
        }
        assertEquals("5000", folder.put(item(5000, "{}")));
        folder.silentRemove("5000");

        // After 200 ms all four have expired, so peek returns null, and 5000 can still be put.
        for (int n = 1; n <= 4; n++) {
            folder.put(new JsonRequestItem("http://127.0.0.1/" + n, "{}", 1000 * n, System.currentTimeMillis() + 150));
        }
        Thread.sleep(200);
        assertNull(folder.peek());
        assertEquals("5000", folder.put(item(5000, "{}")));

        // Items removed through replace after a retry, followed by seven more puts, must leave the
        // disk total within 1 KB.
        for (int n = 6; n <= 8; n++) {
            JsonRequestItem retried = new JsonRequestItem("http://127.0.0.1/" + n, "{}", 1000 * n, System.currentTimeMillis() + HOUR, 1);
            folder.put(retried);
            retried.increaseNumberOfRetries();
            assertNull(folder.replace(retried));
        }
        for (int n = 9; n <= 15; n++) {
            folder.put(item(1000 * n, "{}"));
        }
        assertTrue(bytesOnDisk() <= BaseRestrictedFolder.CAPACITY_1KB);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPlainFileIsNoFolder() throws Exception {
        new BaseRestrictedFolder<JsonRequestItem>(temp.newFile("plain").getPath(), BaseRestrictedFolder.CAPACITY_1KB);
    }
}
