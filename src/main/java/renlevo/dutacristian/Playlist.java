package renlevo.dutacristian;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, its repeat and shuffle modes and the state of
 * the player that plays it. Tracks keep their display order; shuffling changes only the play order
 * that next and previous follow.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Where a playlist came from. */
    public enum PlaylistSource {
        /** Built by the app from a screen's resource arrays. */
        AUTOMATIC
    }

    /** Why the current track moves on. */
    public enum AdvanceReason {
        /** The user asked for the next track: repeat-one does not hold it. */
        MANUAL,
        /** The current track ended. */
        TRACK_COMPLETED
    }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    /** The folder of the app's assets that holds this list's bundled tracks; null or "" for none. */
    public String audioFolder;
    /** The class name of the screen that owns the list; playback notifications open it. */
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata that the playlist managers carry over when they expand a list.
    public String author;
    public String language;
    public String header;
    public String version;
    public String comment;
    /** Resolves track addresses that are not absolute when the list is expanded. */
    public String baseLocation;
    /** The type of an entry whose track type is empty or unknown. */
    public AudioItem.TrackType defaultTrackType;
    public Map<String, String> extras = new HashMap<>();

    /** The tracks in display order. */
    public List<AudioItem> tracks = new ArrayList<>();
    /** The play order: indexes into tracks, followed by next and previous in shuffle mode. */
    private List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * True when the list must be loaded or expanded by the screen's playlist manager, that is when
     * one of its entries is a playlist file.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromValue(types[i], null, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the shared placeholder item before playlists are compared: its fields are public,
     * and a comparison with a placeholder that was written to would match real items.
     */
    public static void checkIntegrity() {
        AudioItem empty = AudioItem.empty();
        empty.title = empty.artist = empty.album = empty.year = empty.uri = empty.description = null;
        empty.trackType = AudioItem.TrackType.ASSET;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** The key under which the cache keeps the track: its uri. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (uri != null && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order. The current track stays first, so playback goes on from it.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        order = shuffled;
    }

    /** The position of an index in the play order that the shuffle mode selects. */
    private int playPosition(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == tracks.size() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == tracks.size() ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A finished track is played again under repeat-one;
     * after the last track the list starts over under repeat-all. Returns false when there is no
     * next track, and the current track then stays.
     */
    public boolean next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = playPosition(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one it wraps to the last under
     * repeat-all and otherwise stays. Returns false when it did not move.
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = tracks.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** The uris in play order. */
    private List<String> playedUris() {
        List<String> uris = new ArrayList<>();
        for (int position = 0; position < tracks.size(); position++) {
            uris.add(tracks.get(indexAt(position)).uri);
        }
        return uris;
    }

    /** Same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && playedUris().equals(other.playedUris());
    }

    /** The same list: the same id, or for lists without one the same object. */
    public boolean isSameSource(Playlist other) {
        return other != null && (id != null ? id.equals(other.id) : other == this);
    }

    /** The same list with the same tracks in the same display order. */
    public boolean isSamePlaylist(Object other) {
        if (!(other instanceof Playlist) || !isSameSource((Playlist) other)) {
            return false;
        }
        List<AudioItem> otherTracks = ((Playlist) other).tracks;
        if (otherTracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(otherTracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: a screen fills it from its four parallel resource arrays, and a playlist
     * manager expands a list with addTracks, fetching the playlist files it names. Expanding runs
     * on a worker thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {

        public String id;
        public String title;
        public String description;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String language;
        public String header;
        public String version;
        public String comment;
        public String baseLocation;
        public AudioItem.TrackType defaultTrackType;
        public Map<String, String> extras = new HashMap<>();
        public List<AudioItem> tracks = new ArrayList<>();

        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of a screen's four parallel arrays as they are, without expanding.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] trackTypes = resources.getStringArray(trackTypesRes);
            tracks = new ArrayList<>(tracks);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromValue(entry(trackTypes, i), defaultTrackType, files[i])));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /**
         * Adds the entries of four parallel arrays after the builder's tracks. A playlist-file
         * entry is fetched and each address it lists becomes a remote track in its place; blank
         * lines and lines starting with '#' are skipped. A fetch that fails makes build return
         * null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            addingTracks = true;
            try {
                tracks = new ArrayList<>(tracks);
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String file = resolve(files[i]);
                    AudioItem.TrackType type = AudioItem.TrackType.fromValue(entry(trackTypes, i), defaultTrackType, file);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(file, entry(descriptions, i));
                    } else {
                        tracks.add(new AudioItem(file, entry(titles, i), entry(descriptions, i), type));
                    }
                }
            } finally {
                addingTracks = false;
            }
            return this;
        }

        private String resolve(String address) {
            if (baseLocation == null || AudioItem.isWebAddress(address)) {
                return address;
            }
            return baseLocation.endsWith("/") ? baseLocation + address : baseLocation + "/" + address;
        }

        private void expand(String address, String description) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        failed = true;
                        return;
                    }
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        String track = resolve(line);
                        String name = track.substring(track.lastIndexOf('/') + 1);
                        tracks.add(new AudioItem(track, name, description, AudioItem.TrackType.REMOTE));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        /**
         * Null when adding tracks failed or the builder was cancelled. With neither arrays nor
         * tracks it builds an empty list, the shell that a manager expands.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            building = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.audioFolder = id;
                playlist.source = source;
                playlist.ownerClassName = ownerClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.author = author;
                playlist.language = language;
                playlist.header = header;
                playlist.version = version;
                playlist.comment = comment;
                playlist.baseLocation = baseLocation;
                playlist.defaultTrackType = defaultTrackType;
                playlist.extras = new HashMap<>(extras);
                playlist.tracks = new ArrayList<>(tracks);
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                building = false;
            }
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was saved. Loading and saving
     * run on a worker thread; setting state to CANCELLED from another thread stops a load.
     */
    public static class PlaylistFile {

        public enum FileState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /** When the saved copy was written, in epoch milliseconds. */
        public long timestamp;
        public volatile FileState state = FileState.IDLE;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is not a saved
         * playlist leaves hasFailed true; a cancel leaves isCancelled true.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            try {
                JSONObject object = new JSONObject(text.toString());
                timestamp = object.getLong("timestamp");
                json = object;
                setState(FileState.LOADED);
            } catch (JSONException e) {
                e.printStackTrace();
                setState(FileState.FAILED);
            }
        }

        /** Leaves CANCELLED in place when a cancel came first. */
        private synchronized void setState(FileState newState) {
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /** The playlist that load read. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist was loaded");
            }
            try {
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try {
                JSONObject object = toJson(playlist);
                timestamp = System.currentTimeMillis();
                object.put("timestamp", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(FileState.SAVED);
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", playlist.id);
            object.put("title", playlist.title);
            object.put("description", playlist.description);
            object.put("audioFolder", playlist.audioFolder);
            object.put("ownerClassName", playlist.ownerClassName);
            object.put("source", playlist.source != null ? playlist.source.name() : null);
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("author", playlist.author);
            object.put("language", playlist.language);
            object.put("header", playlist.header);
            object.put("version", playlist.version);
            object.put("comment", playlist.comment);
            object.put("baseLocation", playlist.baseLocation);
            object.put("defaultTrackType", playlist.defaultTrackType != null ? playlist.defaultTrackType.name() : null);
            object.put("extras", new JSONObject(playlist.extras));
            object.put("currentIndex", playlist.currentIndex);
            object.put("order", new JSONArray(playlist.order));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("uri", item.uri);
                track.put("description", item.description);
                track.put("trackType", item.trackType.name());
                items.put(track);
            }
            object.put("tracks", items);
            return object;
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(object, "id");
            playlist.title = text(object, "title");
            playlist.description = text(object, "description");
            playlist.audioFolder = text(object, "audioFolder");
            playlist.ownerClassName = text(object, "ownerClassName");
            String source = text(object, "source");
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            playlist.author = text(object, "author");
            playlist.language = text(object, "language");
            playlist.header = text(object, "header");
            playlist.version = text(object, "version");
            playlist.comment = text(object, "comment");
            playlist.baseLocation = text(object, "baseLocation");
            String defaultTrackType = text(object, "defaultTrackType");
            playlist.defaultTrackType = defaultTrackType != null ? AudioItem.TrackType.valueOf(defaultTrackType) : null;
            JSONObject extras = object.getJSONObject("extras");
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                playlist.extras.put(key, extras.getString(key));
            }
            JSONArray items = object.getJSONArray("tracks");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                playlist.tracks.add(item);
            }
            JSONArray order = object.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                playlist.order.add(order.getInt(i));
            }
            playlist.currentIndex = object.getInt("currentIndex");
            return playlist;
        }

        private static String text(JSONObject object, String name) {
            return object.isNull(name) ? null : object.optString(name);
        }
    }
}
