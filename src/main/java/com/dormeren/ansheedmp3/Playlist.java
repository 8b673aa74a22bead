package com.dormeren.ansheedmp3;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, a repeat mode and a shuffle order.
 * Playlists are built by a PlaylistExpander and saved and loaded by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Whether playback moves on by itself (AUTOMATIC) or only on the user's request (MANUAL). */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    /** Why the playlist moves to the next track: a user request or the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public String category;
    public String language;
    /** Assets subfolder: the simple name of the owning screen (the id's text before '/'). */
    public String folder;
    /** Class name of the screen that shows one item of this playlist, and its simple name. */
    public String ownerClassName;
    public String ownerName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
    /** The player's state as the screens last saw it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Permutation of the indexes, followed by next/previous in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();

    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes index current; false and no change for an invalid index. */
    public boolean setCurrentIndex(final int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Index of this very item, -1 if absent. */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track in play order, from the first to the last. */
    public void previous() {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return;
        }
        final int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
    }

    /**
     * Moves on one track in play order. A manual move and ALL_TRACKS wrap from the last track to
     * the first. An automatic move (a track ended) stays on the track in ONE_TRACK mode, stops after
     * the last track otherwise, and never moves a playlist whose trigger is MANUAL.
     *
     * @return true when the current index names the track to play now
     */
    public boolean next(final AdvanceMode mode) {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC) {
            if (trigger == PlaylistTrigger.MANUAL) {
                return false;
            }
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return isValidIndex(currentIndex);
            }
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Makes a new random shuffle order. */
    public void shuffle() {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * The same object. A list loaded or expanded again is another object without a current index,
     * so the screens take the index over from the service's list.
     */
    public boolean isEqualTo(final Object o) {
        return this == o;
    }

    /** Same playlist id; false for null. */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Called before isEqualTo; nothing to prepare. */
    public static void prepareCompare() {
    }

    /** True when some track type of the arrays is a feed that the playlist manager expands. */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int filesResId) {
        final String[] types = context.getResources().getStringArray(trackTypesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Saves a playlist to, and reads one from, a JSON file in the app's private storage. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop open(). */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Wall-clock time when the file was written. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        /** A loader that reads a playlist with open(). */
        public PlaylistLoader() {
            this(null);
        }

        /** A saver for this playlist (write()). */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; bad content leaves the
         * state FAILED.
         */
        public void open(final Context context, final String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            final StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (final IOException e) {
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (final JSONException e) {
                json = null;
                state = LoaderState.FAILED;
                return;
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /** The playlist that open() read. */
        public Playlist readPlaylist(final Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist read");
            }
            try {
                final Playlist p = new Playlist();
                p.id = optString(json, "id");
                p.title = optString(json, "title");
                p.description = optString(json, "description");
                p.author = optString(json, "author");
                p.link = optString(json, "link");
                p.imageUrl = optString(json, "imageUrl");
                p.category = optString(json, "category");
                p.language = optString(json, "language");
                p.folder = optString(json, "folder");
                p.ownerClassName = optString(json, "ownerClassName");
                p.ownerName = optString(json, "ownerName");
                p.trigger = PlaylistTrigger.valueOf(json.getString("trigger"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(optString(o, "uri"), optString(o, "title"),
                            optString(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = optString(o, "artist");
                    item.album = optString(o, "album");
                    item.date = optString(o, "date");
                    item.duration = o.optInt("duration");
                    item.author = optString(o, "author");
                    item.subtitle = optString(o, "subtitle");
                    p.items.add(item);
                }
                return p;
            } catch (final JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(final Context context, final String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description);
                o.put("author", playlist.author).put("link", playlist.link).put("imageUrl", playlist.imageUrl);
                o.put("category", playlist.category).put("language", playlist.language);
                o.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName);
                o.put("ownerName", playlist.ownerName).put("trigger", playlist.trigger.name());
                o.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name());
                final JSONArray array = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("date", item.date).put("duration", item.duration)
                            .put("author", item.author).put("subtitle", item.subtitle)
                            .put("type", item.type == null ? AudioItem.TrackType.AUDIO.name() : item.type.name()));
                }
                o.put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                state = LoaderState.FINISHED;
            } catch (final JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (final IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static String optString(final JSONObject o, final String name) {
            return o.isNull(name) ? null : o.optString(name);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The load ended without an exception but read no playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from the track arrays of a screen. A {@code podcast} entry is an RSS feed
     * that addTracks fetches and turns into one item per episode.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED }

        public String id;
        public String title;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public String category;
        public String language;
        /** Becomes the built playlist's ownerClassName. */
        public String detailActivityClassName;
        public PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Reads the four parallel string arrays and adds their tracks. */
        public PlaylistExpander addTracks(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int trackTypesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId));
        }

        /**
         * Adds one item per entry; a podcast feed is fetched and adds its episodes. Stops when
         * cancelled; a feed that cannot be read makes build() return null.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null);
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (final IOException | XmlPullParserException e) {
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, type));
                }
            }
            state = State.FINISHED;
            return this;
        }

        private List<AudioItem> readFeed(final String url) throws IOException, XmlPullParserException {
            final List<AudioItem> episodes = new ArrayList<AudioItem>();
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                try (InputStream in = conn.getInputStream()) {
                    final XmlPullParser parser = Xml.newPullParser();
                    // Tags keep their prefix, as in "itunes:duration".
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                            event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            if (episode != null && episode.uri != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if (event == XmlPullParser.START_TAG && episode != null) {
                            readEpisodeTag(parser, episode);
                        }
                    }
                }
            } finally {
                conn.disconnect();
                connection = null;
            }
            return episodes;
        }

        private static void readEpisodeTag(final XmlPullParser parser, final AudioItem episode)
                throws IOException, XmlPullParserException {
            final String name = parser.getName();
            if ("enclosure".equals(name)) {
                episode.uri = parser.getAttributeValue(null, "url");
            } else if ("title".equals(name)) {
                episode.title = parser.nextText().trim();
            } else if ("description".equals(name)) {
                episode.description = parser.nextText().trim();
            } else if ("pubDate".equals(name)) {
                episode.date = parser.nextText().trim();
            } else if ("itunes:duration".equals(name)) {
                episode.duration = parseSeconds(parser.nextText().trim());
            } else if ("itunes:author".equals(name)) {
                episode.author = parser.nextText().trim();
            } else if ("itunes:subtitle".equals(name)) {
                episode.subtitle = parser.nextText().trim();
            }
        }

        /** Seconds of an itunes:duration: "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable. */
        static int parseSeconds(final String text) {
            int seconds = 0;
            try {
                for (final String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (final NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist; null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.language = language;
            playlist.folder = id == null || id.indexOf('/') < 0 ? "" : id.substring(0, id.indexOf('/'));
            playlist.ownerClassName = detailActivityClassName;
            playlist.ownerName = detailActivityClassName == null ? null
                    : detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
            playlist.trigger = trigger;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops addTracks, also from another thread. */
        public void cancel() {
            cancelled = true;
            final HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
