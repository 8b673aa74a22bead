/*
 * Checks that a PlaylistExpander given a track of type "podcast" replaces it with the feed's
 * episodes. Each episode carries its title, description, author, subtitle, duration and date from
 * the feed. DateParser is checked on the date forms those items hold. An unreadable feed makes
 * build return null, while an expander cancelled before adding tracks builds an empty playlist.
 * MediaHost is started before every test, and the feed URLs are built from MediaHost.BASE.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;

import stubs.MediaHost;

/** Job 2: a podcast playlist expands from its feed on the stand-in host into the feed's episodes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    @Before
    public void startHost() throws Exception {
        MediaHost.start();
    }

    /**
     * Wraps one file in one-element arrays: title "Feed", an empty description and type "podcast",
     * so the single entry is the feed that the expansion reads.
     */
    private static Playlist.PlaylistExpander expand(Playlist.PlaylistExpander expander, String file) {
        return expander.addTracks(new String[] {file}, new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"});
    }

    @Test
    public void podcastFeedExpandsIntoItsEpisodes() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast32476/podcast_playlist_1", "Podcast");
        // The four resource arrays are read in parallel, index by index, so the asserted items
        // come from the feed the arrays point to, not from the arrays' own titles.
        Playlist playlist = expander.addTracks(context, R.array.Podcast32476_track_files, R.array.Podcast32476_track_titles,
                R.array.Podcast32476_track_descriptions, R.array.Podcast32476_track_types).build();
        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("http://localhost:8790/Podcast32476/episode1.mp3", first.uri);
        assertEquals("Podcast32476 episode 1", first.title);
        assertEquals("First stand-in episode of Podcast32476", first.description);
        assertEquals("Reciter one", first.author);
        assertEquals("Part one", first.subtitle);
        // The episode URI is remote.
        assertTrue(first.isRemote());
        // itunes:duration "0:02" and "3" are seconds.
        assertEquals(2, first.duration);
        assertEquals(3, playlist.getItem(1).duration);
        // The stored date is a string, so it goes through DateParser and is compared as an
        // Instant, which keeps the check independent of the zone notation in the feed.
        assertEquals(Instant.parse("2026-11-02T08:00:00Z"), DateParser.parse(first.date).toInstant());
        assertEquals(Instant.parse("2026-11-09T08:00:00Z"), DateParser.parse(playlist.getItem(1).date).toInstant());
    }

    @Test
    public void unreadableFeedBuildsNoPlaylistAndCancelStops() {
        // A feed that cannot be read leaves nothing to build, so build returns null rather than an
        // empty playlist.
        assertNull(expand(new Playlist.PlaylistExpander("x/y", "x"), MediaHost.BASE + "/Podcast99999/feed.xml").build());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x/y", "x");
        // Cancelling before addTracks makes the expansion skip the feed: build gives an empty
        // playlist, not null, and isCancelled still reports true afterwards.
        expander.cancel();
        assertEquals(0, expand(expander, MediaHost.BASE + "/Podcast32477/feed.xml").build().size());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void dateParserReadsFeedIsoAndYearDates() {
        // The +01:00 offset is applied, so eight o'clock local time becomes seven o'clock UTC.
        assertEquals(Instant.parse("2026-11-02T07:00:00Z"), DateParser.parse("2026-11-02T08:00:00+01:00").toInstant());
        // The day-name form with a GMT zone parses to the same instant as the feed date checked
        // above.
        assertEquals(Instant.parse("2026-11-02T08:00:00Z"), DateParser.parse("Tue, 2 Nov 2026 08:00 GMT").toInstant());
        // A bare year parses to midnight UTC at the start of that year.
        assertEquals(Instant.parse("2014-01-01T00:00:00Z"), DateParser.parse("2014").toInstant());
        // Text matching no known form, and the empty string, give null instead of an exception.
        assertNull(DateParser.parse("soon"));
        assertNull(DateParser.parse(""));
    }
}
