package renlevo.dutacristian;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file over HTTP per request, one request at a time, for AudioCacheService.
 *
 * <p>A request (no action) names FROM_URI and TO_PATH. The body is written to TO_PATH plus
 * {@link #TEMP_SUFFIX} and renamed to TO_PATH once complete. An existing TO_PATH is kept, and
 * reported DOWNLOADED, unless OVERWRITE is set. A response that is not 2xx, or whose type is in
 * UNACCEPTABLE_MIME_TYPES, is an ERROR with ERROR_MESSAGE.
 *
 * <p>Every broadcast (DOWNLOADING, PROGRESS with long PROGRESS_BYTES and TOTAL_BYTES, DOWNLOADED,
 * CANCELLED, ERROR) goes through LocalBroadcastManager with CATEGORY_DEFAULT and carries all of
 * the request's extras, so FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME
 * come back to the sender.
 *
 * <p>The CANCEL action with FROM_URI and TIMESTAMP cancels the requests for that URI made up to
 * that time, running or still queued.
 */
public class FileDownloader extends IntentService {

    static final String TEMP_SUFFIX = ".part";
    private static final String PREFIX = "renlevo.johndoe.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "renlevo.johndoe.extra.";

    /** Per URI, the time of its latest CANCEL; requests made up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /** Takes a CANCEL at once, on the main thread, so that it reaches a running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                            intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null || request.getAction() != null) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File temp = new File(target.getPath() + TEMP_SUFFIX);
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                error(request, "Unacceptable content type " + type + ": " + fromUri);
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two updates a second, and one at the end.
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        progress(request, done, total);
                    }
                }
            }
            if (isCancelled(request)) {
                broadcast(request, "CANCELLED");
                return;
            }
            progress(request, done, total);
            if (!temp.renameTo(target)) {
                error(request, "Unable to write " + target);
                return;
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            error(request, e.toString());
        } finally {
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void progress(Intent request, long done, long total)
    {
        Intent progress = intent(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void error(Intent request, String message)
    {
        Intent error = intent(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void broadcast(Intent request, String event)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent(request, event));
    }

    private static Intent intent(Intent request, String event)
    {
        Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
