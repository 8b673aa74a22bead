package com.dormeren.ansheedmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a podcast episode, a remote audio file, a live stream or a bundled asset.
 * Parcelable, because it travels in Intents and Bundles.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track, as named by the words of the {@code <screen>_track_types} arrays. */
    public enum TrackType {
        /** An RSS feed, expanded into its episodes. */
        PODCAST("podcast"),
        /** A remote audio file. */
        AUDIO("audio"),
        /** A live stream. */
        STREAM("stream"),
        /** A file under the app's assets. */
        ASSET("asset");

        public final String word;

        TrackType(final String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a track-type word; AUDIO for an unknown or missing word. */
        public static TrackType parse(final String word) {
            for (final TrackType type : values()) {
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", null, TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Raw publication date, read with DateParser.parse. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public String author;
    public String subtitle;
    public TrackType type;

    AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Shared placeholder for "no item"; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** An http(s) item that can be streamed, cached or downloaded. */
    public boolean isRemote() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on the device, played directly. */
    public boolean isLocal() {
        return !isAsset() && !isRemote() && uri != null && uri.length() > 0;
    }

    /** A file bundled in the assets, opened as {@code folder + "/" + uri}. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /** The same instance or the same non-empty uri; never the same as empty(). */
    public boolean isSameAs(final AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        return this == other || (uri != null && uri.length() > 0 && uri.equals(other.uri));
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.author = in.readString();
            item.subtitle = in.readString();
            final String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
