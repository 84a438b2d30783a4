/*
 * Builds tagged MP3 bytes and stream status pages in memory, serves them from a LocalServer or
 * writes them inside a larger file, and runs AssetInfoTask, RemoteInfoTask and StreamInfoLoader on
 * them as the screens do. Every listener callback is appended to heard in the order it arrives.
 * finish waits for a task's background work and then idles the main looper so its result is
 * delivered, and trackListener checks that this happens on the main looper. The tests check text
 * decoded from several ID3 versions and encodings, the fields read from a status page, and the
 * codes reported for failures.
 */
package renlevo.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track-info loaders, started as the screens start them, on bytes served or written here. */
@RunWith(RobolectricTestRunner.class)
public class InfoLoadTaskTest {

    /**
     * Each test runs on a new instance, so each gets its own server, which closeServer closes
     * afterwards.
     */
    private final LocalServer server;
    private final List<Object> heard = new ArrayList<>();

    public InfoLoadTaskTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void closeServer() {
        server.close();
    }

    /** An ID3v2 frame: id, size (syncsafe in 2.4), flags, then encoding byte and text. */
    private static byte[] frame(int version, String id, int encoding, byte[] text) {
        // The size counts the encoding byte plus the text; for example, "2001" gives 5.
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        // In version 2.4 the size is syncsafe: 7 bits per byte, so the 201 of the COMM frame is
        // written as 0,0,1,73. Version 2.3 writes it as a plain big-endian int: 0,0,0,201.
        int[] shifts = version == 4 ? new int[] {21, 14, 7, 0} : new int[] {24, 16, 8, 0};
        for (int shift : shifts) {
            out.write(version == 4 ? (size >> shift) & 0x7f : (size >> shift) & 0xff);
        }
        // Two zero flag bytes, then the encoding byte that the text follows.
        out.write(0);
        out.write(0);
        out.write(encoding);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** A tagged MP3: ID3v2 tag with 300 bytes of padding, a little audio, optional ID3v1 tag. */
    private static byte[] mp3(int version, byte[] v1, byte[]... frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            tag.write(f, 0, f.length);
        }
        // 300 zero bytes follow the frames, so readers must stop at padding. The tag size given in
        // the header includes this padding.
        tag.write(new byte[300], 0, 300);
        int size = tag.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "ID3", major version, revision 0, flags 0, then the syncsafe tag size, which does not
        // count these 10 header bytes.
        out.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0,
                (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)}, 0, 10);
        out.write(tag.toByteArray(), 0, size);
        out.write(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0}, 0, 4);
        out.write(new byte[400], 0, 400);
        if (v1 != null) {
            // When present, the ID3v1 tag is the last 128 bytes of the file, after the audio.
            out.write(v1, 0, 128);
        }
        return out.toByteArray();
    }

    private static byte[] id3v1(String title, String artist, String album, String year) {
        byte[] tag = new byte[128];
        String[] fields = {"TAG", title, artist, album, year};
        // The ID3v1 layout: "TAG" at 0, then 30-byte slots for title, artist and album starting at
        // 3, 33 and 63, and the year at 93. Unused bytes stay zero.
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++) {
            byte[] bytes = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(bytes, 0, tag, offsets[i], bytes.length);
        }
        return tag;
    }

    private static byte[] utf16(String text, boolean bom) {
        // With a BOM the text is UTF-16LE preceded by FF FE; without one it is UTF-16BE, as
        // encoding 2 in ID3v2.4 expects.
        byte[] bytes = text.getBytes(bom ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bom) {
            out.write(0xff);
            out.write(0xfe);
        }
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks for up to 10 seconds until doInBackground returns; idle then runs
        // onPostExecute, which was posted to the main looper.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final TrackInfoListener trackListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // TrackInfoListener promises delivery on the UI thread, so this fails the test if the
            // task calls it from another thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            heard.add(trackInfo);
        }
    };

    private final StreamInfoLoader.DownloadListener streamListener
            = new StreamInfoLoader.DownloadListener() {
        @Override
        public void onResult(DownloadResult result) {
            heard.add(result);
        }

        @Override
        public void onFailure(String url, int code) {
            // A failure is recorded as "url code", which unreachableOrMalformedPageFails compares
            // exactly.
            heard.add(url + " " + code);
        }
    };

    private void assertTags(String title, String artist, String album, String year) {
        // Exactly one callback is expected.
        assertEquals(1, heard.size());
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(title, info.title);
        assertEquals(artist, info.artist);
        assertEquals(album, info.album);
        assertEquals(year, info.year);
    }

    /** ID3v2.3 (Latin-1, UTF-16 with BOM) inside an asset of a package; ID3v1 gives the missing album. */
    @Test
    public void assetGivesItsTags() throws Exception {
        // The v1 title and artist differ from the v2 frames, so the expected values show that v2
        // wins. The v1 tag supplies only the album, which v2 lacks.
        byte[] mp3 = mp3(3, id3v1("Old title", "Old artist", "Album One", "1999"),
                frame(3, "TIT2", 0, "Caf\u00e9".getBytes(StandardCharsets.ISO_8859_1)),
                frame(3, "TPE1", 1, utf16("Bj\u00f6rk", true)),
                frame(3, "TYER", 0, "2001".getBytes(StandardCharsets.ISO_8859_1)));
        File file = File.createTempFile("package", ".apk");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The descriptor at 718 starts at offset 1000 and spans mp3.length bytes, so the tags
            // must be found inside that window of the file.
            out.write(new byte[1000]);  // other entries of the package around the asset
            out.write(mp3);
            out.write(new byte[1000]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 1000, mp3.length);

        finish(new AssetInfoTask(trackListener).execute(asset));

        assertTags("Caf\u00e9", "Bj\u00f6rk", "Album One", "2001");
    }

    /** ID3v2.4 (UTF-8, UTF-16BE, syncsafe frame sizes, a long frame first, a TDRC date). */
    @Test
    public void remoteFileGivesItsTags() throws Exception {
        // A 200-byte COMM frame comes before the text frames, and its length needs the high size
        // byte, 1.
        server.serve("/song.mp3", "audio/mpeg", mp3(4, null,
                frame(4, "COMM", 0, new byte[200]),
                frame(4, "TIT2", 3, "\u00dcber, alles".getBytes(StandardCharsets.UTF_8)),
                frame(4, "TPE1", 2, utf16("S\u00f8ren", false)),
                frame(4, "TALB", 0, "Live\0".getBytes(StandardCharsets.ISO_8859_1)),
                frame(4, "TDRC", 0, "2004-05-06".getBytes(StandardCharsets.ISO_8859_1))));

        finish(new RemoteInfoTask(trackListener).execute(server.url("/song.mp3")));

        assertTags("\u00dcber, alles", "S\u00f8ren", "Live", "2004");
    }

    @Test
    public void streamStatusPageGivesStatusListenersBitrateAndTitle() throws Exception {
        // The stream URL is /;stream.mp3, while the page is served at /7.html on the same server.
        // The assertions take 12,1,40,100,9,128 as current listeners, status, peak, maximum,
        // unique listeners and bitrate. The title after the sixth comma keeps its own commas, and
        // &amp; becomes &.
        server.serve("/7.html", "text/html", ("<html><body>12,1,40,100,9,128,"
                + "Artist &amp; Band - Song, Part 2</body></html>").getBytes(StandardCharsets.UTF_8));

        finish(new StreamInfoLoader(streamListener).execute(server.url("/;stream.mp3")));

        assertEquals(1, heard.size());
        DownloadResult result = (DownloadResult) heard.get(0);
        assertEquals(1, result.streamStatus);
        assertEquals(12, result.currentListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist & Band - Song, Part 2", result.getStreamTitle());
    }

    /** The failure names the stream and its code, then the empty result closes the dialog. */
    @Test
    public void unreachableOrMalformedPageFails() throws Exception {
        // The page has no list of numbers, so this stream fails with code -3.
        server.serve("/7.html", "text/html",
                "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
        String stream = server.url("/stream");
        finish(new StreamInfoLoader(streamListener).execute(stream));

        // A server that is opened and then closed gives a URL with nothing listening, which fails
        // with -1.
        LocalServer closed = new LocalServer();
        String unreachable = closed.url("/stream");
        closed.close();
        finish(new StreamInfoLoader(streamListener).execute(unreachable));

        // Each failure is followed by the shared empty result, the same instance both times, whose
        // stream title is "".
        assertEquals(4, heard.size());
        assertEquals(stream + " -3", heard.get(0));
        assertSame(DownloadResult.empty(), heard.get(1));
        assertEquals(unreachable + " -1", heard.get(2));
        assertSame(DownloadResult.empty(), heard.get(3));
        assertEquals("", DownloadResult.empty().getStreamTitle());
    }
}
