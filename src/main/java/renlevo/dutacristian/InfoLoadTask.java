package renlevo.dutacristian;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The common base of the track-info loaders: StreamInfoLoader (a live stream's status page),
 * AssetInfoTask and RemoteInfoTask (a track's tags). A screen keeps the running loader in a raw
 * InfoLoadTask field, so that cancelling the progress dialog or leaving the screen can stop it
 * with cancel(true). A cancelled loader stops reading at its next piece of input, and AsyncTask
 * then calls no listener at all.
 *
 * @param <P> what the loader reads: a URL string or an AssetFileDescriptor
 * @param <R> what it hands to its listener on the UI thread
 */
abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads in until its end or until limit bytes are read. isCancelled() is checked before each
     * piece, so a slow body stops as soon as the task is cancelled; what was read so far is then
     * returned and dropped by the caller.
     */
    final byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while (!isCancelled() && out.size() < limit
                && (count = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
