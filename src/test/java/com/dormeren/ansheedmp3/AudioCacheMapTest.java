/*
 * Checks two rules of AudioCacheMap: past its capacity it evicts the least recently used entry,
 * deletes that entry's file and reports the removal to its callback, and a file path can be looked
 * up either by URI or by the cached file name. Each test builds its own map, so no state carries
 * over between them.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormeren.ansheedmp3.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache map's rules that the service relies on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void entryPushedOutPastTheCapacityTakesItsFile() throws Exception {
        File a = File.createTempFile("old", ".mp3");
        File b = File.createTempFile("new", ".mp3");
        final List<String> removed = new ArrayList<String>();
        // The callback records each removal as "key success", so "[b true]" means exactly one
        // eviction, of "b", whose file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> removed.add(key + " " + success));
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());
        // Reading "a" makes it the most recently used entry, so the third key, "c", pushes out "b"
        // rather than "a" from a map of capacity 2.
        map.getStatus("a");
        map.setStatus("c", CacheState.QUEUED);
        assertEquals("[b true]", removed.toString());
        assertFalse(b.exists());
        assertTrue(a.exists() && map.containsKey("a") && !map.containsKey("b"));
    }

    @Test
    public void filePathAnswersForAUriAndForACachedFileName() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        String path = map.createFilePath("http://localhost:8790/a.mp3");
        map.setFilePath("http://localhost:8790/a.mp3", path);
        assertEquals(path, map.getFilePath("http://localhost:8790/a.mp3"));
        assertEquals(path, map.getFilePath(map.getItem("http://localhost:8790/a.mp3").fileName));
        // An unknown URI answers with an empty string, not null.
        assertEquals("", map.getFilePath("http://localhost:8790/b.mp3"));
        // Two URIs with the same file name in different folders must get different cache paths.
        assertFalse(path.equals(map.createFilePath("http://localhost:8790/b/a.mp3")));
    }
}
