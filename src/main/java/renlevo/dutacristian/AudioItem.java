package renlevo.dutacristian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in bundles and intents, so it is Parcelable. The uri is a
 * remote address, or for a bundled track a path relative to the playlist's audio folder in the
 * app's assets; it is also the key under which the cache keeps the track.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named by the strings of a screen's track-types array.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's audio folder. */
        ASSET("asset"),
        /** A remote audio file. */
        REMOTE("remote"),
        /** A live stream. */
        LIVE_STREAM("stream"),
        /** A remote playlist file whose lines are track addresses; expanding puts them in its place. */
        PLAYLIST("playlist");

        private final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track-types array string to its type. An unknown or empty value falls back to
         * the given default, and without one to REMOTE for a web address and ASSET otherwise.
         */
        static TrackType fromValue(String value, TrackType fallback, String uri) {
            for (TrackType type : values()) {
                if (type.value.equalsIgnoreCase(value != null ? value.trim() : "")) {
                    return type;
                }
            }
            if (fallback != null) {
                return fallback;
            }
            return isWebAddress(uri) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared placeholder item: it has no uri, so no real item is the same as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    static boolean isWebAddress(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same track: same uri, title and type. The placeholder's uri is null, so it matches no real
     * item.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title))
                && trackType == other.trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote file that can be downloaded into the cache (not a stream, not a playlist file).
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE && isWebAddress(uri);
    }

    /**
     * True when the uri is a web address that means something to whoever the track is shared with.
     */
    public boolean hasShareableUri() {
        return isWebAddress(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
