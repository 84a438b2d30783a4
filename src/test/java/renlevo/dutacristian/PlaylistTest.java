/*
 * Tests Playlist and AudioItem directly, without services: building from resource arrays and from
 * string arrays, moving through tracks under each repeat mode and under shuffle, saving and
 * reloading a JSON file, and copying an item through a Parcel. `threeTracks` supplies a
 * three-asset list with a chosen repeat mode. The expansion test serves a text list from a
 * LocalServer on a free port and builds its URLs from that server.
 */
package renlevo.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import renlevo.dutacristian.Playlist.AdvanceReason;
import renlevo.dutacristian.Playlist.RepeatMode;
import renlevo.dutacristian.Playlist.ShuffleMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist threeTracks(RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test/list", "Test");
        // Set on the builder before build, so the built list carries the mode; the save test reads
        // it back from the file.
        builder.repeatMode = repeatMode;
        return builder.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void listBuiltFromResourceArraysHasTheirItemsAndTypes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio56860/playlist_1";
        // The Audio56860 arrays give 4 items whose types include asset, downloadable and live
        // stream. No track is current yet (index −1), and the audio folder takes the builder's id.
        Playlist playlist = builder.fromResources(context, R.array.Audio56860_track_files,
                R.array.Audio56860_track_titles, R.array.Audio56860_track_descriptions,
                R.array.Audio56860_track_types).build();
        assertEquals(4, playlist.size());
        assertEquals("Morning Bells", playlist.getItem(0).title);
        assertTrue(playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).trackType.isLiveStream());
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals("Audio56860/playlist_1", playlist.audioFolder);
        // isExpandable takes the types array first and the files array second, the reverse of
        // fromResources.
        assertFalse(Playlist.isExpandable(context, R.array.Audio56860_track_types, R.array.Audio56860_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio56861_track_types, R.array.Audio56861_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // OFF stops at both ends: next from index 2 and previous from index 0 return false and
        // leave the index unchanged. A track completion moves forward from 0 to 1 as usual.
        Playlist off = threeTracks(RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertTrue(off.next(AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, off.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: next goes from 2 to 0, and previous goes from 0
        // back to 2.
        Playlist all = threeTracks(RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // ONE_TRACK replays index 1 when a track completes, but a manual next still moves on to 2.
        Playlist one = threeTracks(RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
        Playlist playlist = threeTracks(RepeatMode.OFF);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The current track 1 stays first in the shuffled order. Each later next must reach an
        // index not seen yet, or the Set add returns false.
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.next(AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
        // Item 0 is still "A", so shuffling changes only the play order, not where items sit in
        // the list.
        assertEquals("A", playlist.getItem(0).title);

        Playlist sequential = threeTracks(RepeatMode.OFF);
        assertTrue(sequential.hasSameOrder(threeTracks(RepeatMode.ALL_TRACKS)));
    }

    @Test
    public void savedListReadsBackTheSame() throws Exception {
        Playlist playlist = threeTracks(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        playlist.getItem(0).artist = "Someone";
        long before = System.currentTimeMillis();
        // The timestamp must be at least `before`, which shows it is taken at save time.
        new Playlist.PlaylistFile(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "test_playlist.json");
        assertFalse(file.hasFailed());
        assertTrue(file.timestamp >= before);
        Playlist read = file.toPlaylist(context);
        assertTrue(read.isSamePlaylist(playlist));
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Someone", read.getItem(0).artist);
        assertEquals("test/list", read.audioFolder);

        // Deleted first so the file holds only the bad text. Loading it must mark the file as
        // failed rather than throw.
        context.deleteFile("broken.json");
        try (java.io.OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());
    }

    @Test
    public void expandingFetchesThePlaylistFileItNames() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The list has a comment line, a track address, a blank line and another address.
            server.serve("/list.txt", "text/plain",
                    ("# two tracks\n" + server.url("/one.mp3") + "\n\n" + server.url("/two.mp3") + "\n").getBytes());
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test/expand", "Expand");
            // The "playlist" entry is replaced by the list's two tracks, so 1 asset + 2 fetched =
            // 3 items. A fetched track takes the last path segment as its title, for example
            // "two.mp3".
            Playlist playlist = builder.addTracks(new String[] {"a.mp3", server.url("/list.txt")},
                    new String[] {"A", "List"}, new String[] {"", "From the list"},
                    new String[] {"asset", "playlist"}).build();
            assertEquals(3, playlist.size());
            assertEquals(server.url("/one.mp3"), playlist.getItem(1).uri);
            assertEquals("two.mp3", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).isDownloadable());

            Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder("test/expand", "Expand");
            // The missing path answers 404, so the build returns null instead of a list.
            assertNull(failing.addTracks(new String[] {server.url("/missing.txt")}, new String[] {"x"},
                    new String[] {""}, new String[] {"playlist"}).build());
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost/s", "Radio", "Live", AudioItem.TrackType.LIVE_STREAM);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so that reading begins where writing began. The year field must
        // survive the trip, and the copy must still differ from an empty item.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.trackType.isLiveStream());
        assertEquals("1999", copy.year);
        assertFalse(copy.isSameAs(AudioItem.empty()));
    }
}
