/*
 * Checks that an AudioItem keeps all its fields through a Parcel round trip inside a Bundle, and
 * that an empty item is never the same as another item, even another empty one.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: an AudioItem survives a Parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void survivesParcelRoundTrip() {
        AudioItem item = new AudioItem("http://localhost:8790/Podcast32476/episode1.mp3", "Title", "Text",
                AudioItem.TrackType.AUDIO);
        item.artist = "Artist";
        item.album = "Album";
        item.date = "Mon, 02 Nov 2026 08:00:00 +0000";
        item.duration = 2;
        item.author = "Author";
        item.subtitle = "Subtitle";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        // Writing the Bundle to a Parcel and reading it back from position 0 forces real
        // serialization; AudioItem's class loader lets readBundle find the class.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readBundle(AudioItem.class.getClassLoader()).getParcelable("item");
        parcel.recycle();

        assertTrue(copy != item && copy.isSameAs(item));
        // Joining the text fields compares them all in one assert.
        assertEquals(item.title + item.description + item.artist + item.album + item.date + item.author + item.subtitle,
                copy.title + copy.description + copy.artist + copy.album + copy.date + copy.author + copy.subtitle);
        assertEquals(2, copy.duration);
        assertEquals(AudioItem.TrackType.AUDIO, copy.type);
    }

    @Test
    public void noItemIsTheSameAsEmpty() {
        // Sameness fails for two empty items, for null against empty, and for an item with empty
        // strings against empty.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, AudioItem.empty()));
        assertFalse(new AudioItem("", "", null, AudioItem.TrackType.AUDIO).isSameAs(AudioItem.empty()));
    }
}
