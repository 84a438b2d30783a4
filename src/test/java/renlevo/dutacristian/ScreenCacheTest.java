package renlevo.dutacristian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import renlevo.dutacristian.CacheItem.CacheState;

/**
 * The cache as a screen reaches it: the bound AudioCacheService, called from the
 * entries of a row's context menu (11 cache and play, 12 cache, 13 cancel, 18 reset position,
 * 19 delete), each offered where its handler applies.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest extends ScreenTestSupport {

    private int remote;
    private String uri;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return SCREENS;
    }

    public ScreenCacheTest(Screen screen) {
        super(screen);
    }

    private void launchOnRemoteTrack() {
        remote = track("remote");
        uri = files[remote];
        launch();
    }

    private CacheItem item() {
        return cacheService().getItem(uri);
    }

    private File file() {
        return new File(cacheService().getCurrentPath(), item().filePath);
    }

    /** The file lands in the cache; the row then offers play and delete instead of caching. */
    @Test
    public void cacheATrack() throws Exception {
        launchOnRemoteTrack();
        List<Integer> groups = contextGroups(remote);
        assertTrue(groups.toString(), groups.containsAll(List.of(11, 12, 15)) && !groups.contains(19));
        selectContextItem(remote, 12);
        await(() -> item().state == CacheState.DOWNLOADED);
        assertTrue(item().cached);
        assertArrayEquals(bundled("waves.mp3"), Files.readAllBytes(file().toPath()));
        groups = contextGroups(remote);
        assertTrue(groups.toString(), groups.containsAll(List.of(14, 19)) && !groups.contains(12));
    }

    /** Once the file is there the track plays. */
    @Test
    public void cacheThenPlay() {
        launchOnRemoteTrack();
        selectContextItem(remote, 11);
        await(() -> audioService().getCurrentItem() != null && uri.equals(audioService().getCurrentItem().uri)
                && audioService().isPlaying());
        assertEquals(CacheState.DOWNLOADED, item().state);
        assertTrue(file().isFile());
        assertEquals(titles[remote], text(R.id.track_title));
    }

    @Test
    public void cancelADownload() throws Exception {
        server.serve(path(remote = track("remote")), 200, "audio/mpeg", new byte[64 * 1024], 50);
        launchOnRemoteTrack();
        selectContextItem(remote, 12);
        await(() -> item().state == CacheState.DOWNLOADING);
        selectContextItem(remote, 13);
        await(() -> item().state == CacheState.CANCELLED);
        assertFalse(file().exists());
        assertFalse(new File(file() + FileDownloader.TEMP_SUFFIX).exists());
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void deleteACachedTrack() {
        launchOnRemoteTrack();
        cacheService().downloadDefault(uri);
        await(() -> item().state == CacheState.DOWNLOADED);
        File file = file();
        selectContextItem(remote, 19);
        await(() -> !file.exists() && !item().cached);
        assertTrue(contextGroups(remote).contains(12));
    }

    /** The playing track goes back to its start and its stored position is cleared. */
    @Test
    public void resetAPosition() {
        launchOnRemoteTrack();
        tap(remote);
        pass(30_000);
        cacheService().setItemValue(uri, 30_000);
        selectContextItem(remote, 18);
        assertTrue(audioService().getCurrentPosition() < 1000);
        assertEquals(0, item().value);
    }

    /**
     * A cached track plays from its file, starts again where it was paused and left, and from 0
     * once its position was reset while another row played.
     */
    @Test
    public void playACachedTrackFromItsPosition() {
        launchOnRemoteTrack();
        int other = track("asset");
        cacheService().downloadDefault(uri);
        await(() -> item().state == CacheState.DOWNLOADED);
        selectContextItem(remote, 14);
        MediaPlayer player = ReflectionHelpers.getField(audioService(), "player");
        assertEquals(DataSource.toDataSource(file().getPath()), shadowOf(player).getDataSource());
        assertFalse(audioService().isStreaming());
        pass(30_000);
        selectContextItem(remote, 16);
        int paused = audioService().getCurrentPosition();
        assertTrue(paused >= 30_000);
        tap(other);
        tap(remote);
        int resumed = audioService().getCurrentPosition();
        assertTrue(resumed + " after " + paused, resumed >= paused && resumed < paused + 1000);
        tap(other);
        selectContextItem(remote, 18);
        tap(remote);
        assertTrue(audioService().getCurrentPosition() < 1000);
    }
}
